import static org.junit.Assert.*;

import com.codeminders.hidapi.HIDDevice;
import controlP5.Textarea;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PApplet;
import processing.serial.Serial;

/** Runs the real sketch once, as main() would, with the stand-in board of stubs/board. */
public class GJP_FLASHTest {
  static GJP_FLASH sketch = new GJP_FLASH();

  @BeforeClass
  public static void start() throws Exception {
    PApplet.runSketch(new String[] {"GJP_FLASH"}, sketch);
    waitUntil(() -> sketch.frameCount > 1);
  }

  static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  static String text(Textarea area) throws Exception {
    Field text = Textarea.class.getDeclaredField("text");
    text.setAccessible(true);
    synchronized (area) {
      return text.get(area).toString();
    }
  }

  static File bin(byte[] contents) throws IOException {
    File file = File.createTempFile("firmware", ".bin");
    file.deleteOnExit();
    Files.write(file.toPath(), contents);
    return file;
  }

  @Test
  public void startListsThePorts() throws Exception {
    assertEquals(660, sketch.width);
    assertEquals(420, sketch.height);
    waitUntil(() -> Arrays.equals(Serial.list(), sketch.comList));
  }

  @Test
  public void chooseFirmware() throws Exception {
    File first = bin(new byte[] {1, 2, 3});
    File second = bin(new byte[] {4, 5});
    sketch.fileSelected(first);
    assertTrue(sketch.file_selected);
    waitUntil(() -> sketch.display_URL_PATH);
    sketch.fileSelected(new File("firmware.txt"));
    assertFalse(sketch.file_selected);
    assertTrue(text(sketch.outputArea).contains("please select a .bin file"));
    sketch.fileSelected(null);
    assertFalse(sketch.file_selected);
    sketch.fileSelected(second);
    assertTrue(sketch.file_selected);
    waitUntil(() -> sketch.display_URL_PATH);
    assertEquals(" " + second.getAbsolutePath(), text(sketch.outputAreaPath));
  }

  @Test
  public void flashTwiceInARow() throws Exception {
    for (int length : new int[] {2500, 1100}) {
      byte[] firmware = new byte[length];
      new Random(length).nextBytes(firmware);
      sketch.fileSelected(bin(firmware));
      HIDDevice.board.rebootedWith = null;
      sketch.Flashing_action();
      assertArrayEquals(Arrays.copyOf(firmware, (length + 1023) / 1024 * 1024), HIDDevice.board.rebootedWith);
      assertNull(sketch.device);
    }
  }

  @Test(timeout = 60000)
  public void flashErrorPaths() throws Exception {
    HIDDevice.board.rebootedWith = null;
    sketch.file_selected = false;
    sketch.Flashing_action();
    assertNull("no file chosen: no board is looked for", sketch.device);

    sketch.file_selected = true;
    sketch.PRODUCT_ID = 0xBEBB;
    sketch.searching_retry = 1;
    try {
      sketch.Flashing_action();
      assertNull("no board with the sketch's IDs", sketch.device);
    } finally {
      sketch.PRODUCT_ID = 0xBEBA;
      sketch.searching_retry = 10;
    }
    assertNull(HIDDevice.board.rebootedWith);

    int[] calls = {0};
    sketch.device = new HIDDevice() {
      public int write(byte[] report) throws IOException {
        calls[0]++;
        throw new IOException("unplugged");
      }
    };
    assertFalse(sketch.deviceWrite(new byte[8]));
    assertTrue("a throwing write is retried", calls[0] > 1);

    calls[0] = 0;
    sketch.device = new HIDDevice() {
      public int write(byte[] report) {
        calls[0]++;
        return 3;
      }
    };
    assertFalse(sketch.deviceWrite(new byte[8]));
    assertEquals("a short count is not retried", 1, calls[0]);
    sketch.device = null;

    HIDDevice plugged = HIDDevice.board;
    sketch.fileSelected(bin(new byte[100]));
    HIDDevice failingRead = new HIDDevice() {
      public int read(byte[] buffer) throws IOException {
        throw new IOException("unplugged");
      }
    };
    HIDDevice silent = new HIDDevice() {
      public int read(byte[] buffer) {
        return 0;
      }
    };
    try {
      for (HIDDevice board : new HIDDevice[] {failingRead, silent}) {
        HIDDevice.board = board;
        sketch.Flashing_action();
        assertNull("an unacknowledged sector ends the flash", sketch.device);
        assertNull("and the board is not rebooted", board.rebootedWith);
      }
    } finally {
      HIDDevice.board = plugged;
    }
  }

  @Test
  public void enterBootloaderModeOnANewPort() throws Exception {
    Process socat = new ProcessBuilder("socat", "-u", "pty,raw,echo=0,link=/dev/ttyACM9", "STDOUT").start();
    try {
      waitUntil(() -> Arrays.asList(sketch.comList).contains("/dev/ttyACM9"));
      sketch.portSelected = false;
      sketch.BootloaderMode_Button(0);
      sketch.portsList(Arrays.asList(sketch.comList).indexOf("/dev/ttyACM9"));
      sketch.BootloaderMode_Button(0);
      InputStream out = socat.getInputStream();
      StringBuilder sent = new StringBuilder();
      for (int i = 0; i < 100 && sent.length() < 4; i++) {
        Thread.sleep(50);
        while (out.available() > 0) {
          sent.append((char) out.read());
        }
      }
      assertEquals("1EAF", sent.toString());
    } finally {
      socat.destroy();
    }
  }
}
