package org.cocos2dx.host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device's microphone and speaker under Robolectric. A recording is an AMR-NB
 * file (12.2 kbit/s: a 6-byte header, then a 32-byte frame for every 20 ms recorded), and a file
 * plays for the length that its frames give.
 */
public class AudioDevice {
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);

    public static void writeVoice(File file, long millis) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AMR_HEADER);
            byte[] frame = new byte[32];
            frame[0] = 0x3C;
            for (long t = 20; t <= millis; t += 20) {
                out.write(frame);
            }
        }
    }

    static int lengthMillis(File file) {
        return (int) ((file.length() - AMR_HEADER.length) / 32 * 20);
    }

    /**
     * The microphone: it refuses to start without the RECORD_AUDIO permission; stop writes what
     * was heard since start to the output file.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long startedAt;

        @Implementation
        @Override
        protected void start() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("start failed: no RECORD_AUDIO permission");
            }
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                writeVoice(new File(getOutputPath()), SystemClock.uptimeMillis() - startedAt);
            } catch (IOException e) {
                throw new RuntimeException("stop failed", e);
            }
        }
    }

    /** The speaker: a voice file that exists plays for its length, then completes. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            File file = new File(path);
            if (file.isFile()) {
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo(lengthMillis(file), 0));
            }
            super.setDataSource(path);
        }
    }
}
