/*
 * Checks that the tracker prefixes event names and turns property pairs into the JSON that the
 * analytics client stores, reading the events back from the client's offline store.
 */
package com.bytedance.android.everfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amplitude.api.StoredEvents;
import com.bytedance.android.everfilter.utils.analytics.tracking.EventTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void eventsReachTheAnalyticsClientAsJson() throws Exception {
        StoredEvents.initialize(RuntimeEnvironment.getApplication());
        EventTracker.trackFilteredView("enter");
        // Arguments after the event name alternate key and value. A number stays a number, a List
        // and an Object array become JSON arrays, a null value is dropped, and a value of any
        // other type is dropped and logged.
        EventTracker.trackSelector("tap", "id", 3, "tags", List.of("warm", "night"), "raw", new Object[]{1, "two"},
                "none", null, "odd", new Object());

        List<JSONObject> events = StoredEvents.read();
        // This test's two events are the last two stored, so indexing from the end ignores
        // anything stored earlier.
        JSONObject enter = events.get(events.size() - 2);
        assertEquals("filteredView_enter", enter.getString("event_type"));
        assertEquals(0, enter.getJSONObject("event_properties").length());
        JSONObject tap = events.get(events.size() - 1);
        assertEquals("selector_tap", tap.getString("event_type"));
        JSONObject properties = tap.getJSONObject("event_properties");
        assertEquals(3, properties.getInt("id"));
        assertEquals("[\"warm\",\"night\"]", properties.getJSONArray("tags").toString());
        assertEquals("[1,\"two\"]", properties.getJSONArray("raw").toString());
        assertFalse(properties.has("none"));
        assertFalse(properties.has("odd"));
        assertEquals("unsupported event property value type: Object", ShadowLog.getLogsForTag("AmplitudeAnalytic").get(0).msg);
    }
}
