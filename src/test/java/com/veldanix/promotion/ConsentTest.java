/*
 * Checks the consent window ShowPromotion opens once GetInitialData has stored a policy config.
 * Ticking the window's first toggle reports status 3 and stores the opt-in as accepted; unticking
 * it reports 4 and stores "false". Each answer is followed by the close callback. With no config
 * stored, no window starts and 4 is reported at once with no close.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Server without the app-open header, plus fresh singletons, so no consent answer from an
        // earlier test survives.
        start(false);
    }

    /**
     * Collects the GDPR result as "gdpr N", the close as "closed" and any event string, all in one
     * list so their order can be asserted.
     */
    private void showPromotion() {
        Unity3dHelper.ShowPromotion(result -> calls.add("gdpr " + result), () -> calls.add("closed"), calls::add);
    }

    /** Runs the consent window that ShowPromotion started, sets its toggle and presses its button. */
    private PopUpActivity answer(boolean toggleOn) {
        // Robolectric only records the started intent; building PopUpActivity from it is what runs
        // the window so its views can be used.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), intent.getComponent().getClassName());
        PopUpActivity window = Robolectric.buildActivity(PopUpActivity.class, intent).setup().get();
        CheckBox toggle = (CheckBox) ((LinearLayout) window.findViewById(R.id.popup_toggles)).getChildAt(0);
        assertEquals("I accept the use of my data for analytics and ads.", toggle.getText().toString());
        toggle.setChecked(toggleOn);
        window.findViewById(R.id.popup_button).performClick();
        assertTrue(window.isFinishing());
        return window;
    }

    @Test
    public void acceptingTheWindowReportsAcceptedThenClosed() {
        // GetInitialData must run before ShowPromotion; the last test shows that without it no
        // window is shown.
        Unity3dHelper.GetInitialData();
        showPromotion();
        answer(true);
        assertEquals(List.of("gdpr 3", "closed"), calls);
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    public void uncheckingTheToggleRefuses() {
        Unity3dHelper.GetInitialData();
        showPromotion();
        answer(false);
        assertEquals(List.of("gdpr 4", "closed"), calls);
        // A refusal is also written as the string "false" under the VELDANIX_PRIVACY_GDPR policy
        // key.
        assertEquals("false", Unity3dHelper.GetPrivacyPolicyValue("VELDANIX_PRIVACY_GDPR"));
        assertEquals(GDPROptInStatus.GDPR_REFUSED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    public void withoutAConfigThePlayerIsOutsideGdpr() {
        showPromotion();
        // Null here means ShowPromotion started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("gdpr 4"), calls);
        // Without a config the opt-in key is stored as "false" too, matching the refused case.
        assertEquals("false", Unity3dHelper.GetPrivacyPolicyValue(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY));
    }
}
