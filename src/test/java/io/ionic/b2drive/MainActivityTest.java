/*
 * Checks that launching MainActivity brings up a Cordova web view whose plugin manager returns a
 * TripListener under the name TripListener, the lookup that the other tests rely on.
 */
package io.ionic.b2drive;

import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solrelor.TripListener.TripListener;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndHandsOutTripListener() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebViewEngine.EngineView view = activity.findViewById(100);
        assertTrue(view.getCordovaWebView().getPluginManager().getPlugin("TripListener") instanceof TripListener);
    }
}
