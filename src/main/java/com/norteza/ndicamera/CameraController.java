/*
 * Applies user camera settings to the shared NDI_Home.camera: zoom, switching between two fixed
 * camera ids, torch on or off, and a five-step exposure scale. Each setter reads fresh Parameters
 * from the camera, changes one value and writes them back, so the cameraParameter field only holds
 * scratch data between calls. The controller keeps its own frontCamera flag: switchCamera flips
 * and returns it, and toggleFlash reads it, while NDI_Home stores copies of the returned values.
 * refreshPreview reattaches the static PreviewSurface.holder, which is set only once a
 * PreviewSurface has been constructed.
 */
package com.norteza.ndicamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class CameraController {

    /**
     * Starts false because NDI_Home opens the camera with the no-argument Camera.open(), which
     * opens a back-facing camera.
     */
    private Boolean frontCamera = false;
    private Context context;
    private Camera.Parameters cameraParameter;
    private int cameraNumbers, frontCameraId, backCameraId;
    private Camera.CameraInfo cameraInfo;
    public CameraController(Context context){

        this.context = context;

        // Read once; switchCamera does nothing when this is 1 or 0.
        cameraNumbers = Camera.getNumberOfCameras();

        // The ids are fixed as 0 for back and 1 for front, not looked up through CameraInfo.
        backCameraId = 0;

        frontCameraId = 1;

        cameraInfo =  new Camera.CameraInfo() ;
    }

    public void  setZoom(int zoom){

        // The shared camera is null after a release or a failed open, and every setter here then
        // does nothing.
        if( NDI_Home.camera != null) {
            cameraParameter = NDI_Home.camera.getParameters();
            if (cameraParameter != null) {
                cameraParameter.setZoom(zoom);
                NDI_Home.camera.setParameters(cameraParameter);
                refreshPreview();
            }
        }
    }

    //cam switch
    public boolean switchCamera(){

        // The old camera is stopped, detached from its preview callback and released before the
        // other id is opened. With no open camera, or fewer than two cameras, nothing changes and
        // the current flag is returned.
        if( NDI_Home.camera != null && cameraNumbers > 1  ){
            NDI_Home.camera.stopPreview();
            NDI_Home.camera.setPreviewCallback(null);
            NDI_Home.camera.release();
            NDI_Home.camera = null;
            if(frontCamera){
                // switch to back camera
                NDI_Home.camera = Camera.open(backCameraId);

                frontCamera = false;
            }else{

                NDI_Home.camera = Camera.open(frontCameraId);
                frontCamera = true;
            }
            // Only the display is reattached here; NDI_Home calls videoStreamer.restartPreview()
            // after this returns.
            refreshPreview();
        }
        return frontCamera;
    }

    //flash
    public boolean toggleFlash(Boolean flashOn){
        //check   NDI_Home.camera instance is null
        if( NDI_Home.camera != null) {
            //get camera parameters
            cameraParameter = NDI_Home.camera.getParameters();
            if (cameraParameter != null) {
                //check supported flash mode
                List<String> supportedFlashModes = cameraParameter.getSupportedFlashModes();
                //check front camera
                if (frontCamera){
                    // The front camera is always reported with flash off, and its parameters are
                    // not touched.
                    flashOn = false;
                }else{
                    //not null supported & not empty supported
                    if (supportedFlashModes != null && !supportedFlashModes.isEmpty() &&
                            (supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals
                                    (Camera.Parameters.FLASH_MODE_OFF))) {
                        //stop preview before changing the flash mode
                        try {
                            // Failures while stopping the preview are ignored so the mode change
                            // still goes ahead.
                            NDI_Home.camera.stopPreview();
                        } catch (Exception e) {
                        }
                        // flashOn is the caller's current state, so false here switches the torch
                        // on and the return value becomes true.
                        if (!flashOn) {

                            cameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            flashOn = true;
                        } else {
                            cameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            flashOn = false;
                        }
                        //setParameters in camera
                        NDI_Home.camera.setParameters(cameraParameter);

                        //camera refresh preview
                        refreshPreview();

                    }else{

                        // A back camera with no usable flash mode is reported as off.
                        flashOn = false;
                    }
                }
            }
        }
        // If the camera or its parameters are null, the caller's value comes back unchanged.
        return flashOn;
    }

    /**
     * This method does not check NDI_Home.camera for null; every caller in this class checks it
     * first. An IOException is only printed.
     */
    public void refreshPreview(){
        try {
            NDI_Home.camera.setPreviewDisplay(PreviewSurface.holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setExposure(int progressValue){
        if( NDI_Home.camera != null) {
            cameraParameter = NDI_Home.camera.getParameters();
            if(cameraParameter != null){
                // Exposure compensation is an index range with min at or below 0 and max at or
                // above 0.
                int min = cameraParameter.getMinExposureCompensation();
                int max = cameraParameter.getMaxExposureCompensation();

                int expo_final = 0;
                // The slider positions 0 to 4 map to min, a quarter of min, 0, a quarter of max,
                // and max. With min -12 and max 12 they give -12, -3, 0, 3, 12; any other value
                // gives 0.
                switch(progressValue){

                    case 0:
                        expo_final = min;
                        break;
                    case 1:
                        expo_final = min*25/100;
                        break;
                    case 2:
                        expo_final = 0;
                        break;
                    case 3:
                        expo_final = max*25/100;
                        break;
                    case 4:
                        expo_final = max;
                        break;
                    default:
                        expo_final = 0;

                }
                Log.d("exposition"," expo_final " + expo_final);
                cameraParameter.setExposureCompensation(expo_final);
                // Unlike setZoom, the preview display is not reattached after this change.
                NDI_Home.camera.setParameters(cameraParameter);
            }
        }
    }


}
