package com.norteza.ndicamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app here, where Robolectric is its Android host, and does Android's and the phone's
 * part: a back and a front camera, camera and mic permission granted, NDI_Home created, started and
 * resumed, camera frames and a microphone tone in real time, taps on the views named in -Dtaps,
 * then pause and destroy after -Dseconds. Not a test: the test run's default includes skip it.
 *
 *   mvn -q test -Dtest=Launcher -Dtaps=send_btn -Dseconds=20
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    static final int FRAME_MS = 33;

    /** Gives the phone a back camera (id 0) and a front camera (id 1) with a phone's parameters. */
    static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("preview-size-values", "1920x1080,1280x720,960x540,640x480,640x360,320x240");
            parameters.set("preview-fps-range-values", "(15000,30000)");
            parameters.set("preview-fps-range", "15000,30000");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
            parameters.set("min-exposure-compensation", "-12");
            parameters.set("max-exposure-compensation", "12");
            parameters.set("auto-exposure-lock-supported", "true");
            parameters.set("auto-exposure-lock", "false");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("flash-mode-values", id == 0 ? "off,auto,on,torch" : "off");
            parameters.set("flash-mode", "off");
            camera.setParameters(parameters);
            camera.release();
        }
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The microphone: a 440 Hz tone, 16-bit stereo, delivered no faster than real time. */
    static void addMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long samplesRead = 0;
            long dueNanos = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 3 < size; i += 4) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * samplesRead++ / 16000.0));
                    data[offset + i] = data[offset + i + 2] = (byte) s;
                    data[offset + i + 1] = data[offset + i + 3] = (byte) (s >> 8);
                }
                // a read returns once the buffer's time has passed, as a microphone's does
                dueNanos = Math.max(dueNanos, System.nanoTime()) + size / 4 * 1_000_000_000L / 16000;
                try {
                    Thread.sleep(Math.max(0, (dueNanos - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** The phone with both permissions granted, and NDI_Home as Android starts it. */
    static ActivityController<NDI_Home> startApp() {
        addCameras();
        addMicrophone();
        grantPermissions();
        return launchHome();
    }

    /** NDI_Home created, started, resumed and shown, as Android starts it. */
    static ActivityController<NDI_Home> launchHome() {
        return Robolectric.buildActivity(NDI_Home.class).create().start().resume().visible();
    }

    /** Sends one NV21 frame of the current preview size, a pattern that moves with t. */
    static void deliverFrame(int t) {
        Camera camera = NDI_Home.camera;
        if (camera == null || !shadowOf(camera).isPreviewing())
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            Arrays.fill(frame, y * size.width, (y + 1) * size.width, (byte) (y + 4 * t));
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Runs the main looper for the given milliseconds of real time, a camera frame every 33 ms. */
    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            long frameStart = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            deliverFrame((int) (SystemClock.uptimeMillis() / FRAME_MS));
            Thread.sleep(Math.max(0, frameStart + FRAME_MS - System.currentTimeMillis()));
        }
    }

    @Test
    public void launch() throws InterruptedException {
        ActivityController<NDI_Home> app = startApp();
        NDI_Home home = app.get();
        String port = System.getenv("NDI_PORT");
        System.out.println("NDI source \"" + BluetoothAdapter.getDefaultAdapter().getName()
                + "\" on 127.0.0.1:" + (port == null || port.isEmpty() ? "5960" : port));

        run(1500);
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.trim().isEmpty())
                continue;
            View view = home.findViewById(home.getResources().getIdentifier(name.trim(), "id", home.getPackageName()));
            System.out.println("tap " + name.trim());
            view.performClick();
            run(500);
        }
        run(Long.parseLong(System.getProperty("seconds", "20")) * 1000);
        app.pause().stop().destroy();
    }
}
