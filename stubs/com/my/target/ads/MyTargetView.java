// Stand-in for the MyTarget SDK's banner view, as a plain network: a load fills when a slot id is
// set and reports no ad otherwise.
package com.my.target.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.my.target.common.models.IAdLoadingError;

public class MyTargetView extends FrameLayout {
    private int slotId;
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (slotId > 0) {
            listener.onLoad(this);
        } else {
            listener.onNoAd(() -> "No slot id", this);
        }
    }

    /** Takes the banner off the screen and lets go of its listener. */
    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        listener = null;
    }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView banner);

        void onNoAd(IAdLoadingError error, MyTargetView banner);

        void onShow(MyTargetView banner);

        void onClick(MyTargetView banner);
    }
}
