/*
 * Runs one test for each user-facing job of the app through NDI_Home as Robolectric builds it. The
 * jobs are launch, permissions, sending to an NDI receiver, microphone, flash, camera switch,
 * zoom, exposure, focus, grid, settings panel, bandwidth, signal icons, tally border and the
 * activity lifecycle. Streaming tests open a Receiver, feed frames by hand with
 * Launcher.deliverFrame, and wait in real time with Receiver.waitFor or Thread.sleep besides
 * idling the looper. UI effects are read after idle() from drawables, visibilities and the camera
 * parameters.
 */
package com.norteza.ndicamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norteza.ndicamera.UI.TallyBorderView;
import com.norteza.ndicamera.UI.VerticalSeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWifiManager;

/** The jobs of shared/PROJECT.md, one test each, through NDI_Home as Robolectric builds it. */
public class NDIHomeJobsTest extends AppTestBase {

    /**
     * The pair NDI_Home requests, in the order it asks for them; CameraRulesTest reuses it.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** The colour a view draws its last rectangle in. */
    static int drawnColor(View view) {
        // The colour of the last rectangle drawn in one pass, which is how the focus box and the
        // tally border show their state.
        return drawn(view).getLastDrawnRect().paint.getColor();
    }

    /**
     * Returns the first TallyBorderView child of the focus box, or null when none is attached,
     * which is how the border's absence is detected.
     */
    static View tallyBorder(ViewGroup focusBox) {
        for (int i = 0; i < focusBox.getChildCount(); i++)
            if (focusBox.getChildAt(i) instanceof TallyBorderView)
                return focusBox.getChildAt(i);
        return null;
    }

    @Test
    public void launchHidesPanelAnnouncesBluetoothNameAndAsksPermissions() throws Exception {
        // The Bluetooth name set before launch is what the receiver sees after "source ".
        BluetoothAdapter.getDefaultAdapter().setName("Studio Phone");
        startUngranted();

        // Before any permission is granted, the settings panel is gone and both strips are
        // invisible, while the send button shows.
        assertEquals(View.GONE, view(R.id.gradient_lay).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.zoom_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.exposure_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.send_btn).getVisibility());
        assertEquals("source Studio Phone", receiver().source);
        assertArrayEquals(PERMISSIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refusedPermissionsExplainAndAskAgainThenGrantedOpenCamera() {
        startUngranted();
        int denied = PackageManager.PERMISSION_DENIED;

        // With both refused, a snackbar explains; its action asks again with a request distinct
        // from the first, and the camera stays closed.
        home.onRequestPermissionsResult(200, PERMISSIONS, new int[] {denied, denied});
        TextView text = (TextView) snackbarText();
        assertTrue(text.getText().toString().startsWith("Camera and Record Audio permission is"));
        Object firstRequest = shadowOf(home).getLastRequestedPermission();
        home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertNotEquals(firstRequest, shadowOf(home).getLastRequestedPermission());
        assertNull(NDI_Home.camera);

        // Granting afterwards opens the camera, and the controls then work, as the grid button
        // shows.
        Launcher.grantPermissions();
        int granted = PackageManager.PERMISSION_GRANTED;
        home.onRequestPermissionsResult(200, PERMISSIONS, new int[] {granted, granted});
        assertNotNull(NDI_Home.camera);
        tap(R.id._gridbox);
        assertEquals(View.VISIBLE, view(R.id.grid_holder).getVisibility());
    }

    @Test
    public void sendButtonStreamsVideoAndAudioToReceiverOnlyWhileSending() throws Exception {
        start();
        Receiver receiver = receiver();
        // A frame delivered before sending starts is not sent, since the later check expects
        // exactly one video frame.
        Launcher.deliverFrame(0);
        assertEquals(R.drawable.sendcircle_white, image(R.id.send_btn));

        tap(R.id.send_btn);
        assertEquals(R.drawable.sendcircle_red, image(R.id.send_btn));
        Launcher.deliverFrame(1);
        assertTrue(Receiver.waitFor(() -> receiver.count("video") == 1 && receiver.count("audio") >= 1));
        // The header gives 640 x 360 x 3/2 = 345,600 bytes of NV12 per frame, at 30000/1000 frames
        // a second, matching the 30000 top of the preview fps range.
        assertEquals("video 640 360 NV12 30000/1000 345600", receiver.headers.stream()
                .filter(h -> h.startsWith("video")).findFirst().get());

        tap(R.id.send_btn);
        assertEquals(R.drawable.sendcircle_white, image(R.id.send_btn));
        // After sending stops, frame 2 is given 200 ms to arrive and must not, so the count stays
        // at 1.
        Launcher.deliverFrame(2);
        Thread.sleep(200);
        assertEquals(1, receiver.count("video"));
    }

    @Test
    public void micButtonTurnsAudioOffAndOnWhileSending() throws Exception {
        start();
        Receiver receiver = receiver();
        tap(R.id.send_btn);
        assertTrue(Receiver.waitFor(() -> receiver.count("audio") >= 1));

        tap(R.id._mic);
        assertEquals(R.drawable.slash, image(R.id._mic));
        // The first 400 ms lets audio already on its way arrive before the count is taken, and the
        // next 500 ms must add none.
        Thread.sleep(400);
        long audioFrames = receiver.count("audio");
        Thread.sleep(500);
        assertEquals(audioFrames, receiver.count("audio"));

        tap(R.id._mic);
        assertEquals(R.drawable.non, image(R.id._mic));
        // Turning the mic back on resumes audio while sending continues.
        assertTrue(Receiver.waitFor(() -> receiver.count("audio") > audioFrames));
    }

    @Test
    public void flashButtonTurnsBackTorchOnAndOff() {
        start();
        // The back camera lists torch, so the flash button turns it on, and the icon shows the
        // slash while it is on.
        tap(R.id._flash);
        assertEquals("torch", camera().getFlashMode());
        assertEquals(R.drawable.slash, image(R.id._flash));

        tap(R.id._flash);
        assertEquals("off", camera().getFlashMode());
        assertEquals(R.drawable.non, image(R.id._flash));
    }

    @Test
    public void cameraSwitchGoesFrontWithZoomResetAndOffThenBack() {
        start();
        VerticalSeekBar zoomBar = view(R.id.zoomBar);
        // The bar's value goes straight to the camera's zoom.
        zoomBar.setProgressAndThumb(10);
        assertEquals(10, camera().getZoom());

        // Switching opens camera 1 and resets the bar to 0, and moving the bar on the front camera
        // leaves its zoom at 0.
        tap(R.id.cam_switch);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, zoomBar.getProgress());
        zoomBar.setProgressAndThumb(6);
        assertEquals(0, camera().getZoom());

        // A second switch reopens the back camera, id 0.
        tap(R.id.cam_switch);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void zoomBarZoomStripAndPinchSetCameraZoom() {
        start();
        VerticalSeekBar zoomBar = view(R.id.zoomBar);
        // Half way down the reversed bar gives 30 / 2 = 15.
        zoomBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, zoomBar.getHeight() / 2f));
        assertEquals(15, camera().getZoom());

        // 294 px strip, 9 px a step: (294 - 64 - 50) / 9 = 20
        assertEquals(294, view(R.id.zoom_layout).getHeight());
        view(R.id.zoom_layout).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 64));
        assertEquals(20, camera().getZoom());

        View preview = view(R.id.setting_hold);
        // A pinch whose spread goes from 100 to 150 widens, so zoom steps up by 2, from 20 to 22.
        preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
        assertEquals(22, camera().getZoom());
    }

    @Test
    public void exposureBarAndStripSetExposureCompensation() {
        start();
        SeekBar exposureBar = view(R.id.exposureBar);
        // Progress 0 is the lowest step, the camera's minimum of -12.
        exposureBar.setProgress(0);
        assertEquals(-12, camera().getExposureCompensation());

        // 264 px strip, 66 px a step: (264 - 200 - 50) / 66 = 0, so progress 3 - 0
        view(R.id.exposure_layout).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 2));
        // Step 3 is a quarter of the maximum: 12 / 4 = 3.
        assertEquals(3, exposureBar.getProgress());
        assertEquals(3, camera().getExposureCompensation());
    }

    @Test
    public void tapFocusesThereAndLongPressAlsoMetersAndLocksExposure() {
        start();
        View preview = view(R.id.setting_hold);
        // A down and an up at the same spot make a tap, which sets auto focus with a focus area
        // and draws the box in its tap colour.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 200));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 200));
        assertEquals("auto", camera().getFocusMode());
        assertNotNull(camera().getFocusAreas());
        assertEquals(Color.argb(255, 0, 200, 255), drawnColor(home.focusView));
        // a second tap within 3 s keeps its own 3 s of focus
        idle(2000);
        // The second tap at 2 s starts its own 3 s hold, so focus is still auto at 3.5 s, past the
        // first tap's 3 s, and continuous focus returns only at 5 s.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 200));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 200));
        idle(1500);
        assertEquals("auto", camera().getFocusMode());
        idle(1500);
        assertEquals("continuous-picture", camera().getFocusMode());

        // Holding past the long-press timeout adds one metering area and locks exposure, and 1.5 s
        // later the box is drawn in its locked colour.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 200));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(1, camera().getMeteringAreas().size());
        assertTrue(camera().getAutoExposureLock());
        idle(1500);
        assertEquals(Color.argb(255, 58, 158, 19), drawnColor(home.focusView));
    }

    @Test
    public void gridButtonShowsAndHidesGrid() {
        start();
        // Each tap on the grid button flips the grid between visible and gone.
        tap(R.id._gridbox);
        assertEquals(View.VISIBLE, view(R.id.grid_holder).getVisibility());
        tap(R.id._gridbox);
        assertEquals(View.GONE, view(R.id.grid_holder).getVisibility());
    }

    @Test
    public void settingsButtonOpensPanelAndTouchAboveClosesIt() {
        start();
        // After the tap and 100 ms more of looper time, the panel and the zoom strip both show.
        tap(R.id.setting_btn);
        idle(100);
        assertEquals(View.VISIBLE, view(R.id.gradient_lay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.zoom_layout).getVisibility());

        // A touch 10 px above the panel's top closes it and makes the strip invisible again.
        view(R.id.setting_hold).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, view(R.id.gradient_lay).getTop() - 10));
        assertEquals(View.GONE, view(R.id.gradient_lay).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.zoom_layout).getVisibility());
    }

    @Test
    public void bandwidthToggleSwitchesStreamBetweenHighAndLow() throws Exception {
        start();
        Receiver receiver = receiver();
        tap(R.id.send_btn);
        // While sending, the first toggle selects high bandwidth and the next frame arrives at
        // 1280 x 720; toggling back gives 640 x 360.
        tap(R.id.bandwidth_btn);
        assertEquals(R.drawable.bandwidth_high, shadowOf(view(R.id.bandwidth_btn).getBackground()).getCreatedFromResId());
        Launcher.deliverFrame(0);
        assertTrue(Receiver.waitFor(() -> receiver.count("video 1280 720") == 1));

        tap(R.id.bandwidth_btn);
        assertEquals(R.drawable.bandwidth, shadowOf(view(R.id.bandwidth_btn).getBackground()).getCreatedFromResId());
        Launcher.deliverFrame(1);
        assertTrue(Receiver.waitFor(() -> receiver.count("video 640 360") == 1));
    }

    @Test
    public void signalIconsFollowWifiAndCellularAndOperatorIsShown() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is set before start(), and the label shows it once the screen is up.
        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        start();
        assertEquals("Carrier One", ((TextView) view(R.id.operator_name)).getText().toString());

        // At level 1 from resetPhone the icon is wifi2; at half strength the next 5 s refresh
        // changes it to wifi1.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        idle(5000);
        assertEquals(R.drawable.wifi1, image(R.id.wifi));

        // The GSM strength from SignalRulesTest.gsm(11) shows as network3 with no idling needed.
        shadowOf(telephony).setSignalStrength(SignalRulesTest.gsm(11));
        assertEquals(R.drawable.network3, image(R.id.rssi));
    }

    @Test
    public void tallyBorderShowsReceiverStateAndGoesWithIt() throws Exception {
        start();
        ViewGroup focusBox = view(R.id.focusbox);
        idle(2000);
        // With no receiver connected, no border is attached.
        assertNull(tallyBorder(focusBox));

        Receiver receiver = receiver();
        idle(2000);
        // A connected receiver brings the border in blue.
        assertEquals(Color.argb(255, 50, 178, 247), drawnColor(tallyBorder(focusBox)));
        // Each tally change gets 300 ms of real time to reach the app and 2 s of looper time to be
        // drawn: tally(1, 0) gives red and tally(0, 1) gives green.
        receiver.tally(1, 0);
        Thread.sleep(300);
        idle(2000);
        assertEquals(Color.argb(255, 202, 44, 44), drawnColor(tallyBorder(focusBox)));
        receiver.tally(0, 1);
        Thread.sleep(300);
        idle(2000);
        assertEquals(Color.argb(255, 0, 255, 0), drawnColor(tallyBorder(focusBox)));

        // Closing the receiver removes the border once the same waits have passed.
        receiver.close();
        Thread.sleep(300);
        idle(2000);
        assertNull(tallyBorder(focusBox));
    }

    @Test
    public void pauseStopsStreamResumeClearsItAndDestroyReleasesCameraAndService() throws Exception {
        start();
        Receiver receiver = receiver();
        tap(R.id.send_btn);
        Launcher.deliverFrame(0);
        assertTrue(Receiver.waitFor(() -> receiver.count("video") == 1));

        // Pausing finishes the activity and stops the stream, so a frame delivered after it never
        // arrives.
        app.pause();
        assertTrue(home.isFinishing());
        Launcher.deliverFrame(1);
        Thread.sleep(200);
        assertEquals(1, receiver.count("video"));

        // Resuming shows sending as off, and destroying releases the camera and closes the
        // receiver's connection from the sender side.
        app.resume();
        assertEquals(R.drawable.sendcircle_white, image(R.id.send_btn));
        app.pause().stop().destroy();
        assertNull(NDI_Home.camera);
        assertTrue(Receiver.waitFor(() -> receiver.closedBySender));
        // the 5 s icon refresh ends with the screen
        ShadowWifiManager.setSignalLevelInPercent(0);
        // Level 0 would change the icon if the refresh were still running; it stays wifi2 from the
        // level 1 set in resetPhone.
        idle(5000);
        assertEquals(R.drawable.wifi2, image(R.id.wifi));
    }
}
