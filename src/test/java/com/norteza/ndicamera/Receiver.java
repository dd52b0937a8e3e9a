package com.norteza.ndicamera;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An NDI receiver on this machine, reading the stand-in's wire format on a thread of its own. */
class Receiver implements AutoCloseable {
    final Socket socket;
    final String source;
    final List<String> headers = new CopyOnWriteArrayList<>();
    volatile byte[] lastVideo;
    volatile boolean closedBySender;

    Receiver() throws IOException {
        String port = System.getenv("NDI_PORT");
        socket = new Socket("127.0.0.1", port == null || port.isEmpty() ? 5960 : Integer.parseInt(port));
        // The 5 s timeout covers only the source line, so a silent sender makes the constructor
        // fail instead of hang. It is cleared afterwards so the reader can wait indefinitely
        // between frames.
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        source = readLine(in);
        socket.setSoTimeout(0);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = readLine(in)) != null; ) {
                    String[] words = line.split(" ");
                    // For example, "video 4 2 NV12 30000/1000 12" leads to exactly 12 payload
                    // bytes being read.
                    byte[] data = new byte[Integer.parseInt(words[words.length - 1])];
                    in.readFully(data);
                    if (line.startsWith("video"))
                        lastVideo = data;
                    headers.add(line);
                }
                closedBySender = true;
            } catch (IOException e) {
                // When the test closed the socket itself, the error does not count as a close by
                // the sender.
                closedBySender = !socket.isClosed();
            }
        });
        // A daemon thread does not keep the JVM alive while it is blocked on the socket.
        reader.setDaemon(true);
        reader.start();
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Bytes are read one at a time, with nothing read ahead, so the payload stays intact for
        // readFully. The newline is dropped, and end of stream returns null even after a partial
        // line.
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0)
                return null;
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    long count(String kind) {
        // The trailing space keeps a kind from matching a longer word that starts with it.
        return headers.stream().filter(h -> h.startsWith(kind + " ")).count();
    }

    void tally(int onProgram, int onPreview) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("tally " + onProgram + " " + onPreview + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits up to 5 s, in real time, for the condition. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and returns false once more than 5000 ms have passed without the
        // condition holding.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
