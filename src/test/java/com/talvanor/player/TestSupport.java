package com.talvanor.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the main looper kept running as Android does, and the stand-in RTSP camera. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper in step with real time until the condition holds; false on time-out. */
    public static boolean runMainLooperUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The stand-in camera of stubs/standin, started on a port the system picks. */
    public static final class Camera implements AutoCloseable {
        public final Process process;
        public final String url;

        public Camera() throws Exception {
            process = new ProcessBuilder("/usr/bin/python3", new File("stubs/standin/rtsp_camera.py").getAbsolutePath(), "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            assertTrue("camera did not start: " + url, url != null && url.startsWith("rtsp://127.0.0.1:"));
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            process.waitFor();
        }
    }
}
