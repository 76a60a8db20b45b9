/*
 * Walks the square placement in one test. LoadInitialData also fetches the square waterfall, and
 * FetchSquare caches the first ad's video under square/video/. ShowSquare adds a VideoView to the
 * activity's content view with a given centre, size and rotation, either in pixels or as fractions
 * of the screen. Tapping the view opens the store page, and RemoveSquare detaches both squares
 * shown here. FetchSquare with a null callback throws.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.veldanix.promotion.Unity3d.EventResultCallback.NativeData;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {

    @Test
    public void aFetchedSquareShowsAtItsPlaceAndGoes() throws Exception {
        start(false);
        List<String> calls = new ArrayList<>();
        Unity3dHelper.LoadInitialData(() -> calls.add("loaded"));
        File cache = activity.getCacheDir();
        // The square waterfall file can land after the "loaded" callback, so both are awaited; the
        // sleep and idle let remaining work finish.
        waitFor(() -> calls.contains("loaded") && new File(cache, "square/waterfall/squareWaterfall.json").exists());
        Thread.sleep(100);
        waitFor(() -> true);
        Unity3dHelper.FetchSquare(() -> calls.add("square"));
        waitFor(() -> calls.contains("square"));
        File video = new File(cache, "square/video/com.veldanix.game.one.mp4");
        assertTrue(video.isFile());

        // In pixels, x 100 and y 200 give the centre: 100 - 40/2 = 80 and 200 - 60/2 = 170 are the
        // view's left and top.
        Unity3dHelper.ShowSquare(100, 200, 40, 60, false, 15, calls::add);
        ViewGroup content = activity.findViewById(android.R.id.content);
        VideoView square = (VideoView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(80f, square.getX(), 0);
        assertEquals(170f, square.getY(), 0);
        assertEquals(40, square.getLayoutParams().width);
        assertEquals(60, square.getLayoutParams().height);
        assertEquals(15f, square.getRotation(), 0);
        assertEquals(video.getPath(), shadowOf(square).getVideoPath());
        // Entry 2 follows "loaded" and "square", so it is the impression JSON sent by ShowSquare.
        NativeData impression = new Gson().fromJson(calls.get(2), NativeData.class);
        assertEquals("ImpressionSquare", impression.eventType);
        assertEquals("com.veldanix.game.one", impression.promotedBundle);
        assertEquals("Square", impression.adType);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // With the last flag true, values are screen fractions: left = (0.5 - 0.25/2) × width =
        // 0.375 × width. The size is 0.25 × width, cast down to int.
        Unity3dHelper.ShowSquare(0.5f, 0.5f, 0.25f, 0.25f, true, 0, null);
        VideoView proportional = (VideoView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(0.375f * metrics.widthPixels, proportional.getX(), 0.01);
        assertEquals(0.375f * metrics.heightPixels, proportional.getY(), 0.01);
        assertEquals((int) (0.25f * metrics.widthPixels), proportional.getLayoutParams().width);
        assertEquals((int) (0.25f * metrics.heightPixels), proportional.getLayoutParams().height);

        proportional.performClick();
        assertEquals("market://details?id=com.veldanix.game.one", shadowOf(activity).getNextStartedActivity().getDataString());

        Unity3dHelper.RemoveSquare();
        assertNull(square.getParent());
        assertNull(proportional.getParent());
        // FetchSquare dereferences its callback, so null throws NullPointerException.
        assertThrows(NullPointerException.class, () -> Unity3dHelper.FetchSquare(null));
    }
}
