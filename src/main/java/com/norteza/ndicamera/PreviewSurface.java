/*
 * A SurfaceView that shows the shared NDI_Home.camera preview and follows its surface lifecycle.
 * When the surface is created, it attaches and starts the preview, or opens a camera if none is
 * held. When the surface changes, it restarts the preview, and when it is destroyed, it releases
 * the camera and clears the shared field.
 */
package com.norteza.ndicamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Static and overwritten by every new instance; CameraController.refreshPreview reads it.
     */
    static SurfaceHolder holder;

    private Context context;
    private Camera.Parameters parameters;

    public PreviewSurface(Context context) {

        super(context);
        holder = getHolder();

        holder.addCallback(PreviewSurface.this);

        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFormat(ImageFormat.NV21);

        this.context = context;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


        // this.holder is the static field, not the parameter.
        if (this.holder.getSurface() == null) {
            return;
        }
        //stop preview before making changes
        try {
            NDI_Home.camera.stopPreview();
        } catch (Exception e) {

        }
        try {
            NDI_Home.camera.setPreviewDisplay(this.holder);
            NDI_Home.camera.startPreview();
        } catch (Exception e) {

        }

    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if(NDI_Home.camera!=null){
            parameters = NDI_Home.camera.getParameters();
            try {
                NDI_Home.camera.setPreviewDisplay(holder);
                NDI_Home.camera.setParameters(parameters);
                NDI_Home.camera.startPreview();
            } catch (IOException e) {

            }
        }else{
            // Opening here does not start a preview; surfaceChanged, which follows creation,
            // attaches and starts it.
            NDI_Home.camera = NDI_Home.openCamera();

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The shared field is nulled after release, so CameraController and NDI_Home skip the
        // camera until it is reopened.
        if (NDI_Home.camera != null) {
            NDI_Home.camera.stopPreview();
            NDI_Home.camera.setPreviewCallback(null);
            NDI_Home.camera.release();
            NDI_Home.camera = null;
        }
    }
}
