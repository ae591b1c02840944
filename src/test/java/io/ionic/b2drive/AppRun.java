/*
 * Drives the app end to end on Robolectric against a live trip endpoint, whose address and request
 * body come from the url and postData system properties. It launches MainActivity, takes the
 * TripListener plugin from the Cordova web view, and configures and starts it. It then runs the
 * background service and pumps the main looper for several seconds, printing each toast and every
 * activity or service that was started. Afterwards it pauses the activity, posts a boot event to a
 * headless task and stops the plugin.
 */
package io.ionic.b2drive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorbefen.cordova.bggeo.BackgroundGeolocationHeadlessTask;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeadlessEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import solrelor.TripListener.BackgroundService;

/**
 * The app's start under Robolectric, its host here: plays the start page's part and the system's.
 * Run: mvn -q test -Dtest=AppRun -Durl=http://127.0.0.1:8099/ -DpostData='{"driverId":"d42"}'
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private CordovaPlugin trip;

    /**
     * Calls a plugin action the way the web page would. The callback has no web view, so each
     * result is printed instead, prefixed with the action's name.
     */
    private void call(String action, Object... args) throws Exception {
        trip.execute(action, new JSONArray(args), new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("> " + action + ": " + result.getStrMessage());
            }
        });
    }

    /**
     * Each getNext call removes the intent it returns, so these loops drain both queues and print
     * each start only once.
     */
    private static void showWhatStarted(ShadowApplication app) {
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            System.out.println("> activity started: " + i.getComponent().getClassName());
        }
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            System.out.println("> service started: " + i.getComponent().getClassName());
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(activity.get().getApplication());
        CordovaWebViewEngine.EngineView view = activity.get().findViewById(100);
        trip = view.getCordovaWebView().getPluginManager().getPlugin("TripListener");

        // postData must be the text of a JSON object, since it is parsed here and nested as an
        // object rather than as a string.
        JSONObject config = new JSONObject().put("url", System.getProperty("url"))
                .put("postData", new JSONObject(System.getProperty("postData")));
        call("configure", config.toString());
        call("start");
        Intent start = app.getNextStartedService();
        System.out.println("> service started: " + start.getComponent().getClassName());
        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        // Ninety rounds of 100 ms give the service's timer about nine seconds. Each round idles
        // the main looper so that queued toasts and starts take effect, and shown counts the
        // toasts already printed.
        for (int i = 0, shown = 0; i < 90; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (; shown < ShadowToast.shownToastCount(); shown++) {
                System.out.println("> toast: " + ShadowToast.getTextOfLatestToast());
            }
            showWhatStarted(app);
        }

        // Through the print that follows, this shows whatever the app starts when the activity
        // leaves the foreground.
        activity.pause();
        shadowOf(Looper.getMainLooper()).idle();
        showWhatStarted(app);

        BackgroundGeolocationHeadlessTask task = new BackgroundGeolocationHeadlessTask();
        EventBus.getDefault().register(task);
        EventBus.getDefault().post(new HeadlessEvent(BackgroundGeolocation.EVENT_BOOT, new JSONObject("{\"boot\":true}")));
        call("stop");
    }
}
