/*
 * Checks the headless task's event handling by registering it on the default EventBus, posting one
 * HeadlessEvent of each of four kinds and reading back what Robolectric's ShadowLog captured.
 * Registering before and unregistering after every test keeps the shared default bus from holding
 * a task left over from an earlier test.
 */
package com.dorbefen.cordova.bggeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.event.PowerSaveChangeEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationHeadlessTaskTest {
    private final BackgroundGeolocationHeadlessTask task = new BackgroundGeolocationHeadlessTask();

    @Before
    public void register() {
        EventBus.getDefault().register(task);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(task);
    }

    /**
     * Collects only the message text of each entry logged under the tag, in logging order, so that
     * a whole sequence can be compared with one list.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void handlesEachHeadlessEvent() throws Exception {
        EventBus.getDefault().post(new HeadlessEvent(BackgroundGeolocation.EVENT_BOOT, new JSONObject("{\"at\":1}")));
        EventBus.getDefault().post(new HeadlessEvent(BackgroundGeolocation.EVENT_TERMINATE, new JSONObject("{\"at\":2}")));
        EventBus.getDefault().post(new HeadlessEvent(BackgroundGeolocation.EVENT_HTTP, new JSONObject("{\"status\":200}")));
        EventBus.getDefault().post(new HeadlessEvent(BackgroundGeolocation.EVENT_POWERSAVECHANGE, new PowerSaveChangeEvent(true)));
        // Boot and terminate log their JSON payload, HTTP logs a fixed text, and the power-save
        // change adds nothing under this tag. The last check shows that EventBus logged no warning
        // or error while delivering the four events.
        assertEquals(List.of("Boot Occurs: {\"at\":1}", "Termination Occurs: {\"at\":2}", "HTTP RESPONSE"),
                logs("ApplicationStatus"));
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(l -> l.type >= Log.WARN));
    }
}
