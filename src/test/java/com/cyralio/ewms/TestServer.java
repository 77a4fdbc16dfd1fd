package com.cyralio.ewms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyralio.ewms.util.Constants;

import ewms.EwmsServer;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in where Constants.URL points, and waits for the app's tasks. */
public final class TestServer {

    public static EwmsServer start(String... idNames) throws IOException {
        Map<String, String> centres = new LinkedHashMap<>();
        for (String idName : idNames) {
            centres.put(idName.split("=")[0], idName.split("=")[1]);
        }
        return new EwmsServer(URI.create(Constants.URL).getPort(), centres).start();
    }

    /** Runs the main looper until done holds, while AsyncTasks work on their own thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
