/*
 * Main camera screen: it shows the live preview, sends camera video and microphone audio over NDI
 * through CameraSender and AudioSender, and hosts a settings panel for zoom, exposure, flash,
 * grid, lens, mic and bandwidth. onCreate starts the NDI stream, binds views, hides the panel and
 * checks permissions. Only when camera and audio are both granted does initListeners run; it first
 * calls initComponents to open the camera on a dedicated HandlerThread and build the preview,
 * controllers and overlays. The opened Camera lives in the static camera field, which
 * CameraController and PreviewSurface also read, release and reassign. Pausing stops streaming and
 * finishes the activity, and onDestroy releases the camera, the thread and the native service.
 */
package com.norteza.ndicamera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norteza.ndicamera.StreamingNDI.AudioSender;
import com.norteza.ndicamera.StreamingNDI.CameraSender;
import com.norteza.ndicamera.StreamingNDI.NDIstreaming;
import com.norteza.ndicamera.UI.FocusBoxView;
import com.norteza.ndicamera.UI.FocusGestureListener;
import com.norteza.ndicamera.UI.GridView;
import com.norteza.ndicamera.UI.PinchZoomController;
import com.norteza.ndicamera.UI.SignalStrengthListener;
import com.norteza.ndicamera.UI.TallyOverlay;
import com.norteza.ndicamera.UI.VerticalSeekBar;

public class NDI_Home extends AppCompatActivity {

 /**
  * Shared by CameraController and PreviewSurface. Whoever releases the camera sets this to null,
  * so every user checks for null first.
  */
 public static Camera camera = null;

    /**
     * Implemented in the native library loaded by the static block below; onDestroy calls it.
     */
    public native void NDI_stopService();

    /**
     * onRequestPermissionsResult checks for this code before reading the grant results.
     */
    private final int permissionRequestCode = 200;

    private NDIstreaming ndiStreaming;

    /**
     * Mirrors the value returned by CameraController.toggleFlash, not a state tracked here.
     */
    private boolean flashOn = false;
    /**
     * Starts false, so the togglePanel call in onCreate hides the panel at launch.
     */
    private boolean panelHidden = false;

   private String [] permissions;
    private PreviewSurface previewView;
    public FocusBoxView focusView;

    private ToggleButton bandwidthButton;
    private ImageButton settingsButton,flashButton,micButton,camSwitchButton,sendButton,gridButton;
    private RelativeLayout zoomLayout, exposureLayout,gradientLayout;
    private LinearLayout settingsHolder;
    private FrameLayout gridHolder;

    private  FrameLayout cameraHolder,focusBox;
    private SeekBar exposureBar;
    private VerticalSeekBar zoomBar = null;

    public String sourceName = "NDI Camera";


    /**
     * True between the send button's start and stop branches. stopStreaming does not clear it, so
     * onResume can still see it and reset the button.
     */
    private boolean sending = false;

    /**
     * Decides whether the send button starts audio, and whether mic toggles act at once while
     * sending.
     */
    private boolean audioEnabled = true;
    /**
     * Copy of the flag returned by switchCamera; the zoom listeners and finger zoom skip their
     * work while it is true.
     */
    private boolean frontCamera = false;
    /**
     * Flipped by the settings button and cleared when the panel is hidden by sending or by an
     * outside tap. The settingsHolder touch listener uses it to choose between focus and zoom
     * gestures and closing the panel.
     */
    private boolean settingsOpen = false;

    /**
     * Created in onCreate before initListeners can run, because initComponents starts
     * signalIconsRunnable, which posts through it.
     */
    private Handler handler;


    private Camera.Parameters cameraParameters;

    TouchDelegate touchDelegate;

    private GestureDetector gestureDetector;
    private CameraController cameraController;
    private CameraSender videoStreamer;
    private SignalStrengthListener signalStatus;
    private TallyOverlay tallyOverlay;
    private NsdManager nsdManager;
    private AudioSender audioStreamer;
    private PinchZoomController zoomController;
    private Runnable hideZoomRunnable;


    /**
     * Set only when both camera and audio are granted. onPause and onDestroy skip their camera
     * work without it.
     */
    private boolean permissionsGranted = false;

    // refreshes the signal icons every 5 seconds
    private Runnable signalIconsRunnable = new Runnable() {
        // Called directly once in initComponents, then reposts itself. onDestroy removes it from
        // the handler.
        public void run() {

            signalStatus.updateWifiIcon();

            handler.postDelayed(signalIconsRunnable, 5000);
        }
    };

    /**
     * Created lazily by ensureCameraThread and quit in onDestroy.
     */
    private CameraThread cameraThread = null;


    /**
     * Returns null instead of throwing when Camera.open fails, for example while another app holds
     * the camera.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch(Exception e) {

        }
        return c;
    }

    // opens the camera on its own looper and blocks until that is done
    private class CameraThread extends HandlerThread {

        /**
         * Bound to this thread's looper, so posted runnables run on the camera thread. That is why
         * start() must run before getLooper().
         */
        Handler handler = null;

        CameraThread() {
            super("CameraHandlerThread");
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Synchronized because notify() needs this object's monitor.
         */
        synchronized void wakeUp() {
            notify();
        }

        /**
         * The caller must already hold this thread's monitor, as ensureCameraThread does. Because
         * of that, the posted wakeUp cannot run its notify until wait() has released the lock, so
         * the wake-up cannot be missed. Opening the camera on this looper thread also means the
         * Camera delivers its callbacks here rather than on the UI thread.
         */
        void openCameraAndWait() {
            handler.post(new Runnable() {
                public void run() {
                    openCameraSafely();
                    wakeUp();
                }
            });

            try {
                // Blocks the UI thread until the open attempt has finished. If interrupted, it
                // only logs, and the caller sees whatever camera now holds.
                wait();
            }
            catch(InterruptedException e) {
                Log.w("NDI open cam", "wait was interrupted");
            }
        }
    };


    static {

        try {
            // Runs once, when the class is loaded, before any NDI_stopService call.
            System.loadLibrary("NDIsendAV");
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Must run before togglePanel, because hidePanel and showPanel use these fields. The grid
     * overlay is added once and starts hidden; gridButton only switches its visibility.
     */
    private void bindViews(){
        settingsButton = findViewById(R.id.setting_btn);
        flashButton = findViewById(R.id._flash);
        micButton = findViewById(R.id._mic);
        camSwitchButton = findViewById(R.id.cam_switch);
        sendButton = findViewById(R.id.send_btn);
        gridButton = findViewById(R.id._gridbox);

        bandwidthButton = findViewById(R.id.bandwidth_btn);

        zoomBar = findViewById(R.id.zoomBar);
        exposureBar = findViewById(R.id.exposureBar);

        gridHolder = findViewById(R.id.grid_holder);

        focusBox = findViewById(R.id.focusbox);
        cameraHolder = findViewById(R.id.camera_holder);
        settingsHolder = findViewById(R.id.setting_hold);
        zoomLayout = findViewById(R.id.zoom_layout);
        exposureLayout = findViewById(R.id.exposure_layout);
        gradientLayout = findViewById(R.id.gradient_lay);

        gridHolder.addView(new GridView(getApplicationContext()));
        gridHolder.setVisibility(View.GONE);
    }

    /**
     * The camera is opened first because the parameters, zoom range and preview below all depend
     * on it. On an early return the controllers stay null, and initListeners checks camera again
     * before attaching listeners.
     */
    private void initComponents(){

        //init camera thread

        ensureCameraThread();

        // Setup stops here when the camera could not be opened, e.g. while another app holds it.
        if(camera == null)
            return;

        //init camera parameters

        if(camera.getParameters()!= null){
            cameraParameters = camera.getParameters();
        }else{
            ensureCameraThread();
        }


        //init cameracontroller

        cameraController = new CameraController(NDI_Home.this);

        //init zoomCtrl

        zoomController = new PinchZoomController(this, zoomLayout);

        //init operator textview
        TextView operatorTextView = findViewById(R.id.operator_name);

        // signal status icons
        signalStatus = new SignalStrengthListener(this,
                findViewById(R.id.wifi),findViewById(R.id.rssi));

        // set operator
        operatorTextView.setText(signalStatus.getOperatorLabel());

        // Updates the icons at once; the runnable then repeats every 5 seconds.
        signalIconsRunnable.run();

        // The zoom bar's range equals the camera's zoom range, so a bar position is passed
        // straight to setZoom as a zoom index.
        int maxZoomSize = cameraParameters.getMaxZoom();

        zoomBar.setMax(maxZoomSize);

        //add Focus box in view
        focusView = new FocusBoxView(NDI_Home.this);

        focusBox.addView(focusView);

        // camera preview surface
        previewView = new PreviewSurface(NDI_Home.this);

        // Adding the surface to the layout leads to its surface callbacks, which attach the camera
        // and start the preview.
        cameraHolder.addView(previewView);

        // Both senders share the NDIstreaming instance that onCreate already started.
        audioStreamer = new AudioSender(NDI_Home.this, ndiStreaming);

        videoStreamer = new CameraSender(NDI_Home.this, ndiStreaming);

        tallyOverlay = new TallyOverlay(this, focusBox);

        // Posted to the main looper. The preview restarts one second after setup.
        startStreamingDelayed();

        // Fed only from the settingsHolder touch listener, and only while the panel is closed and
        // the back camera is active.
        gestureDetector = new GestureDetector(NDI_Home.this, new FocusGestureListener(this, focusView));
    }

    private void startStreamingDelayed() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // preview
                videoStreamer.restartPreview();
            }
        }, 1000);
    }


    //listeners
    private void initListeners( ){
        // Runs from onCreate when permissions were already granted, or from
        // onRequestPermissionsResult once they are.
        initComponents();
        if(camera == null)
            return;

        //grid view on/off
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridHolder.getVisibility() == View.GONE) {
                    gridHolder.setVisibility(View.VISIBLE);
                } else {
                    gridHolder.setVisibility(View.GONE);
                }
            }
        });

        //start/stop streaming
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Video always starts; audio starts only when the mic is enabled. The panel is
                // hidden, so settingsOpen is cleared to match.
                if (!sending) {
                    videoStreamer.startStreaming();

                    if (audioEnabled) {
                        audioStreamer.start();
                    }
                    sendButton.setImageResource(R.drawable.sendcircle_red);
                    cancelZoomHide();
                    hidePanel();
                    sending = true;
                    settingsOpen = false;

                } else {
                    // Audio is stopped even when the mic was disabled during the send.
                    sendButton.setImageResource(R.drawable.sendcircle_white);
                    videoStreamer.stopStreaming();
                    audioStreamer.stop();
                    sending = false;
                }
            }
        });


        //flash ON/OFF
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned state is the real one: the front camera or a camera with no torch
                // gives false, and the icon then reverts. toggleFlash stops the preview on a
                // successful change, so it is restarted in both branches.
                flashOn = cameraController.toggleFlash(flashOn);
                if( flashOn ){
                    flashButton.setImageResource(R.drawable.slash);
                    videoStreamer.restartPreview();
                }else{
                    flashButton.setImageResource(R.drawable.non);
                    videoStreamer.restartPreview();

                }
            }
        });

        //Audio Enable/Disable
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (audioEnabled){
                    micButton.setImageResource(R.drawable.slash);
                    audioEnabled = false;
                    // While sending, the change applies at once; otherwise it only affects the
                    // next start.
                    if (sending) audioStreamer.stop();
                }else{
                    micButton.setImageResource(R.drawable.non);
                    audioEnabled = true;
                    if (sending) audioStreamer.start();

                }
            }
        });

        //switch cam FRONT / BACK
        camSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress(0) fires onProgressChanged, but frontCamera is already true, so
                // setZoom is skipped for the front lens.
                frontCamera = cameraController.switchCamera();

                if( frontCamera ) {
                    zoomBar.setProgress(0);
                }
                videoStreamer.restartPreview();
            }
        });

        settingsHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!settingsOpen) {
                    // disable zoom with finger on the front cam
                    if (!frontCamera) {
                        // Detecting tapped @ focus point
                        gestureDetector.onTouchEvent(event);

                        // Handling  tap zoom IN/OUT
                        if (event.getPointerCount() >= 2) {
                            // Only results within 0 to the bar's max are applied; anything else
                            // keeps the current zoom.
                            int newZoomValue = zoomController.onTouchZoom(zoomBar.getProgress(), event, zoomLayout);
                            if ((newZoomValue <= zoomBar.getMax()) && (newZoomValue >= 0)) {
                                zoomBar.setProgressAndThumb(newZoomValue);
                            }
                        }
                    }
                } else {

                    // panel hide by touch outside of settings
                    if (event.getY() <= gradientLayout.getTop()) {
                        hidePanel();
                        settingsOpen = false;
                    }
                }
                // Consumes every touch so the gesture detector and pinch zoom keep receiving the
                // whole sequence.
                return true;
            }
        });

        //Zoom By Touched inLayout
        zoomLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A camera without zoom gives max 0, and the strip then sets nothing.
                if(zoomBar.getMax() == 0)
                    return true;

                // Maps touch height to a zoom step. With bar height 300 and max 30 the step is 10
                // px; a touch at y=150 in a 400 px layout gives (400-150-50)/10 = 20.
                int pixelsPerStep = (zoomBar.getHeight() / zoomBar.getMax());
                int zoomValue = (int) ((zoomLayout.getHeight() - (event.getY()) - 50) / pixelsPerStep);

                if((zoomValue <= zoomBar.getMax()) && (zoomValue >= 0))
                    zoomBar.setProgressAndThumb(zoomValue);

                return true;
            }
        });


        //Zoom with ZoomBar
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                //Zoom by Front Camera is disable
                if (!frontCamera) {
                    // setZoom re-reads the parameters on each call and reattaches the preview
                    // display.
                    cameraController.setZoom(progress);
                }else{
                    Log.d("zoom","from cam is enabled");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        //Exposure-Bar Seek bar

        exposureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 // setExposure turns positions 0 to 4 into fractions of the camera's compensation
                 // range.
                 cameraController.setExposure(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        exposureLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With bar width 400 and max 4 the step is 100 px; a touch at x=200 in a 450 px
                // layout gives (450-200-50)/100 = 2, so the progress becomes 3-2 = 1.
                int pixelsPerStep = (exposureBar.getWidth() / exposureBar.getMax());
                int exposureValue = (int) ((exposureLayout.getWidth() - (event.getX()) - 50) / pixelsPerStep);

                exposureBar.setProgress(3 - exposureValue);

                return true;
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The panel and settingsOpen are flipped separately, each from its own current
                // value.
                cancelZoomHide();

                togglePanel();

                if (settingsOpen)
                    settingsOpen = false;
                else
                    settingsOpen = true;
            }
        });

        //bandwidth
        bandwidthButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressWarnings("deprecation")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        bandwidthButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bandwidth_high));

                    } else {

                        bandwidthButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bandwidth));

                    }

                // The checked state is passed to the video sender whether it was set by a user or
                // from code.
                videoStreamer.configure(isChecked);
            }
        });

        // Runnables
        hideZoomRunnable = new Runnable() {
            public void run() {
                zoomLayout.setVisibility( View.INVISIBLE );
            }
        };



    }


    /**
     * The grid button's touch area is enlarged by 150 px; hidePanel passes -150.
     */
    private void showPanel(){
            // exposure bar
            exposureLayout.setVisibility(View.VISIBLE);

            // zoombar
            zoomLayout.setVisibility( View.VISIBLE );

            // flashButton
            flashButton.setVisibility(View.VISIBLE);

            // grid
             gridButton.setVisibility(View.VISIBLE);

            // cam switch button
            camSwitchButton.setVisibility(View.VISIBLE);

            // mic button
            micButton.setVisibility(View.VISIBLE);

            bandwidthButton.setVisibility(View.VISIBLE);

            gradientLayout.setVisibility(View.VISIBLE);

            expandTouchArea(settingsHolder, gridButton, 150);

        panelHidden = false;


    }

    /**
     * Invisible views keep their layout space. The gradient is GONE, so it gives up its space.
     */
    private void hidePanel(){

            exposureLayout.setVisibility(View.INVISIBLE);

            zoomLayout.setVisibility(View.INVISIBLE);

            flashButton.setVisibility(View.INVISIBLE);

             gridButton.setVisibility(View.INVISIBLE);

            camSwitchButton.setVisibility(View.INVISIBLE);

            micButton.setVisibility(View.INVISIBLE);

           bandwidthButton.setVisibility(View.INVISIBLE);

            gradientLayout.setVisibility(View.GONE);


            expandTouchArea(settingsHolder, gridButton, -150);

        panelHidden = true;
    }



    /**
     * Posted so it runs after layout, when getHitRect returns real bounds. For example, a hit rect
     * of (100,100,200,200) with margin 150 becomes (-50,-50,350,350); a negative margin shrinks it
     * inward instead. The delegate is set on the button's parent, not on the layout passed in.
     */
    public void expandTouchArea(final LinearLayout layout, final ImageButton imageButton, final int margin) {
        layout.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                imageButton.getHitRect(bounds);

                bounds.top -= margin;
                bounds.bottom += margin;
                bounds.left -= margin;
                bounds.right += margin;

                touchDelegate = new TouchDelegate(bounds, imageButton);

                if (View.class.isInstance(imageButton.getParent())) {
                    ((View) imageButton.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    public void togglePanel(){
        if (!panelHidden)
            hidePanel();
        else
            showPanel();
    }
    /**
     * zoomController failures are ignored so that cancelling the zoom hide never blocks the send or
     * settings actions.
     */
    public void cancelZoomHide(){
        try{
            zoomController.cancelHideTask();
        }catch(Exception e){

        }
    }

    /**
     * If both permissions are granted, the flag is set. If both need a rationale, a snackbar
     * offers to ask again. In every other case on Android M or later, the system is asked
     * directly, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {

        permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO

        };

        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
               Log.d("NDI_HOME", "Permission is granted");
            permissionsGranted = true;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
            Snackbar.make(settingsHolder, "Camera and Voice Record permission is required for NDI Camera",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions();
                }
            }).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    private void requestPermissions() {
        // Asks again only while at least one of the two is still missing.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    @Override
    public void  onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ndi__home);

        //screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //NDI service init
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        ndiStreaming = new NDIstreaming(this);
        ndiStreaming.startStream();

        //auto settings panel hide
        bindViews();
        togglePanel();

        //permission check
        checkPermissions();

        handler = new Handler();

        if (permissionsGranted) {
            //button listeners
            initListeners();
        }else{
            Log.d("Permission","permission is Denied");

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy()
    {
        // Streaming is stopped before the camera is released; the camera thread and native service
        // follow.
        super.onDestroy();

        stopStreaming();

        if( permissionsGranted && camera != null ) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if( cameraThread != null )
            cameraThread.quit();

        NDI_stopService();

        if( tallyOverlay != null )
            tallyOverlay.stopPolling();
        // handler is always set, because onCreate assigns it unconditionally.
        handler.removeCallbacks(signalIconsRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (permissionsGranted) {
            // The default back handling finishes the activity, so leaving the screen ends the
            // session instead of pausing it.
            stopStreaming();
            this.onBackPressed();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // sending is still true after onPause, so this click runs the send button's stop branch,
        // which stops the streams, resets the icon and clears the flag.
        if( sending )
            sendButton.performClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean cameraAllowed = false;
        boolean audioAllowed = false;
        switch (requestCode) {
            case permissionRequestCode:
                // the result arrays are empty when the request was cancelled
                cameraAllowed = grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                audioAllowed = grantResults.length > 1 && (grantResults[1] == PackageManager.PERMISSION_GRANTED);

        }

        if (cameraAllowed && audioAllowed) {
            // The listeners and camera are set up only now, after both permissions are granted.
            initListeners();
            Log.d("NDI_HOME","Permission is accepted");
            permissionsGranted = true;

            // user has allowed this permission
        } else {
            // OK asks again; requestPermissions does nothing if both were granted meanwhile.
            Snackbar.make(settingsHolder, "Camera and Record Audio permission is \n" +
                    "required for NDI Camera \n Can manually set permission in\n" +
                    " Setting > App Setting > NDI Camera > Permissions ",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions();
                }
            }).show();
        }
    }

    /**
     * Runs on the camera thread. On failure it only logs, and camera keeps its previous value.
     */
    private void openCameraSafely() {
        try {
            camera = Camera.open();

        }catch(RuntimeException e) {
            Log.e("NDI HOME", "failed to open camera");
        }
    }

    private void ensureCameraThread() {
        if( cameraThread == null )
            cameraThread = new CameraThread();
        // Holding the thread's monitor here is what lets openCameraAndWait call wait().
        synchronized(cameraThread) {
            cameraThread.openCameraAndWait();
        }
    }

    private void stopStreaming(){
        // sending is deliberately left as it is, so onResume can still reset the send button.
        if( sending ){
            videoStreamer.stopStreaming();
            audioStreamer.stop();
        }
    }

}
