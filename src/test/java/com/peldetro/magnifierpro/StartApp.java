/*
 * Test helpers that play the host around MainActivity. addBackCamera registers camera id 0 with
 * ShadowCamera and, for zoom, writes zoom and torch parameters that a later open of that camera
 * sees. start grants the camera permission and sets up the activity. showSurface fires
 * surfaceCreated and then surfaceChanged at 320x470, which the preview tests need. Register the
 * camera before showSurface; the shared static info means every test sees one CameraInfo object.
 */
package com.peldetro.magnifierpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts MainActivity here, with Robolectric as its host, playing only the host's part: a back
 * camera, the camera permission and the surface callbacks. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * A single CameraInfo used for every registration, so a change to its fields reaches all later
     * uses.
     */
    static final Camera.CameraInfo info = new Camera.CameraInfo();

    /**
     * Registers a back camera with sensor orientation 90 and, when zoom is true, a max zoom of 30
     * and a torch.
     */
    static void addBackCamera(boolean zoom) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        if (zoom) {
            Camera camera = Camera.open(0);
            Camera.Parameters parameters = camera.getParameters();
            // Raw keys are written because Camera.Parameters reads zoom support, max zoom and
            // flash modes from these strings.
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 30);
            parameters.set("flash-mode-values", "off,torch");
            camera.setParameters(parameters);
            // Released so that the activity can open the camera itself.
            camera.release();
        }
    }

    /**
     * Starts MainActivity with the camera permission granted.
     */
    static ActivityController<MainActivity> start() {
        // Granted on the application before building, so the activity finds the permission held
        // from onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Makes the callbacks that Android makes when the surface is created and sized.
     */
    static void showSurface(MainActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.sfv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // surfaceCreated is called on each callback directly; emitSurfaceChanged then supplies
            // the 320x470 size used when choosing the preview size.
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
    }

    @Test
    public void run() {
        addBackCamera(true);
        MainActivity activity = start().get();
        showSurface(activity);
        SharedPreferences size = activity.getSharedPreferences("PREVIEW_PREF", 0);
        // Prints a one-line summary of the running preview and asserts nothing.
        System.out.println("MainActivity started; preview " + (shadowOf(activity.cam).isPreviewing() ? "running" : "stopped")
                + " at " + size.getInt("width", 0) + "x" + size.getInt("height", 0)
                + ", display orientation " + shadowOf(activity.cam).getDisplayOrientation()
                + ", max zoom " + activity.parameters.getMaxZoom());
    }
}
