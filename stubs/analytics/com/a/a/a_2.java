package com.a.a;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the analytics client, a service this project can't have: it logs each event and
 * its properties with android.util.Log (tag "Analytics") instead of sending them.
 */
public final class a_2 {
    private static final a_2 client = new a_2();

    public static a_2 a() {
        return client;
    }

    public void a(String event, JSONObject properties) {
        Log.i("Analytics", event + " " + properties);
    }
}
