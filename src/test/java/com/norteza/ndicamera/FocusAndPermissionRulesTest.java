/*
 * Checks FocusBoxView's tap and long-press rules by calling them directly rather than through the
 * preview's touch handling, and checks how NDI_Home answers the camera and microphone permission
 * request. Focus tests read results from the camera parameters and from how many rectangles the
 * box draws. Permission tests look only at whether NDI_Home.camera was opened.
 */
package com.norteza.ndicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.widget.TextView;

import com.norteza.ndicamera.UI.FocusBoxView;

import org.junit.Test;

/** FocusBoxView's tap and long-press paths, and NDI_Home's answers to the permission request. */
public class FocusAndPermissionRulesTest extends AppTestBase {

    /**
     * Counts the rectangles drawn with a paint in one draw pass: 1 while the focus box shows and 0
     * when it is hidden.
     */
    static int rectsDrawn(FocusBoxView box) {
        return drawn(box).getRectPaintHistoryCount();
    }

    @Test
    public void tapOutsideViewIsIgnoredAndBoxHidesAfterTwoSeconds() {
        start();
        FocusBoxView box = home.focusView;
        camera().setFocusMode("continuous-picture");
        // A tap at (5, 5) changes neither the focus mode nor what the box draws.
        box.tapFocus(touch(MotionEvent.ACTION_UP, 5, 5));
        assertEquals("continuous-picture", camera().getFocusMode());
        assertEquals(0, rectsDrawn(box));

        box.tapFocus(touch(MotionEvent.ACTION_UP, 160, 200));
        assertEquals(1, rectsDrawn(box));
        // After two seconds of looper time the box is no longer drawn.
        idle(2000);
        assertEquals(0, rectsDrawn(box));
    }

    @Test
    public void longPressLocksExposureOnlyWhereSupportedAndTapReleasesIt() {
        start();
        FocusBoxView box = home.focusView;
        // With the lock marked unsupported, a long press leaves the exposure lock off.
        camera().set("auto-exposure-lock-supported", "false");
        box.longPressFocus(touch(MotionEvent.ACTION_DOWN, 160, 200));
        assertFalse(camera().getAutoExposureLock());

        camera().set("auto-exposure-lock-supported", "true");
        box.longPressFocus(touch(MotionEvent.ACTION_DOWN, 160, 200));
        assertTrue(camera().getAutoExposureLock());
        assertEquals("auto", camera().getFocusMode());
        // A later tap at the same point clears the lock that the long press set.
        box.tapFocus(touch(MotionEvent.ACTION_UP, 160, 200));
        assertFalse(camera().getAutoExposureLock());
    }

    @Test
    public void onlyBothPermissionsGrantedOpenTheCamera() {
        startUngranted();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, and the empty arrays are a
        // request that came back with no results; none of the four opens the camera.
        int[][] refusals = {{0, -1}, {-1, 0}, {-1, -1}, {}};
        for (int[] answer : refusals) {
            home.onRequestPermissionsResult(200, answer.length == 0 ? new String[0] : asked, answer);
            assertNull(NDI_Home.camera);
        }
        home.onRequestPermissionsResult(200, asked, new int[] {0, 0});
        assertNotNull(NDI_Home.camera);
    }

    @Test
    public void grantedWhileAnotherAppHoldsCameraComesUpWithControlsIdle() {
        // HeldCamera makes Camera.open throw, so start() grants both permissions but no camera
        // opens, and a tap on send leaves its icon white.
        HeldCamera.heldElsewhere = true;
        start();
        assertNull(NDI_Home.camera);
        tap(R.id.send_btn);
        assertEquals(R.drawable.sendcircle_white, image(R.id.send_btn));
    }

    @Test
    public void rationaleAtLaunchShowsExplanationInsteadOfAsking() {
        // Robolectric is told to show a rationale for both permissions before launch.
        for (String permission : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        startUngranted();
        TextView text = (TextView) snackbarText();
        assertEquals("Camera and Voice Record permission is required for NDI Camera", text.getText().toString());
        // The explanation takes the place of the request: no permission was asked for.
        assertNull(shadowOf(home).getLastRequestedPermission());
    }
}
