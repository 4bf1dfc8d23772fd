/*
 * Stand-in for the phone's Nokia UI device API (com.nokia.mid.ui.DeviceControl). A phone runs
 * its vibrator; this stand-in only logs the call so the game runs on a desktop host.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Starts the vibrator at the given frequency (0..100) for the given milliseconds.
     */
    public static void startVibra(int frequency, long duration) {
        System.err.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }
}
