// Stand-in for the background-geolocation plugin's library, a device service that is not rebuilt
// here: an event's name and the event that its getters hand back, as the headless task reads them.
package com.dorbefen.locationmanager.event;

public class HeadlessEvent {
    private final String name;
    private final Object event;

    public HeadlessEvent(String name, Object event) {
        this.name = name;
        this.event = event;
    }

    public String getName() {
        return name;
    }

    public Object getTerminateEvent() {
        return event;
    }

    public Object getHttpEvent() {
        return event;
    }

    public Object getBootEvent() {
        return event;
    }

    public PowerSaveChangeEvent getPowerSaveChangeEvent() {
        return (PowerSaveChangeEvent) event;
    }
}
