/*
 * Java wrapper over native NDI functions that initialise a sender, set audio and video parameters,
 * and push frames. startStream initialises the sender with the device name. The name defaults to
 * "NDI Camera" and is replaced by the Bluetooth adapter's name when that can be read. sendVideo
 * and sendAudio pass data to native code only when getConnection reports at least one connection,
 * so frames made with no receiver are dropped.
 */
package com.norteza.ndicamera.StreamingNDI;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class NDIstreaming {
    private Context context;
    String deviceName="NDI Camera";


    public NDIstreaming(Context context){
        this.context=context;

        // Any exception while reading the adapter name, such as having no Bluetooth adapter, keeps
        // the default name.
        try {
            deviceName = readBluetoothName();
        }catch(Exception e){

        }
    }
    public NDIstreaming(){

    }

    public native boolean ndiInit(String deviceName);
    public native void initAudioParam(int minBufferSize,int sampleRate);
    public native void initVideoParam(int heightPreview,int widthPreview,int previewFPS,int lowFPS);
    public native void streamerVideo(byte[] YUV);
    public native void streamerAudio(byte[] data);
    public native static int  tallyState();
    public native int getConnection();
    public native static void isVideoEnabled(boolean param);

    public void startStream(){
        ndiInit(deviceName);
    }

    public void sendVideo(byte[] YUV){
        // A null frame is skipped as well as one sent while nothing is connected.
        if(YUV!=null && getConnection() >= 1) {
            streamerVideo(YUV);

        }
    }

    public void sendAudio(byte[] audio){
        if(getConnection()>=1) {
            streamerAudio(audio);
        }
    }

    public void setAudioParams(int minBufferSize, int sampleRate){
        initAudioParam(minBufferSize, sampleRate);
    }

    public void setVideoParams(int heightPreview,int widthPreview,int previewFPS,int lowFPS){
        initVideoParam(heightPreview, widthPreview, previewFPS,lowFPS);
    }

    private String readBluetoothName(){
        return BluetoothAdapter.getDefaultAdapter().getName();
    }
}
