/*
 * Collects analytics event properties as key-value pairs in an ArrayMap; put returns this so calls
 * can chain, and a repeated key replaces the earlier value.
 */
package com.bytedance.android.everfilter.utils.analytics.params;

import android.support.v4.util.ArrayMap;

import java.util.Map;
import java.util.Set;

public final class EventParams {

    private Map<String, Object> values = new ArrayMap<>();

    public final EventParams put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * Returns the map's entry-set view, which AmplitudeReporter iterates.
     */
    public final Set<Map.Entry<String, Object>> entries() {
        return values.entrySet();
    }

    @Override public final String toString() {
        return values.toString();
    }
}
