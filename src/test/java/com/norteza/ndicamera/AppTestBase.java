package com.norteza.ndicamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * NDI_Home as Launcher starts it, on the one Robolectric configuration of robolectric.properties
 * (the native library loads in one sandbox per JVM), closed again after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<NDI_Home> app;
    NDI_Home home;
    final List<Receiver> receivers = new ArrayList<>();

    /** Camera.open() as on a phone where, while heldElsewhere is set, another app holds the camera. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        static boolean heldElsewhere;

        @Implementation
        protected static Camera open() {
            if (heldElsewhere)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }
    }

    /** Robolectric keeps these between tests. */
    @Before
    public void resetPhone() {
        NDI_Home.camera = null;
        HeldCamera.heldElsewhere = false;
        ShadowWifiManager.setSignalLevelInPercent(1);
    }

    void start() {
        app = Launcher.startApp();
        home = app.get();
        idle(1000);
    }

    /** NDI_Home on a phone with its cameras, before any permission is granted. */
    void startUngranted() {
        Launcher.addCameras();
        app = Launcher.launchHome();
        home = app.get();
    }

    @After
    public void close() throws Exception {
        if (app != null && !home.isDestroyed())
            app.pause().stop().destroy();
        for (Receiver receiver : receivers)
            receiver.close();
    }

    Receiver receiver() throws Exception {
        Receiver receiver = new Receiver();
        receivers.add(receiver);
        return receiver;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle(10);
    }

    /** The drawable resource an ImageView shows. */
    int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** What a view draws, as Robolectric's canvas records it. */
    static ShadowCanvas drawn(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    View snackbarText() {
        idle(500);
        return home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
    }

    static Camera.Parameters camera() {
        return NDI_Home.camera.getParameters();
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A two-finger event, the fingers spread apart horizontally by the given distance. */
    static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -spread : spread) / 2;
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
