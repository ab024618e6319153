package com.bytedance.android.everfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bytedance.android.everfilter.utils.analytics.tracking.EventTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void eventsReachTheAnalyticsClientAsJson() throws Exception {
        EventTracker.trackFilteredView("enter");
        EventTracker.trackSelector("tap", "id", 3, "tags", List.of("warm", "night"), "raw", new Object[]{1, "two"},
                "none", null, "odd", new Object());

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Analytics");
        assertEquals("filteredView_enter {}", events.get(0).msg);
        String tap = events.get(1).msg;
        assertEquals("selector_tap", tap.substring(0, tap.indexOf(' ')));
        JSONObject properties = new JSONObject(tap.substring(tap.indexOf(' ') + 1));
        assertEquals(3, properties.getInt("id"));
        assertEquals("[\"warm\",\"night\"]", properties.getJSONArray("tags").toString());
        assertEquals("[1,\"two\"]", properties.getJSONArray("raw").toString());
        assertFalse(properties.has("none"));
        assertFalse(properties.has("odd"));
        assertEquals("unsupported event property value type: Object", ShadowLog.getLogsForTag("AmplitudeAnalytic").get(0).msg);
    }
}
