/*
 * Sets up the shared camera held by NDI_Home for NV21 preview frames and forwards each frame to
 * NDIstreaming. configure reads the supported sizes and picks the one whose pixel count is closest
 * to 640x360 or 1280x720. It then restarts the preview and reports the size and fps range to the
 * streamer. restartPreview stops the preview, reapplies size and format, queues four frame buffers
 * sized for that resolution and installs previewCallback. startStreaming and stopStreaming toggle
 * the native video flag, and startStreaming also restarts the preview.
 */
package com.norteza.ndicamera.StreamingNDI;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;

import com.norteza.ndicamera.NDI_Home;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CameraSender {
    private Context context;
    private NDIstreaming streamer;
    private ReentrantLock lock;

    int targetPixels;

    private List<int[]> fpsRanges;
    private List<Camera.Size> previewSizes;
    private Camera.Size previewSize;
    private Camera.Parameters params;

    private final int lowWidth = 640, lowHeight = 360;
    private final int highWidth = 1280, highHeight = 720;
    private final double frameRate = 30;

    private boolean streaming = false;
    private int retryDelayMs = 1000;
    private int restartDelayMs = 30000;
    private long lastFrameTime = 0;

    public CameraSender(){

    }
    public CameraSender(Context context,NDIstreaming streaming){
        this.context = context;
        streamer = streaming;
        lock = new ReentrantLock();
        // Gives previewSize a non-null object before configure replaces it.
        previewSize =  NDI_Home.camera.new Size(0,0);
        configure(false);
    }


    /**
     * Runs once for each filled preview buffer, holding the lock while it sends. With
     * setPreviewCallbackWithBuffer the camera fills only buffers it has been given, so
     * addCallbackBuffer returns this array to the pool. A buffer that is not returned is lost to
     * the pool.
     */
    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(final byte[] data , final Camera camera) {
            lock.lock();
            streamer.sendVideo(data);
            camera.addCallbackBuffer(data);

            lock.unlock();
        }

    };

    // Picks the supported preview size whose pixel count is closest to the target resolution.
    private void chooseSize(double fps,boolean highQuality) {
        if(highQuality)
            targetPixels=highWidth*highHeight;
        else
            targetPixels=lowWidth*lowHeight;
        int k = 0;
        // The first size is the starting best, and a later size replaces it only if it is strictly
        // closer, so ties go to the earlier entry. With target 640*360 = 230400, 640x480 (307200)
        // differs by 76800 and 720x480 (345600) by 115200, so 640x480 wins.
        int mindiff = Math.abs(previewSizes.get(0).width *previewSizes.get(0).height - targetPixels);
        for(int i = 1;i < previewSizes.size();i++) {
            int curdiff = Math.abs(previewSizes.get(i).width *previewSizes.get(i).height - targetPixels );
            if(curdiff < mindiff) {
                mindiff = curdiff;
                k = i;
            }
        }
        // setupBuffers reads these two fields when it applies the preview size and sizes the
        // buffers.
        previewSize.width =previewSizes.get(k).width;
        previewSize.height = previewSizes.get(k).height;
    }

    public void startStreaming(){
        if (NDI_Home.camera != null) {
            streaming=true;
            NDIstreaming.isVideoEnabled(streaming);
            restartPreview();
        }
    }

    public void configure(boolean highQuality){
        if (NDI_Home.camera != null) {
            params = NDI_Home.camera.getParameters();

            fpsRanges = params.getSupportedPreviewFpsRange();
            previewSizes = params.getSupportedPreviewSizes() ;
            int[] rate = new int[2];
            // Fills rate with the current preview fps range. The Camera API scales these values by
            // 1000, and rate[1] (max) and rate[0] (min) are later passed as previewFPS and lowFPS.
            params.getPreviewFpsRange(rate);

            previewSize=previewSizes.get(previewSizes.size()/4);

           chooseSize(frameRate,highQuality);

            // This has to run after chooseSize so the preview and its buffers use the newly chosen
            // resolution.
            restartPreview();

            streamer.setVideoParams(previewSize.height,previewSize.width,rate[1],rate[0]);

        }
    }
    public void restartPreview(){
        if (NDI_Home.camera != null) {
            NDI_Home.camera.stopPreview();
            // Four buffers let the camera fill some frames while others are still being sent.
            setupBuffers(4, frameRate, previewCallback);
            NDI_Home.camera.startPreview();
        }
    }
    public void setupBuffers(int n,double fps,Camera.PreviewCallback preview_cb){
        if (NDI_Home.camera != null) {
            params = NDI_Home.camera.getParameters();

            params.setPreviewSize(previewSize.width, previewSize.height);

            params.setPreviewFormat(ImageFormat.NV21);

            NDI_Home.camera.setParameters(params);
            PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(ImageFormat.NV21, info);
            // NV21 uses 12 bits per pixel, so 1280x720 gives 1280*720*12/8 = 1382400 bytes per
            // buffer.
            int bufSize =previewSize.width *previewSize.height*info.bitsPerPixel/8;
            // A null callback clears the buffers queued by the previous restart.
            NDI_Home.camera.setPreviewCallbackWithBuffer(null);
            for(int i = 0 ; i < n ; i++) {
                byte[] buffer = new byte[bufSize];
                NDI_Home.camera.addCallbackBuffer(buffer);
            }
            NDI_Home.camera.setPreviewCallbackWithBuffer(preview_cb);
        }
    }
    public void stopStreaming(){
        // Only the native flag changes here; the preview and callback keep running.
        streaming=false;
        NDIstreaming.isVideoEnabled(streaming);

    }
}
