// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// there is no vibrator here, so a vibration is accepted and does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
