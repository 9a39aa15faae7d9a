/*
 * Checks the rating prompt across app starts. launched seeds the stored count and first launch
 * date, StartApp.start launches the app, and the Robolectric dialog shadows record what was shown.
 * Seeded counts are one below the threshold because each start adds one. Buttons are pressed on
 * the latest dialog.
 */
package com.peldetro.magnifierpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Stores the launches before this start and the first start's date, days ago. */
    private static void launched(long count, long daysAgo) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // daysAgo * DAY backdates the first start; because the stored date is nonzero,
        // app_launched keeps it.
        prefs.edit().putLong("launch_count", count).putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /** Answers the prompt on screen with the given button. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the click posted to the main looper, so the button's handler has taken effect
        // before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void belowEitherThresholdNoPrompt() {
        // 5 stored gives 6 launches at 4 days, one launch short; 6 gives 7 launches at 2 days, one
        // day short.
        launched(5, 4);
        StartApp.start();
        launched(6, 2);
        StartApp.start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void atTheThresholdsRateOpensTheStoreAndStopsThePrompts() {
        launched(6, 3);
        MainActivity activity = StartApp.start().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.peldetro.magnifierpro", store.getDataString());

        StartApp.start();
        // One dialog in all: after Rate, the second start skips the prompt even though the count
        // is still past the threshold.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void laterAsksAgainAndNoThanksStopsThePrompts() {
        launched(6, 3);
        StartApp.start();
        answer(AlertDialog.BUTTON_NEUTRAL);
        StartApp.start();
        answer(AlertDialog.BUTTON_NEGATIVE);
        StartApp.start();
        // Later leaves the flag, so the second start asks again; No sets it, so the third start
        // does not. That makes two dialogs.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
