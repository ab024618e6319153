/*
 * Holds the backend's settings as one JSON object in a process-wide singleton. A background fetch
 * replaces the whole object, and readers look keys up in whichever object is current.
 */
package com.bytedance.android.everfilter;

import org.json.JSONObject;

/**
 * The application settings fetched from the backend, kept in memory.
 */
public final class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();
    /**
     * Volatile so that a replacement made on a worker thread is seen by readers on the main thread
     * without locking.
     */
    private volatile JSONObject settings = new JSONObject();

    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return settings.optString(key, null);
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }
}
