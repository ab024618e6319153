/*
 * Builds an event name from a prefix and an action joined by an underscore. It pairs up
 * alternating key and value varargs into EventParams and passes them to one shared
 * AmplitudeReporter. For example, trackSelector("tap", "filter", "sepia") sends "selector_tap"
 * with {filter=sepia}.
 */
package com.bytedance.android.everfilter.utils.analytics.tracking;

import com.bytedance.android.everfilter.utils.analytics.params.EventParams;

public final class EventTracker {

    private static final AmplitudeReporter reporter = new AmplitudeReporter();

    public static void trackSelector(String action, Object... keyValues) {
        trackEvent("selector", action, keyValues);
    }

    public static void trackFilteredView(String action, Object... keyValues) {
        trackEvent("filteredView", action, keyValues);
    }

    private static void trackEvent(String prefix, String action, Object... keyValues) {
        if (keyValues != null) {
            int argSize = keyValues.length;
            // Keys round up and values round down, so three arguments give two keys and one value.
            String[] keys = new String[(argSize + 1) / 2];
            Object[] values = new Object[argSize / 2];
            for (int i = 0; i < argSize; i++) {
                if (i % 2 == 0) {
                    // Even indexes must be Strings; any other type throws ClassCastException here.
                    keys[i / 2] = (String) keyValues[i];
                } else {
                    values[i / 2] = keyValues[i];
                }
            }

            int keySize = keys.length;
            EventParams eventParams = new EventParams();
            for (int i = 0; i < keySize; i++) {
                // A trailing key without a value gets an empty string, so ("a", 1, "b") becomes
                // {a=1, b=""}.
                eventParams.put(keys[i], (values != null && values.length > i) ? values[i] : "");
            }
            sendEvent(prefix + "_" + action, eventParams);
        } else {
            // An explicit null varargs array still sends the event, with empty params.
            sendEvent(prefix + "_" + action, new EventParams());
        }
    }

    private static void sendEvent(String eventName, EventParams params) {
        reporter.sendEvent(eventName, params);
    }
}
