/*
 * Checks MainActivity's handling of the camera permission. With the permission not granted, a
 * start requests it and leaves cam null. A grant then opens the back camera and previews it at
 * display orientation 90. A later start that is still denied shows a toast hint, which the first
 * start does not.
 */
package com.peldetro.magnifierpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {
    private static final String CAMERA = android.Manifest.permission.CAMERA;

    @Test
    public void firstStartRequestsTheCameraAndAGrantStartsThePreview() {
        StartApp.addBackCamera(true);
        // buildActivity is called directly rather than StartApp.start, which would grant the
        // permission first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertNull(activity.cam);

        // The grant is recorded before the result callback, so the app sees the permission as held
        // when it handles the result.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(activity.cam).isPreviewing());
        assertEquals(90, shadowOf(activity.cam).getDisplayOrientation());
    }

    @Test
    public void laterStartWithTheCameraStillDeniedShowsTheHint() {
        StartApp.addBackCamera(true);
        StartApp.showSurface(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(0, ShadowToast.shownToastCount());

        // A fresh activity in the same test plays the later start; the toast text is matched by
        // its prefix only.
        StartApp.showSurface(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This app need Camera Permission."));
    }
}
