/*
 * Reads everything it shows from the Intent extras: the video path, three image paths, the bundle
 * id, the video URL and the ad name. The looping video and the three images share one click
 * handler. It opens the store page and, when the host registered a callback in CallbackHandler,
 * reports a ClickInter event as JSON. The close button finishes the screen and then calls the
 * host's closed callback, if set.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;

/**
 * The interstitial: the ad's video with its header, logo and play images. A tap opens the ad's
 * store page; the close button ends the promotion.
 */
public class PromotionActivity extends Activity {

    /**
     * Where the screen reports its events; held by CallbackHandler.
     */
    public static class PromotionActivityCallbacks {
        public EventResultCallback onEventResultCallbackCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_activity);
        Intent intent = getIntent();

        VideoView video = findViewById(R.id.promotion_video);
        // Looping is set in the prepared listener, since the MediaPlayer exists only from then on.
        video.setOnPreparedListener(player -> player.setLooping(true));
        video.setVideoPath(intent.getStringExtra("videoFilePath"));
        video.start();

        ImageView header = findViewById(R.id.promotion_header);
        ImageView logo = findViewById(R.id.promotion_logo);
        ImageView play = findViewById(R.id.promotion_play);
        // decodeFile returns null for a missing or undecodable file, and the view then shows no
        // image.
        header.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("headerFilePath")));
        logo.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("logoFilePath")));
        play.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("playFilePath")));

        // One listener for all four views, so a tap anywhere on the ad does the same thing.
        View.OnClickListener openStore = view -> onAdClicked();
        video.setOnClickListener(openStore);
        header.setOnClickListener(openStore);
        logo.setOnClickListener(openStore);
        play.setOnClickListener(openStore);

        findViewById(R.id.promotion_close).setOnClickListener(view -> {
            finish();
            // The closed callback is optional; without one, closing only finishes the screen.
            if (CallbackHandler.getInstance().onPromoClosed != null) {
                CallbackHandler.getInstance().onPromoClosed.OnCallback();
            }
        });
    }

    private void onAdClicked() {
        String bundleId = getIntent().getStringExtra("bundleId");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleId)));
        EventResultCallback callback = CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback;
        if (callback != null) {
            // The device's ANDROID_ID goes into the event as its device id.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The bundle id fills both the promoted bundle and the store id. The date comes from
            // PromotionManager.
            callback.OnResult(new JSONLoader().getJsonFromEvent(new EventResultCallback.NativeData(EventType.ClickInter.toString(), deviceId,
                    getPackageName(), bundleId, getIntent().getStringExtra("videoURL"), PromotionManager.GetCurrentDateAndTime(), bundleId,
                    "Inter", getIntent().getStringExtra("AdName"))));
        }
    }
}
