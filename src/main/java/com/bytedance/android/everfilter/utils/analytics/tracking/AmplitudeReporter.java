/*
 * Sends named analytics events to the Amplitude SDK, converting EventParams into a JSONObject of
 * properties. Booleans, strings, numbers and nulls are passed to put directly. Collections and
 * object arrays become JSONArrays element by element. Values of any other type are logged and left
 * out. A JSONException stops the conversion, and whatever properties were gathered up to that
 * point are still sent.
 */
package com.bytedance.android.everfilter.utils.analytics.tracking;

import android.util.Log;

import com.amplitude.api.Amplitude;
import com.bytedance.android.everfilter.utils.analytics.params.EventParams;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeReporter {

    public void sendEvent(String eventName, EventParams params) {
        if (params == null) {
            // Null params send the event with no properties.
            Amplitude.getInstance().logEvent(eventName, null);
        } else {
            JSONObject jsonObject = toJsonObject(params);
            Amplitude.getInstance().logEvent(eventName, jsonObject);
        }
    }

    private static JSONObject toJsonObject(EventParams params) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> value : params.entries()) {
                String key = value.getKey();
                Object v = value.getValue();
                if (v instanceof Boolean) {
                    json.put(key, v);
                } else if (v instanceof String) {
                    json.put(key, v);
                } else if (v instanceof Number) {
                    json.put(key, v);
                } else if (v instanceof Collection) {
                    // The unchecked cast is only used for iteration, so the element type is never
                    // checked.
                    Collection<Object> arr = (Collection<Object>) v;
                    JSONArray jsonArray = new JSONArray();
                    for (Object object : arr) {
                        jsonArray.put(object);
                    }
                    json.put(key, jsonArray);
                } else if (v instanceof Object[]) {
                    Object[] arr = (Object[]) v;
                    JSONArray jsonArray = new JSONArray();
                    for (Object object : arr) {
                        jsonArray.put(object);
                    }
                    json.put(key, jsonArray);
                } else if (v == null) {
                    // The Object cast selects put(String, Object); with a null value org.json
                    // removes the key instead of storing JSON null.
                    json.put(key, (Object) null);
                } else {
                    Log.e("AmplitudeAnalytic", "unsupported event property value type: " + v.getClass().getSimpleName());
                }
            }
        } catch (JSONException e) {
            // JSONObject.put throws this for values such as NaN or infinite numbers.
            e.printStackTrace();
        }
        return json;
    }
}
