/*
 * Stand-in for the hidapi library and a board (test sources only): the board's USB HID bootloader.
 * A report is its ID in byte 0 and its payload. "BTLDCMD" + 0 erases the flash image, "BTLDCMD" + 1
 * reboots the board; any other payload is firmware appended to the image, and each 1024 bytes of
 * it are acknowledged by the next read.
 */
package com.codeminders.hidapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

public class HIDDevice {
  /** The one board plugged in. */
  public static HIDDevice board = new HIDDevice();

  final ByteArrayOutputStream image = new ByteArrayOutputStream();
  boolean acknowledgementOwed;
  /** The image that the board held at its last reboot. */
  public byte[] rebootedWith;

  protected HIDDevice() {
  }

  public void disableBlocking() throws IOException {
  }

  public void close() throws IOException {
  }

  public synchronized int write(byte[] report) throws IOException {
    byte[] payload = Arrays.copyOfRange(report, 1, report.length);
    if (payload.length == 8 && new String(payload, 0, 7, StandardCharsets.US_ASCII).equals("BTLDCMD")) {
      if (payload[7] == 0) {
        image.reset();
      } else if (payload[7] == 1) {
        rebootedWith = image.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(rebootedWith);
        System.out.printf("board rebooted holding %d bytes, CRC32 %08x%n", rebootedWith.length, crc.getValue());
      }
    } else {
      image.write(payload, 0, payload.length);
      acknowledgementOwed = image.size() % 1024 == 0;
    }
    return report.length;
  }

  /** Non-blocking: 8 bytes with byte 7 = 2 where a sector is owed its acknowledgement, else 0. */
  public synchronized int read(byte[] buffer) throws IOException {
    if (!acknowledgementOwed) {
      return 0;
    }
    acknowledgementOwed = false;
    Arrays.fill(buffer, 0, 8, (byte) 0);
    buffer[7] = 2;
    return 8;
  }
}
