/*
 * Builds the consent window when it is created, from the config that GdprHelper holds: the title
 * and text, one underlined link view per link, one checkbox per toggle, and the answer button. The
 * checkboxes are kept in creation order so the button's handler can read them back. Answering
 * writes to the player's preferences through Utils, closes the window, then reports through the
 * static callback.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The consent window of GdprHelper.getPopUpWindow(). Its button stores each toggle under its key
 * and the player's answer, accepted only when every toggle is checked, then reports that answer.
 */
public class PopUpActivity extends Activity {

    /**
     * Set by GdprHelper before the window starts, since an Intent cannot carry it.
     */
    public static BoolResultCallback resultCallback;

    /**
     * The toggles' checkboxes, filled in onCreate and read by answer().
     */
    private final List<CheckBox> toggles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_activity);
        PopUpWindowDto popUpWindow = GdprHelper.getInstance().getPopUpWindow();

        ((TextView) findViewById(R.id.popup_title)).setText(popUpWindow.Title);
        ((TextView) findViewById(R.id.popup_text)).setText(popUpWindow.Text);

        LinearLayout links = findViewById(R.id.popup_links);
        for (ClickableLinkDto link : popUpWindow.ClickableLinks) {
            TextView linkView = new TextView(this);
            linkView.setText(link.Text);
            linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Each link view opens its own link's address with ACTION_VIEW; the lambda captures
            // the link of that loop pass.
            linkView.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.Url))));
            links.addView(linkView);
        }

        LinearLayout toggleViews = findViewById(R.id.popup_toggles);
        for (ToggleDto toggle : popUpWindow.Toggles) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(toggle.Text);
            checkBox.setChecked(toggle.DefaultValue);
            // The tag carries the toggle's preference key, read back in answer().
            checkBox.setTag(toggle.Key);
            toggleViews.addView(checkBox);
            toggles.add(checkBox);
        }

        Button button = findViewById(R.id.popup_button);
        button.setText(popUpWindow.ButtonText);
        button.setOnClickListener(view -> answer());
    }

    private void answer() {
        boolean accepted = true;
        for (CheckBox toggle : toggles) {
            Utils.savePlayerPreference(this, (String) toggle.getTag(), toggle.isChecked());
            // For example, toggles checked true and false give false. With no toggles, accepted
            // stays true.
            accepted &= toggle.isChecked();
        }
        // The overall answer goes into the same preferences under GdprHelper's opt-in key, after
        // the single toggles.
        Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, accepted);
        // finish() only asks for the window to close, so the callback below still runs.
        finish();
        // When no callback is set, the answer lives only in the preferences.
        if (resultCallback != null) {
            resultCallback.OnResult(accepted);
        }
    }
}
