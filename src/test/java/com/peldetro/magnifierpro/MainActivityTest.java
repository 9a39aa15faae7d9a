/*
 * Drives MainActivity's preview and controls against a Robolectric camera. Each test registers a
 * back camera through StartApp, starts the activity with the permission granted, and fires the
 * surface callbacks that open the preview. Assertions read the camera through ShadowCamera and its
 * Parameters. They read each button's look from the resource id of its background drawable, and
 * read state from the activity's package-visible fields cam, sfv, isFreeze, isFlash and
 * isNegative.
 */
package com.peldetro.magnifierpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * zoom false registers a camera with no zoom or torch parameters, for tests that expect those
     * features to be missing.
     */
    private MainActivity startWithPreview(boolean zoom) {
        StartApp.addBackCamera(zoom);
        MainActivity activity = StartApp.start().get();
        StartApp.showSurface(activity);
        return activity;
    }

    private static int look(MainActivity activity, int id) {
        // getCreatedFromResId gives the drawable resource the background came from, so it can be
        // compared with R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void click(MainActivity activity, int id) {
        // ShadowCamera.setDisplayOrientation writes into the sensor's orientation, which a device
        // never changes: set it back first.
        StartApp.info.orientation = 90;
        activity.findViewById(id).performClick();
    }

    /**
     * Clicks the button twice: the first click gives the on value and the inverted look, the
     * second the off value and the plain look.
     */
    private static void assertToggles(MainActivity activity, int id, Supplier<Object> value, Object on, Object off) {
        click(activity, id);
        assertEquals(on, value.get());
        assertEquals(R.drawable.button_rec_invert, look(activity, id));
        click(activity, id);
        assertEquals(off, value.get());
        assertEquals(R.drawable.button_rec, look(activity, id));
    }

    /** Sets the back camera's supported preview sizes to the given width, height pairs. */
    private static void previewSizes(int... sizes) {
        // Like addBackCamera, this works on its own opened camera and relies on the activity's
        // camera later seeing the parameters set here.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // initSupportedPreviewSizes starts an empty list, so only the given sizes remain.
        shadowOf(parameters).initSupportedPreviewSizes();
        // Steps by two over width, height pairs, so the count of sizes must be even.
        for (int i = 0; i < sizes.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        camera.setParameters(parameters);
        camera.release();
    }

    @Test
    public void startShowsTheFullScreenLayoutAndLoadsTheAd() {
        MainActivity activity = StartApp.start().get();
        // Tests the FLAG_FULLSCREEN bit alone among the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[]{R.id.mirror, R.id.center_point, R.id.flipButton, R.id.flashButton,
                R.id.negativeButton, R.id.moreButton, R.id.seekBarZoom}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The AdView stub keeps the last loaded request, so a non-null value shows that loadAd was
        // called.
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).request);
    }

    @Test
    public void previewRunsOnTheBackCameraAndIsReleasedWithTheSurface() {
        MainActivity activity = startWithPreview(false);
        ShadowCamera camera = shadowOf(activity.cam);
        assertTrue(camera.isPreviewing());
        assertEquals(90, camera.getDisplayOrientation());
        assertEquals(240, activity.cam.getParameters().getPreviewSize().height);
        // Without zoom-supported, the activity shows this toast and hides the zoom bar.
        assertEquals("Zoom is not support with your device!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.seekBarZoom).getVisibility());

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.sfv).getFakeSurfaceHolder();
        // Calls surfaceDestroyed on the first registered callback, as Android does when the
        // surface goes away.
        holder.getCallbacks().iterator().next().surfaceDestroyed(holder);
        assertTrue(camera.isReleased());
        assertNull(activity.cam);
    }

    @Test
    public void previewSizeMatchesTheRatioFirstThenTheNearestHeight() {
        // The screen is 320x470, so the target ratio is 470/320 and the target height 320.
        StartApp.addBackCamera(true);
        previewSizes(320, 320, 640, 480);
        MainActivity activity = StartApp.start().get();
        StartApp.showSurface(activity);
        // The chosen preview size is stored in PREVIEW_PREF under width and height.
        SharedPreferences stored = activity.getSharedPreferences("PREVIEW_PREF", 0);
        assertEquals(640, stored.getInt("width", 0));
        assertEquals(480, stored.getInt("height", 0));

        // Showing the surface again reruns the size choice on the same activity; both the stored
        // width and the camera's height follow the new list.
        previewSizes(1280, 720, 320, 320);
        StartApp.showSurface(activity);
        assertEquals(320, stored.getInt("width", 0));
        assertEquals(320, activity.cam.getParameters().getPreviewSize().height);
    }

    @Test
    public void zoomBarTakesTheMaxZoomAndSetsTheZoom() {
        MainActivity activity = startWithPreview(true);
        SeekBar bar = activity.findViewById(R.id.seekBarZoom);
        // The bar takes its max from the camera when a touch starts, so onStartTrackingTouch must
        // come before setProgress.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        assertEquals(30, bar.getMax());
        // setProgress calls onProgressChanged, which sets the camera zoom to the progress value,
        // 12 here.
        bar.setProgress(12);
        assertEquals(12, activity.cam.getParameters().getZoom());
    }

    @Test
    public void freezeStopsAndRestartsThePreview() {
        MainActivity activity = startWithPreview(true);
        // On the first click freeze stops the preview (false); the second click restarts it.
        assertToggles(activity, R.id.center_point, () -> shadowOf(activity.cam).isPreviewing(), false, true);
    }

    @Test
    public void flipTurnsTheDisplayBetween90And270() {
        MainActivity activity = startWithPreview(true);
        // 270 is the default 90 turned a half turn.
        assertToggles(activity, R.id.flipButton, () -> shadowOf(activity.cam).getDisplayOrientation(), 270, 90);
    }

    @Test
    public void torchTurnsTheFlashOnAndOff() {
        MainActivity activity = startWithPreview(true);
        assertToggles(activity, R.id.flashButton, () -> activity.cam.getParameters().getFlashMode(),
                Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
    }

    @Test
    public void negativeTurnsTheColourEffectOnAndOff() {
        MainActivity activity = startWithPreview(true);
        assertToggles(activity, R.id.negativeButton, () -> activity.cam.getParameters().getColorEffect(),
                Camera.Parameters.EFFECT_NEGATIVE, Camera.Parameters.EFFECT_NONE);
    }

    @Test
    public void controlsWaitForTheCamera() {
        MainActivity activity = StartApp.start().get();
        for (int id : new int[]{R.id.center_point, R.id.flipButton, R.id.flashButton, R.id.negativeButton}) {
            // With no surface, cam is null, so these presses must not reach a camera and must
            // leave the flags off.
            click(activity, id);
        }
        SeekBar bar = activity.findViewById(R.id.seekBarZoom);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(12);
        assertFalse(activity.isFreeze || activity.isFlash || activity.isNegative);

        StartApp.addBackCamera(true);
        StartApp.showSurface(activity);
        // The flip pressed before the camera existed still counts: once the preview opens, it uses
        // 270.
        assertEquals(270, shadowOf(activity.cam).getDisplayOrientation());
    }

    @Test
    public void torchStaysOffWithoutATorch() {
        // zoom false adds no torch mode, so the press keeps the plain look and sets no torch.
        MainActivity activity = startWithPreview(false);
        click(activity, R.id.flashButton);
        assertEquals(R.drawable.button_rec, look(activity, R.id.flashButton));
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.cam.getParameters().getFlashMode());
    }

    @Test
    public void moreOpensTheMoreScreenWhoseButtonOpensTheStorePage() {
        MainActivity activity = StartApp.start().get();
        click(activity, R.id.moreButton);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), started.getComponent().getClassName());

        // The started intent is handed on, so MoreActivity starts as MainActivity asked.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, started).setup().get();
        more.findViewById(R.id.rateButton).performClick();
        assertEquals("market://details?id=com.peldetro.magnifierpro",
                shadowOf(more).getNextStartedActivity().getDataString());
    }

    @Test
    public void pauseResetsTheButtonLooksAndTheFlags() {
        StartApp.addBackCamera(true);
        ActivityController<MainActivity> controller = StartApp.start();
        MainActivity activity = controller.get();
        StartApp.showSurface(activity);
        int[] buttons = {R.id.center_point, R.id.flashButton, R.id.negativeButton};
        for (int id : buttons) {
            click(activity, id);
        }
        // pause runs onPause, which must return the three looks and flags to off.
        controller.pause();
        for (int id : buttons) {
            assertEquals(R.drawable.button_rec, look(activity, id));
        }
        assertFalse(activity.isFreeze || activity.isFlash || activity.isNegative);
    }
}
