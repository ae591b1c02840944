package com.dorbefen.cordova.bggeo;

import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeadlessEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationHeadlessTask {

    /**
     * EventBus delivers this on the main thread, so handling must stay short.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadlessTask(HeadlessEvent headlessEvent) {
        // Get the event name.
        String name = headlessEvent.getName();
        // The plugin fires an event to headless task when application has been terminated by OS #onTerminate
        if (name.equals(BackgroundGeolocation.EVENT_TERMINATE)) {
            Log.d("ApplicationStatus","Termination Occurs: "+headlessEvent.getTerminateEvent().toString() );
        // The plugin fires an event to headless task on HTTP response
        } else if (name.equals(BackgroundGeolocation.EVENT_HTTP)) {
            headlessEvent.getHttpEvent();
            Log.d("ApplicationStatus","HTTP RESPONSE");
        // The plugin fires an event to headless task on boot
        } else if (name.equals(BackgroundGeolocation.EVENT_BOOT)) {
            Log.d("ApplicationStatus","Boot Occurs: "+headlessEvent.getBootEvent().toString() );

        // The plugin fires an event to headless task when powerSaveMode changes
        } else if (name.equals(BackgroundGeolocation.EVENT_POWERSAVECHANGE)) {
            // The power-save flag is read but not kept or acted on.
            headlessEvent.getPowerSaveChangeEvent().isPowerSaveMode().booleanValue();
        }
    }
    /**
     * Always returns true, whatever the app state.
     */
    public  Boolean checkAppOpen () {
        return true;
    }
    public void tripCheck () {
    }
}
