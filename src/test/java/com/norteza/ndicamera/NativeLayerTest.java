/*
 * Tests the native sender through NDIstreaming's native methods, with Receiver objects connecting
 * over a local socket as NDI receivers. Before each test the NDI_Home activity is built and then
 * ndiInit starts a sender named "Native Test". Each test connects receivers, sends frames or tally
 * lines, and checks what arrives. Frames are delivered on the receiver's own thread, so checks
 * poll with Receiver.waitFor instead of asserting at once.
 */
package com.norteza.ndicamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norteza.ndicamera.StreamingNDI.NDIstreaming;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules of the native layer NDIsendAV, driven through NDIstreaming's native methods. */
public class NativeLayerTest extends AppTestBase {
    NDI_Home loadsLibrary;
    final NDIstreaming streaming = new NDIstreaming();

    @Before
    public void startSender() {
        // The activity is kept in a field so the stop test can call NDI_stopService on it.
        loadsLibrary = Robolectric.buildActivity(NDI_Home.class).get();
        assertTrue(streaming.ndiInit("Native Test"));
    }

    @Test
    public void videoGoesOutOnlyWhileEnabledAndWholeWithChromaSwappedToNV12() throws Exception {
        Receiver receiver = receiver();
        // The header below lists 4 then 2 and a rate of 30000/1000. A 4×2 NV12 frame is 8 luma
        // bytes plus 4 chroma bytes, giving the length 12.
        streaming.initVideoParam(2, 4, 30000, 15000);
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 'V', 'U', 'v', 'u'};
        NDIstreaming.isVideoEnabled(false);
        streaming.streamerVideo(nv21);
        NDIstreaming.isVideoEnabled(true);
        // Only the third frame should arrive: the first is sent while video is disabled, and this
        // one is 11 bytes, one short of 12.
        streaming.streamerVideo(new byte[11]);
        streaming.streamerVideo(nv21);

        assertTrue(Receiver.waitFor(() -> receiver.count("video") == 1));
        // This pause gives any extra frame time to arrive before the count is checked again.
        Thread.sleep(100);
        assertEquals(1, receiver.count("video"));
        assertEquals("video 4 2 NV12 30000/1000 12", receiver.headers.get(0));
        // The luma bytes pass through unchanged, and each chroma pair V,U is written as U,V.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 'U', 'V', 'u', 'v'}, receiver.lastVideo);
    }

    @Test
    public void audioSamplesAreBytesOverFour() throws Exception {
        Receiver receiver = receiver();
        // 800 bytes become 200 samples in the header, with rate 16000 and 2 channels.
        streaming.initAudioParam(8000, 16000);
        streaming.streamerAudio(new byte[800]);
        assertTrue(Receiver.waitFor(() -> receiver.headers.contains("audio 16000 2 200 800")));
    }

    @Test
    public void connectionsAndTallyFollowReceiversUntilServiceStops() throws Exception {
        Receiver first = receiver();
        Receiver second = receiver();
        assertEquals(2, streaming.getConnection());
        // The values traced here are 1 with no tally lines, 2 once the first receiver reports
        // preview, 3 once the second reports program, and 2 again after the second disconnects.
        assertEquals(1, NDIstreaming.tallyState());
        first.tally(0, 1);
        assertTrue(Receiver.waitFor(() -> NDIstreaming.tallyState() == 2));
        second.tally(1, 0);
        assertTrue(Receiver.waitFor(() -> NDIstreaming.tallyState() == 3));
        second.close();
        assertTrue(Receiver.waitFor(() -> streaming.getConnection() == 1 && NDIstreaming.tallyState() == 2));

        // Stopping resets both counters at once, so no waitFor is needed, and the sender closes
        // the remaining receiver's socket.
        loadsLibrary.NDI_stopService();
        assertEquals(0, NDIstreaming.tallyState());
        assertEquals(0, streaming.getConnection());
        assertTrue(Receiver.waitFor(() -> first.closedBySender));

        // A null name is still accepted, and the source line it produces is not the bare "source
        // ".
        assertTrue(streaming.ndiInit(null));
        assertFalse(receiver().source.equals("source "));
    }
}
