/*
 * Sits in the analytics client's own package so that tests can reach its package-private store and
 * its log thread.
 */
package com.amplitude.api;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The events that the analytics client has stored, read from its own store on its own thread, so
 * that every event tracked before the call is there.
 */
public final class StoredEvents {

    /** Gives the client a key, as the app's host would, and keeps its events here, offline. */
    public static void initialize(Context context) {
        Amplitude.getInstance().initialize(context, "test-key").setOffline(true);
    }

    public static List<JSONObject> read() throws Exception {
        final AmplitudeClient client = Amplitude.getInstance();
        // The read is queued on the log thread behind earlier tracking work. get waits at most
        // five seconds and throws TimeoutException after that.
        FutureTask<List<JSONObject>> events = new FutureTask<>(() -> client.dbHelper.getEvents(-1, -1));
        client.runOnLogThread(events);
        return events.get(5, TimeUnit.SECONDS);
    }
}
