/*
 * Test helper shared by the activity and HTTP tests. start builds a server on the port taken from
 * Constants.URL, knowing the given ID=NAME centres, and starts it. holdTasks sends every AsyncTask
 * the app starts to one PausedExecutorService. runTasks then drains that executor and idles the
 * main looper, so background work and its results happen at a point the test chooses.
 */
package com.cyralio.ewms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyralio.ewms.util.Constants;

import ewms.EwmsServer;

import java.io.IOException;
import java.net.URI;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the server stand-in where Constants.URL points, and runs the app's AsyncTasks. */
public final class TestServer {

    /**
     * The executor is static, so every test that calls holdTasks feeds the same queue.
     */
    private static final PausedExecutorService TASKS = new PausedExecutorService();

    public static EwmsServer start(String... idNames) throws IOException {
        // Only the port is taken from Constants.URL; the server always binds 127.0.0.1.
        return new EwmsServer(URI.create(Constants.URL).getPort(), EwmsServer.centres(idNames)).start();
    }

    /** Holds the AsyncTasks the app starts from now on until runTasks. */
    public static void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
    }

    /** Runs the held AsyncTasks on their thread, then what they hand to the main thread. */
    public static void runTasks() {
        TASKS.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
