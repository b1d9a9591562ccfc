/*
 * Stand-in for the czt MP3 recorder (the phone's microphone), which no registry serves. There is
 * no microphone here: while recording it writes frames of silent MPEG-1 Layer III audio
 * (128 kbit/s, 44.1 kHz) to the file, and reports a volume above 0.
 */
package com.czt.mp3recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {

    /** Bytes of one 128 kbit/s 44.1 kHz frame, and how long it plays. */
    private static final int FRAME_BYTES = 417;
    private static final long FRAME_MILLIS = 26;

    private final File file;
    private volatile boolean recording;
    private Thread writer;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        final FileOutputStream out = new FileOutputStream(file);
        final byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x00;
        out.write(frame);
        recording = true;
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (recording) {
                        out.write(frame);
                        out.flush();
                        Thread.sleep(FRAME_MILLIS);
                    }
                } catch (IOException | InterruptedException e) {
                    recording = false;
                } finally {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "mp3-recorder");
        writer.start();
    }

    public int getVolume() {
        return recording ? 1 : 0;
    }

    public void stop() {
        recording = false;
        if (writer != null) {
            try {
                writer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
