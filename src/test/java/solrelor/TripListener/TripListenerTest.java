/*
 * Tests the TripListener plugin and its BackgroundService against a local trip server on which
 * only driver d42 is on a trip. Each test launches MainActivity afresh, takes the plugin from its
 * web view and calls actions through execute, using a callback that keeps the result. Polling
 * starts when the service intent that start queued is built and given a start command. Results are
 * read from Robolectric's toasts, its started-intent queues, and the service's static run flag and
 * timer, and every test ends by calling stop.
 */
package solrelor.TripListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.ionic.b2drive.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import tripserver.TripServer;

@RunWith(RobolectricTestRunner.class)
public class TripListenerTest {
    private static HttpServer server;
    private Application app;
    private ActivityController<MainActivity> activity;
    private TripListener plugin;

    /** Keeps the result that the plugin sends, in place of the web view. */
    static class Result extends CallbackContext {
        /**
         * Holds the last result sent; it stays null if the action sent none.
         */
        PluginResult result;

        Result() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress. Only
        // d42 counts as on a trip, so d42 gets ontrip and any other id gets notrip.
        server = TripServer.start(0, Set.of("d42"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void startApp() throws Exception {
        // The helper singleton would otherwise keep an earlier test's database.
        Field instance = TripDataHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaWebViewEngine.EngineView view = activity.get().findViewById(100);
        plugin = (TripListener) view.getCordovaWebView().getPluginManager().getPlugin("TripListener");
    }

    @After
    public void stopTimer() throws Exception {
        // Stopping after each test clears the run flag, so that polling started in one test is
        // switched off before the next.
        exec("stop");
    }

    private PluginResult exec(String action, Object... args) throws Exception {
        Result cb = new Result();
        // Every action used here must return true from execute, which means it was recognised.
        assertTrue(plugin.execute(action, new JSONArray(args), cb));
        return cb.result;
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(message, result.getStrMessage());
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
    }

    private void configure(String driverId) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        assertResult(PluginResult.Status.OK, "OK",
                exec("configure", "{\"url\":\"" + url + "\",\"postData\":{\"driverId\":\"" + driverId + "\"}}"));
    }

    private Intent nextStartedService() {
        // Idles first so that starts queued on the main looper have happened.
        // getNextStartedService removes what it returns, so a second call gives null unless
        // another start followed.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static void assertIsService(Intent intent) {
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class), intent.getComponent());
    }

    /** Idles the main looper, so that the timer's broadcasts arrive, until a toast shows. */
    private static String awaitToast() throws InterruptedException {
        // Waits at most 100 rounds of 100 ms, about ten seconds, before giving up and returning
        // null.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private ServiceController<BackgroundService> startPolling() throws Exception {
        assertResult(PluginResult.Status.OK, "Successfully Started", exec("start"));
        Intent intent = nextStartedService();
        assertIsService(intent);
        // startCommand(0, 1) passes no flags and start id 1, and create runs first, as on a
        // device.
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
    }

    private static Timer timer() throws Exception {
        // The timer is a static field, hence the null receiver; each read returns the timer in use
        // at that moment.
        Field timer = BackgroundService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return (Timer) timer.get(null);
    }

    /** Only a cancelled timer refuses a new task. */
    private static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    private void reportServiceRunning() {
        // Makes ActivityManager list BackgroundService as running, so that start finds it up and
        // takes its already-running path.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BackgroundService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(List.of(info));
    }

    @Test
    public void coolMethodEchoesAndRejectsEmpty() throws Exception {
        assertResult(PluginResult.Status.OK, "hello", exec("coolMethod", "hello"));
        // An empty string counts as no argument and answers ERROR with a fixed message.
        assertResult(PluginResult.Status.ERROR, "Expected one non-empty string argument.", exec("coolMethod", ""));
    }

    @Test
    public void configureStoresRowOrAnswersJsonError() throws Exception {
        configure("d1");
        Cursor c = TripDataHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT url, postData FROM trip_config", null);
        // moveToLast reads the newest row, the one that configure just wrote; postData is stored
        // as JSON text.
        assertTrue(c.moveToLast());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/", c.getString(0));
        assertEquals("{\"driverId\":\"d1\"}", c.getString(1));
        c.close();
        // Without url, the parse error's own message comes back as the ERROR result.
        assertResult(PluginResult.Status.ERROR, "No value for url", exec("configure", "{\"postData\":{}}"));
    }

    @Test
    public void pollingPostsConfigToastsAndLaunchesOnTrip() throws Exception {
        configure("d42");
        startPolling();
        // d42 is on the trip server's list, so the poll toasts ontrip and then starts MainActivity
        // by its package and class name.
        assertEquals("ontrip", awaitToast());
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("io.ionic.b2drive", MainActivity.class.getName()), launched.getComponent());
    }

    @Test
    public void pollingLaunchesNothingWhenNotOnTrip() throws Exception {
        configure("d7");
        startPolling();
        // d7 is not on the list, so the answer is notrip and no activity is started.
        assertEquals("notrip", awaitToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pollingLaunchesNothingWhenMainActivityIsTaskBase() throws Exception {
        // When a running task has MainActivity as its base, an ontrip answer still toasts but
        // starts no activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        configure("d42");
        startPolling();
        assertEquals("ontrip", awaitToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startWhileRunningRestartsStoppedTimer() throws Exception {
        configure("d42");
        startPolling();
        assertResult(PluginResult.Status.OK, "Successfully stopped", exec("stop"));
        // stop clears the static run flag. With the service reported as running, a second start
        // queues no new service but sets the flag again, and polling resumes.
        assertFalse(BackgroundService.run);
        reportServiceRunning();
        assertResult(PluginResult.Status.OK, "Service Already Running Started", exec("start"));
        assertNull(nextStartedService());
        assertTrue(BackgroundService.run);
        assertEquals("ontrip", awaitToast());
    }

    @Test
    public void stopEndsServiceWithoutRestart() throws Exception {
        ServiceController<BackgroundService> service = startPolling();
        assertResult(PluginResult.Status.OK, "Successfully stopped", exec("stop"));
        service.destroy();
        // After stop, destroying the service queues no restart.
        assertNull(nextStartedService());
    }

    @Test
    public void realStopBindStopsTimer() throws Exception {
        ServiceController<BackgroundService> service = startPolling();
        service.get().onBind(new Intent(app, BackgroundService.class));
        assertTrue(BackgroundService.run);
        // A bind without REAL_STOP leaves polling on, while one with REAL_STOP true turns it off,
        // and the later destroy then restarts nothing.
        service.get().onBind(new Intent(app, BackgroundService.class).putExtra("REAL_STOP", true));
        assertFalse(BackgroundService.run);
        service.destroy();
        assertNull(nextStartedService());
    }

    @Test
    public void keepAliveRestartsService() throws Exception {
        ServiceController<BackgroundService> service = startPolling();
        Timer first = timer();
        // A second start command cancels the first timer and replaces it.
        service.startCommand(0, 2);
        assertCancelled(first);
        Timer second = timer();
        // Removing the task, destroying the service and pausing the activity each queue one
        // restart of BackgroundService, and destroy also cancels the current timer. After these
        // three steps the queue is empty.
        service.get().onTaskRemoved(null);
        assertIsService(nextStartedService());
        service.destroy();
        assertCancelled(second);
        assertIsService(nextStartedService());
        activity.pause();
        assertIsService(nextStartedService());
        assertNull(nextStartedService());
    }
}
