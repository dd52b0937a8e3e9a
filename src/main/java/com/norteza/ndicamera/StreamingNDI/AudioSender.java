/*
 * Captures stereo 16-bit PCM from the microphone at 16000 Hz and hands full buffers to an
 * NDIstreaming instance for sending. The constructor creates the AudioRecord, then tells the
 * streamer the minimum buffer size and sample rate, so the native side knows the chunk size before
 * any audio arrives. start launches a background thread that reads while the volatile recording
 * flag is set. stop clears the flag and stops the recorder, and the loop ends at its next check.
 * start uses audioRecord without a null check, so it needs a recorder that was created
 * successfully.
 */
package com.norteza.ndicamera.StreamingNDI;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

public class AudioSender {
    private final int sampleRate = 16000;
    private AudioRecord audioRecord = null;
    private int minBufferSize;
    private Context context;
    private NDIstreaming streamer;
    private Thread recordThread;
    private int bufferSize;
    public volatile boolean recording = false;

    public AudioSender(Context context,NDIstreaming streaming){

        this.context = context;
        streamer = streaming;
        initRecorder();
        streamer.setAudioParams(minBufferSize,sampleRate);
    }

    private void initRecorder(){
        // getMinBufferSize returns the smallest buffer, in bytes, for this rate, channel layout
        // and encoding. The recorder and the read buffer use this value rather than bufferSize.
        minBufferSize = AudioRecord.getMinBufferSize(  sampleRate,
                                                        AudioFormat.CHANNEL_IN_STEREO,
                                                        AudioFormat.ENCODING_PCM_16BIT);

        bufferSize = 32000;

        if(bufferSize<minBufferSize)
            bufferSize = minBufferSize;

        if(audioRecord==null) {
            try {

                audioRecord = new AudioRecord(  MediaRecorder.AudioSource.MIC,
                                                sampleRate,
                                                AudioFormat.CHANNEL_IN_STEREO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                minBufferSize);

            } catch (IllegalArgumentException e) {
                // A null recorder makes stop skip the recorder.
                audioRecord = null;
                Log.e("AudioSender","Error in Audio Initialisation");
            }
        }
    }

    public void start(){
        audioRecord.startRecording();
        recording = true;

        // The buffer has the same length as the size sent to the streamer in the constructor, and
        // only full reads are sent, so every chunk has that length. The same array is reused for
        // every read.
        final byte[] buffer = new byte[minBufferSize];

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Urgent-audio priority helps the loop keep pace with the recorder's capture.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (recording) {
                        try {
                            // A short read or an error code leaves stale bytes in the buffer.
                            if (audioRecord.read(buffer, 0, buffer.length) == buffer.length)
                                streamer.sendAudio(buffer);
                        } catch(Throwable x) {
                            Log.e("Error", "Read write failed");
                            x.printStackTrace();
                        }
                }
            }
        });
        recordThread.start();
    }

    public void stop(){
        if(audioRecord!=null) {
            // The flag is cleared before the recorder stops so the read loop can exit.
            recording = false;
            audioRecord.stop();
        }
    }
}
