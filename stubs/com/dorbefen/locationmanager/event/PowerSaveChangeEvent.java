// Stand-in for the background-geolocation plugin's library, a device service that is not rebuilt
// here: the power-save change that a HeadlessEvent carries.
package com.dorbefen.locationmanager.event;

public class PowerSaveChangeEvent {
    private final Boolean powerSaveMode;

    public PowerSaveChangeEvent(Boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public Boolean isPowerSaveMode() {
        return powerSaveMode;
    }
}
