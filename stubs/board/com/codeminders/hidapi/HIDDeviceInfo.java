/* Stand-in for the hidapi library and a board (test sources only): the plugged-in board's descriptor. */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDeviceInfo {
  public int getVendor_id() {
    return 0x1209;
  }

  public int getProduct_id() {
    return 0xBEBA;
  }

  public HIDDevice open() throws IOException {
    return HIDDevice.board;
  }
}
