package com.norteza.ndicamera.UI;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.norteza.ndicamera.NDI_Home;

public class PinchZoomController {

    private Context context;
    private Handler handler;
    private Runnable hideTask;

    public static boolean pinching = false;

    float lastPinchDistance = 0f;
    int idleCount = 0;

    Camera.Parameters cameraParams;
    RelativeLayout overlayLayout;

    int zoomLevel;

    // The constructor for the PinchZoomController
    public PinchZoomController(Context context, RelativeLayout overlayLayout){
        this.context = context;
        this.overlayLayout = overlayLayout;
        handler = new Handler();

        // Runnable for hide task
        hideTask = new Runnable() {
            @Override
            public void run() {
                // Hide the overlay layout
                PinchZoomController.this.overlayLayout.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Needs at least two pointers, because index 1 does not exist with a single finger. Both call
     * sites run only when pointerCount is above 1.
     */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x*x + y*y);
    }

    // Method to get the zoom
    private int applyPinchZoom(MotionEvent event, Camera.Parameters params){
        int maxZoom = params.getMaxZoom();
        zoomLevel = params.getZoom();

        float currentDistance = pinchDistance(event);

        // Only the direction of change matters, so each move event shifts zoom by a fixed 2, kept
        // within 0..maxZoom, however far the fingers travel. An equal distance leaves zoom as it was.
        if(currentDistance > lastPinchDistance){
            // Zooming in
            if(zoomLevel < maxZoom){
                zoomLevel = Math.min(zoomLevel + 2, maxZoom);
            }
        } else if (currentDistance < lastPinchDistance){
            // Zooming out
            if(zoomLevel > 0){
                zoomLevel = Math.max(zoomLevel - 2, 0);
            }
        }
        lastPinchDistance = currentDistance;
        return zoomLevel;
    }

    // Method to receive the touch input
    public int onTouchZoom(int zoom, MotionEvent event, RelativeLayout relativeLayout){
        // Cancelling the pending hide on every touch, then re-posting at the end, hides the
        // overlay 3 seconds after the last touch rather than the first.
        handler.removeCallbacks(hideTask);
        // Only act when the camera and its parameters are available
        if(NDI_Home.camera != null && NDI_Home.camera.getParameters() != null){

            cameraParams = NDI_Home.camera.getParameters();
            // The caller's zoom is returned unchanged unless a two-finger move actually adjusts
            // it.
            zoomLevel = zoom;

            int action = event.getActionMasked();
            if(event.getPointerCount() > 1){    // Checking for two fingers
                // Now display the RelativeLayout
                relativeLayout.setVisibility(View.VISIBLE);

                if(action == MotionEvent.ACTION_POINTER_DOWN){
                    // Sets the starting distance so the first move is compared against this
                    // gesture rather than the previous one.
                    lastPinchDistance = pinchDistance(event);

                } else if (action == MotionEvent.ACTION_MOVE && cameraParams.isZoomSupported()){
                    NDI_Home.camera.cancelAutoFocus();
                    zoomLevel = applyPinchZoom(event, cameraParams);
                }
                pinching = true;
            }
        }

        handler.postDelayed(hideTask, 3000);
        return zoomLevel;
    }

    // Method to cancel the hide task using the object you have instantiated
    public void cancelHideTask(){
        handler.removeCallbacks(hideTask);
    }
}
