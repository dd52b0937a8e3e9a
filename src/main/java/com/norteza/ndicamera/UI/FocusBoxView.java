/*
 * Draws a focus box where the user touches the preview and drives focus and metering on the shared
 * camera. A tap builds a square around the touch, maps it into camera area coordinates, starts
 * auto-focus there and schedules a return to continuous picture focus. A long press also sets
 * metering areas, locks exposure if the camera supports it, and turns the box green after a delay.
 * Three Handlers hold the pending reset, success and continuous runnables, and each gesture
 * cancels older ones before posting its own, so timers from an earlier touch do not act on the new
 * box.
 */
package com.norteza.ndicamera.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norteza.ndicamera.NDI_Home;
import com.norteza.ndicamera.R;

import java.util.ArrayList;
import java.util.List;

public class FocusBoxView extends View {

    private Context context;
    private Paint paint;
    private Handler resetHandler, focusHandler, continuousHandler;
    private float boxHalfSize;
    private Matrix matrix;
    private Rect touchRect, cameraRect, drawRect;
    private List<Camera.Area> focusAreas, meteringAreas;
    Camera.Parameters cameraParams;
    private boolean drawing = false, busy = false, exposureLock = false;
    private int resetDelayMs = 2000, exposureDelayMs = 1500, areaWeight = 20, focusDelayMs = 3000;
    private int screenWidth, screenHeight;
    private boolean locked = false;
    private int maxDelayMs = 1000;

    public FocusBoxView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.argb(255, 26, 90, 164));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.focus_border_width));

        drawing = false;

        this.context = context;
        resetHandler = new Handler();
        focusHandler = new Handler();
        continuousHandler = new Handler();

        // The box spans twice this value on each side of the touch point.
        boxHalfSize = getResources().getDimension(R.dimen.focus_box_size);
        matrix = new Matrix();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * Posted by each gesture; it hides the box resetDelayMs after the latest touch. The empty rect
     * is not drawn because drawing becomes false.
     */
    Runnable resetRunnable = new Runnable() {
        public void run() {
            setFocusState(false, new Rect(0, 0, 0, 0));
            invalidate();
        }
    };

    /**
     * Posted by the long-press path after exposureDelayMs; it turns the box green and redraws it
     * at touchRect.
     */
    Runnable successRunnable = new Runnable() {
        public void run() {
            setSuccessColor();
            setFocusState(true, touchRect);
            invalidate();
        }
    };

    /**
     * Restores continuous picture focus after a tap focus. It fetches parameters only if none are
     * cached, and it cancels the running auto-focus before changing the mode. Any exception from
     * the camera calls is ignored.
     */
    Runnable continuousRunnable = new Runnable() {
        public void run() {
            if (cameraParams == null)
                cameraParams = NDI_Home.camera.getParameters();
            try {
                NDI_Home.camera.cancelAutoFocus();
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                NDI_Home.camera.setParameters(cameraParams);
                NDI_Home.camera.autoFocus(autoFocusCallback);
            } catch (Exception e) {

            }
        }
    };

    final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {

        }
    };

    /**
     * Long-press path: it uses meteringAreas for both focus and metering, starts auto-focus and
     * posts successRunnable. When exposureLock is set, exposure is then locked in a separate
     * setParameters call, so it stays fixed for the pressed area.
     */
    private void touchFocusWithExposure() {
        if (isInView(touchRect, cameraRect)) {
            setFocusState(true, touchRect);
            invalidate();
            cancelPendingResets();
            try {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                cameraParams.setFocusAreas(meteringAreas);
                cameraParams.setMeteringAreas(meteringAreas);
                NDI_Home.camera.setParameters(cameraParams);
                NDI_Home.camera.autoFocus(focusDoneCallback);
                focusHandler.postDelayed(successRunnable, exposureDelayMs);
            } catch (Exception e) {

            }
            if (exposureLock) {
                cameraParams.setAutoExposureLock(true);
                try {
                    NDI_Home.camera.setParameters(cameraParams);
                } catch (Exception e) {

                }
            }
        }
    }

    final Camera.AutoFocusCallback focusDoneCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {

        }
    };

    private void focusOnTouchArea() {
        if (isInView(touchRect, cameraRect)) {
            setFocusState(true, touchRect);
            invalidate();
            cancelPendingResets();
            try {
                // A tap releases the exposure lock that an earlier long press may have applied.
                if (exposureLock) {
                    cameraParams.setAutoExposureLock(false);
                }
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                cameraParams.setFocusAreas(focusAreas);
                NDI_Home.camera.setParameters(cameraParams);
                NDI_Home.camera.autoFocus(autoFocusCallback);
                // After 3000 ms the camera goes back to continuous picture focus.
                continuousHandler.postDelayed(continuousRunnable, focusDelayMs);
            } catch (Exception e) {
                Log.d("Focus Box", "cannot focus  " + e);
            }
        }
    }

    private void setRectArea(MotionEvent e) {
        int x = Math.round(e.getX());
        int y = Math.round(e.getY());
        // touchRect is a square of side 2*boxHalfSize centred on the touch. The next statement
        // maps view pixels linearly onto -1000..1000: in a 1080-px-wide view, x=270 gives
        // 270*2000/1080-1000 = -500, and x=1080 gives 1000.
        touchRect = new Rect((int) (x - boxHalfSize), (int) (y - boxHalfSize),
                (int) (x + boxHalfSize), (int) (y + boxHalfSize));
        // Camera areas use a -1000..1000 coordinate space
        cameraRect = new Rect(touchRect.left * 2000 / getWidth() - 1000, touchRect.top * 2000 / getHeight() - 1000,
                touchRect.right * 2000 / getWidth() - 1000, touchRect.bottom * 2000 / getHeight() - 1000);
        // New lists are built each time, and each holds one area with weight 20 around the same
        // cameraRect.
        focusAreas = new ArrayList<Camera.Area>();
        meteringAreas = new ArrayList<Camera.Area>();
        focusAreas.add(new Camera.Area(cameraRect, areaWeight));
        meteringAreas.add(new Camera.Area(cameraRect, areaWeight));
    }

    /**
     * Fetches parameters again on every gesture, so later setParameters calls start from the
     * camera's current state. exposureLock is only ever set to true here, never cleared.
     */
    public void readCameraParams() {
        if (NDI_Home.camera != null) {
            cameraParams = NDI_Home.camera.getParameters();
            if (cameraParams.isAutoExposureLockSupported()) {
                exposureLock = true;
            }
        }
    }

    /**
     * Removes the pending reset, rebuilds the areas and starts focusing, then posts a new reset,
     * so the box disappears 2000 ms after the latest tap.
     */
    public void tapFocus(MotionEvent e) {
        setIdleColor();
        readCameraParams();
        resetHandler.removeCallbacks(resetRunnable);
        setRectArea(e);
        focusOnTouchArea();

        resetHandler.postDelayed(resetRunnable, resetDelayMs);
    }

    public void setFocusState(boolean drawing, Rect r) {
        this.drawing = drawing;
        this.drawRect = r;
    }

    /**
     * Compares r1's edges with this view's left, top, right and bottom, which are in the parent's
     * coordinates. It returns true only when the whole box fits inside those bounds.
     */
    public boolean isInView(Rect r1, Rect r2) {
        return r1.left >= getLeft() && r1.top >= getTop()
                && r1.right <= getRight() && r1.bottom <= getBottom();
    }

    public void setSuccessColor() {
        paint.setColor(Color.argb(255, 58, 158, 19));
    }

    /**
     * Same sequence as tapFocus, but it also drops a pending successRunnable so an older green
     * highlight cannot appear on the new box.
     */
    public void longPressFocus(MotionEvent e) {
        setIdleColor();
        readCameraParams();
        resetHandler.removeCallbacks(resetRunnable);
        focusHandler.removeCallbacks(successRunnable);
        setRectArea(e);
        touchFocusWithExposure();
        resetHandler.postDelayed(resetRunnable, resetDelayMs);
    }

    public void setIdleColor() {
        paint.setColor(Color.argb(255, 0, 200, 255));
    }

    /**
     * Removing all three runnables keeps timers from an earlier gesture from recolouring, hiding
     * or refocusing after a new one.
     */
    public void cancelPendingResets() {
        try {
            focusHandler.removeCallbacks(successRunnable);
            resetHandler.removeCallbacks(resetRunnable);
            continuousHandler.removeCallbacks(continuousRunnable);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // drawing is set to true only together with touchRect, so drawRect is non-null whenever it
        // is drawn.
        if (drawing) {
            canvas.drawRect(drawRect.left, drawRect.top,
                    drawRect.right, drawRect.bottom, paint);
        }
    }
}
