// Stand-in for the phone's vibrator (Nokia UI API, which no registry serves): keeps whether it
// runs, and does not vibrate.
package com.nokia.mid.ui;

public class DeviceControl {
  static boolean vibrating;

  public static void stopVibra() {
    vibrating = false;
  }
}
