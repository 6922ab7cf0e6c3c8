/* Stand-in for the hidapi library and a board (test sources only): one board, in its HID bootloader, is plugged in. */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {
  static final HIDManager instance = new HIDManager();

  public static HIDManager getInstance() throws IOException {
    return instance;
  }

  public HIDDeviceInfo[] listDevices() throws IOException {
    return new HIDDeviceInfo[] {new HIDDeviceInfo()};
  }
}
