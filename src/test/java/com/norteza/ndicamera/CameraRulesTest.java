/*
 * Checks the numeric rules behind the controls on the back camera that Launcher.addCameras sets
 * up, with zoom 0 to 30 and exposure -12 to 12. These cover how bar and strip positions map to
 * zoom and exposure, when flash may turn on, which preview size is chosen, and how pinch steps are
 * bounded. Each test starts the app, drives one control or helper class directly, then reads the
 * result back from the camera parameters through camera().
 */
package com.norteza.ndicamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.norteza.ndicamera.StreamingNDI.CameraSender;
import com.norteza.ndicamera.StreamingNDI.NDIstreaming;
import com.norteza.ndicamera.UI.PinchZoomController;
import com.norteza.ndicamera.UI.VerticalSeekBar;

import org.junit.Test;

/** The camera rules the controls rest on: exposure steps, flash, preview size, strips, pinch, zoom bar. */
public class CameraRulesTest extends AppTestBase {

    @Test
    public void exposureStepsAreMinQuarterZeroQuarterMax() {
        start();
        SeekBar exposureBar = view(R.id.exposureBar);
        // Five steps over -12..12: the two ends, a quarter of each end (12 / 4 = 3), and zero.
        int[] expected = {-12, -3, 0, 3, 12};
        for (int progress = 0; progress < 5; progress++) {
            exposureBar.setProgress(progress);
            assertEquals(expected[progress], camera().getExposureCompensation());
        }
        // A step outside 0..4, such as 7, sets compensation to 0 rather than keeping the 12 the
        // loop left.
        new CameraController(home).setExposure(7);
        assertEquals(0, camera().getExposureCompensation());
    }

    @Test
    public void flashNeverOnFrontCameraNorWithoutUsableMode() {
        start();
        CameraController controller = new CameraController(home);
        // A list holding only off gives nothing to turn on, and with no list at all the answer is
        // the same; the mode stays off.
        camera().set("flash-mode-values", "off");
        assertFalse(controller.toggleFlash(false));
        camera().remove("flash-mode-values");
        assertFalse(controller.toggleFlash(false));
        assertEquals("off", camera().getFlashMode());

        // The front camera (id 1) is given a torch mode, yet after the switch flash is still
        // refused, so being the front camera is enough to refuse it.
        Camera front = Camera.open(1);
        front.getParameters().set("flash-mode-values", "off,torch");
        front.release();
        controller.switchCamera();
        assertFalse(controller.toggleFlash(false));
        assertEquals("off", camera().getFlashMode());
    }

    @Test
    public void previewSizeIsClosestPixelCountAndTieKeepsEarlier() {
        start();
        NDIstreaming streaming = new NDIstreaming(home);
        // Pixel counts are 2,073,600, 345,600 and 76,800; 720x480 is the one nearest 640x360's
        // 230,400, at 115,200 away against 153,600 for 320x240.
        camera().set("preview-size-values", "1920x1080,720x480,320x240");
        new CameraSender(home, streaming);
        assertEquals(720, camera().getPreviewSize().width);

        // 640x400 and 640x320 are each 25,600 pixels from 230,400, and the tie goes to the first
        // listed, height 400.
        camera().set("preview-size-values", "640x400,640x320");
        new CameraSender(home, streaming);
        assertEquals(400, camera().getPreviewSize().height);
    }

    @Test
    public void stripTouchesOutOfRangeAreDroppedOrClamped() {
        start();
        View zoomStrip = view(R.id.zoom_layout);
        // The zoom strip takes (294 - y - 50) / 9 steps, so y = 0 gives 244 / 9 = 27.
        zoomStrip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 0));
        assertEquals(27, camera().getZoom());
        // y = 290 gives (294 - 290 - 50) / 9 = -5, a negative count that is dropped, so zoom stays
        // at 27.
        zoomStrip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 290));
        assertEquals(27, camera().getZoom());

        // (264 + 100 - 50) / 66 = 4 steps from the right: 3 - 4 clamps to 0
        view(R.id.exposure_layout).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, -100, 2));
        assertEquals(-12, camera().getExposureCompensation());
    }

    @Test
    public void pinchZoomsByDirectionWithinBoundsAndEachPinchStartsAfresh() {
        start();
        RelativeLayout strip = view(R.id.zoom_layout);
        PinchZoomController pinch = new PinchZoomController(home, strip);
        // Pointer-down for the second finger: index 1 shifted into the action's pointer-index
        // bits.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        // The pointer-down records a starting spread of 100; each move then steps zoom by 2 in the
        // direction the spread changed, wider zooming in and narrower zooming out.
        pinch.onTouchZoom(10, pinch(pointerDown, 100), strip);
        camera().setZoom(10);
        assertEquals(12, pinch.onTouchZoom(10, pinch(MotionEvent.ACTION_MOVE, 300), strip));
        camera().setZoom(12);
        assertEquals(10, pinch.onTouchZoom(12, pinch(MotionEvent.ACTION_MOVE, 250), strip));
        // Pinching also brings the zoom strip up from the invisible state it has at launch.
        assertEquals(View.VISIBLE, strip.getVisibility());

        // a new pinch, narrower than where the last one ended, spreading: zooms in
        camera().setZoom(10);
        // The spread of 150 is below the 250 the last pinch ended at, but it is compared with this
        // pinch's own start of 100, so it zooms in.
        pinch.onTouchZoom(10, pinch(pointerDown, 100), strip);
        assertEquals(12, pinch.onTouchZoom(10, pinch(MotionEvent.ACTION_MOVE, 150), strip));

        // At the bounds 30 and 0 a further step is refused, and from 29 or 1 a step of 2 is
        // clamped to 30 or 0.
        camera().setZoom(30);
        assertEquals(30, pinch.onTouchZoom(30, pinch(MotionEvent.ACTION_MOVE, 200), strip));
        camera().setZoom(0);
        assertEquals(0, pinch.onTouchZoom(0, pinch(MotionEvent.ACTION_MOVE, 50), strip));
        camera().setZoom(29);
        assertEquals(30, pinch.onTouchZoom(29, pinch(MotionEvent.ACTION_MOVE, 300), strip));
        camera().setZoom(1);
        assertEquals(0, pinch.onTouchZoom(1, pinch(MotionEvent.ACTION_MOVE, 50), strip));
    }

    @Test
    public void zoomStripDoesNothingOnCameraWithoutZoom() {
        startUngranted();
        // max-zoom 0 is set on the back camera before permission lets the app open it; the strip
        // touch that gives 27 in other tests then leaves zoom at 0.
        Camera.open(0).getParameters().set("max-zoom", "0");
        Launcher.grantPermissions();
        // 200 is the request code these tests answer with, and 0 for each permission is
        // PERMISSION_GRANTED.
        home.onRequestPermissionsResult(200, NDIHomeJobsTest.PERMISSIONS, new int[] {0, 0});
        idle(1000);
        view(R.id.zoom_layout).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 0));
        assertEquals(0, camera().getZoom());
    }

    @Test
    public void zoomBarIsReversedAndClamped() {
        start();
        VerticalSeekBar zoomBar = view(R.id.zoomBar);
        // The bar runs from 30 at the top down to 0 at the bottom: y = 0 is the maximum, and three
        // quarters down gives 30 * 0.25 = 7.5, read as 8.
        zoomBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 0));
        assertEquals(30, camera().getZoom());
        zoomBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, zoomBar.getHeight() * 3 / 4f));
        assertEquals(8, camera().getZoom());
        // Touches above the top or below the bottom clamp to 30 and to 0.
        zoomBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, -50));
        assertEquals(30, zoomBar.getProgress());
        zoomBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, zoomBar.getHeight() + 50));
        assertEquals(0, camera().getZoom());
    }
}
