import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import controlP5.Button;
import controlP5.ControlP5;
import controlP5.ScrollableList;
import controlP5.Slider;
import controlP5.Textarea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

public class GJP_FLASH extends PApplet {

ControlP5 cp5;
Serial port;
int portNum;
String serialPortName;

boolean portSelected = false;
boolean COM_is_connected = false;
String[] myInputFileContents;
String myFirmwareFilePath;

final int BAUD_RATE = 115200;

boolean paused = false;
HIDDevice device = null;
int VENDOR_ID = 0x1209;
int PRODUCT_ID = 0xBEBA;
int FIRMWARE_VER = 0x0300;
boolean HID_device_initialized = false;
boolean thisIsWindows = false;
boolean display_URL_PATH = false;

/**
 * This must match the device's per-sector acknowledgement and be a multiple of HID_TX_SIZE. 1024 /
 * 64 gives 16 reports per sector.
 */
int SECTOR_SIZE = 1024;
int HID_TX_SIZE = 64;
int HID_RX_SIZE = 8;

/**
 * Bootloader command frames are 8 bytes long: the fixed "BTLDCMD" prefix followed by a command
 * code, 0 to reset pages and 1 to reboot.
 */
byte CMD_RESET_PAGES[] = new byte[]{'B', 'T', 'L', 'D', 'C', 'M', 'D', 0x00};
byte CMD_REBOOT_MCU[] = new byte[]{'B', 'T', 'L', 'D', 'C', 'M', 'D', 0X01};

int searching_retry = 10;
int ack_timeout = 5000; // ms to wait for a sector's acknowledgement

boolean file_selected = false;
Textarea outputArea;
Textarea outputAreaPath;
Button FlashButton ;
Button FirmwareButton ;
Button BootloaderMode_Button;
ScrollableList portsList;
String[] comList;

Slider flash_bar;

public void setup()
{

  PImage icon = loadImage("icon.png");
  surface.setIcon(icon);
  init_Program();

  frameRate(30);
  comList = Serial.list();
  guiSetup();
  HID_device_initialized=false;


}

public void draw()
{
  background(0);
  CP5AddOns();

  // The path is shown once per loaded file: fileSelected resets display_URL_PATH for each new one.
  if (myInputFileContents != null && display_URL_PATH == false)
  {
    outputAreaPath.clear();
    outputAreaPath.append(" " + myFirmwareFilePath);
    display_URL_PATH =true;
  }
  else if (myInputFileContents == null)
  {
    outputAreaPath.clear();
  }
}//end draw



public void fileSelected(File selection)
{
  if (selection == null)
  {
    println("no selection so far...");
    outputArea.append("please select a file");
    file_selected = false;

  } else
  {
    myFirmwareFilePath = selection.getAbsolutePath();
    // Only the extension is checked, in any case, so ".BIN" is accepted too.
    if (myFirmwareFilePath.toLowerCase(Locale.ENGLISH).endsWith(".bin"))
    {
      myInputFileContents = loadStrings(myFirmwareFilePath);
      display_URL_PATH = false;
      file_selected = true;
    } else {
      println("please select .bin file");
      outputArea.append("please select a .bin file");
      file_selected = false;

    }
  }
}

/////////////////////////////////////////////////////////////////
////////////////////////Init program//////////////////////
/////////////////////////////////////////////////////////////////

public void init_Program()
{

  //******Overrides for specific OS ********************
  String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH); // Example: Windows 10 = "windows 10"
  // Any OS name containing "win" matches, for example "windows 10" and also "darwin".
  if ((OS.indexOf("win") >= 0))
  {
    thisIsWindows = true;
  }
}
////////////////////////////////////////////////////////////////////////
/////////////////////////////////USER INPUT CALLBACKS//////////////
////////////////////////////////////////////////////////////////////////

public void FirmwareButton(int val)
{

  selectInput("Select a file : ", "fileSelected");
}


public void portsList(int n)
{

  portSelected = true;
  portNum = n;
  serialPortName = comList[n];
}

public void BootloaderMode_Button(int val)
{
  if (portSelected)
  {
    if (!COM_is_connected)
    {
      // An already-open port is reused. Toggling DTR and then sending "1EAF" is the sequence used
      // here to make the board enter its bootloader. The port is closed afterwards either way. The
      // port opened is the one picked by name, even if the list has changed since.
      port = new Serial(this, serialPortName, 9600);
    }
    port.setDTR(false);
    port.setDTR(true);
    delay(1);
    port.setDTR(false);
    delay(1);
    port.setDTR(true);
    delay(1);
    port.setDTR(false);
    port.write("1EAF");//Bootloadermode
    port.stop();
  }
}

public void FlashButton(int val)
{
  thread("Flashing_action");
}



public void Flashing_action() {

  // A press while a flash holds the device handle is refused; a flash closes and releases it when
  // it ends. This method runs on its own thread via thread(), so device is shared with any other
  // running flash thread.
  if (device != null)
  {
    outputArea.append("Flashing in progress...\n");
  } else {
    outputArea.clear();

    if (!file_selected)
    {
      println("no selection so far...");
      outputArea.append("no file selection so far...\n");

    } else
    {

      println("> Searching for device... 0x" + hex(VENDOR_ID, 4) + "  0x" + hex(PRODUCT_ID, 4) );
      outputArea.append("> Searching for device.");
      deviceFindFirst();
      if (device == null)
      {
        println("Could not find device");
        outputArea.append("Could not find device\n");
      } else {
        println("Found device!");
        outputArea.append("Found device!\n");

        println("RESETTING PAGES");
        outputArea.append("Preparing For Flashing\n");
        if (!deviceWrite(CMD_RESET_PAGES))
        {
          outputArea.append("Error resetting pages Try again\n");
          deviceClose();
          return;
        }
        println("> Flashing firmware...");
        outputArea.append("Flashing firmware...\n");
        int n_bytes = 0;
        // The file is reread as raw bytes here. The lines loaded in fileSelected only signal that
        // a file was chosen.
        byte opened_file[] = loadBytes(myFirmwareFilePath);
        byte hid_tx_buf[] = new byte[HID_TX_SIZE];
        byte hid_rx_buf[] = new byte[HID_RX_SIZE];

        Arrays.fill(hid_tx_buf, (byte) 0x00);

        while (1 > 0)
        {
          if ((opened_file.length - n_bytes) > 0)
          {
            // send one sector in HID_TX_SIZE chunks
            for (int i = 0; i < SECTOR_SIZE; i = i + HID_TX_SIZE)
            {
              // The final chunk is shorter than HID_TX_SIZE; the tail of hid_tx_buf stays zero
              // because it is refilled with zeros after every write, so the device always receives
              // a full padded report.
              if ((opened_file.length - n_bytes) > HID_TX_SIZE)
              {
                System.arraycopy(opened_file, n_bytes, hid_tx_buf, 0, HID_TX_SIZE);
              } else if ((opened_file.length - n_bytes) > 0)
              {
                System.arraycopy(opened_file, n_bytes, hid_tx_buf, 0, (opened_file.length - n_bytes));

                println("EOF");
              }
              if (!deviceWrite(hid_tx_buf))
              {
                outputArea.append( "Corrupted upload Try again");
                deviceClose();
                return;
              }
              Arrays.fill(hid_tx_buf, (byte) 0x00);
              // i steps by HID_TX_SIZE and stays below SECTOR_SIZE, so this is true only for i == 0,
              // printing one dot per sector.
              if (i % SECTOR_SIZE == 0)
              {
                print(".");
                outputArea.append(".");
              }
              // n_bytes advances by a whole chunk even for a short final chunk, so the count shown
              // can exceed the file length. For a 1000-byte file, the loop still sends 16 chunks
              // and reports 1024.
              n_bytes = n_bytes + HID_TX_SIZE;
              delay(1);
            }//end for
            outputArea.append(n_bytes + " Bytes Flashed\n");

            // wait until the device acknowledges the sector
            int ack_start = millis();
            do {
              // deviceRead is non-blocking and returns null on an IOException. The loop spins until
              // byte 7 of the 8-byte reply equals 2, a read fails, or ack_timeout ms have passed.
              hid_rx_buf = deviceRead();
              delay(1);
            } while (hid_rx_buf != null && hid_rx_buf[7] != 2 && millis() - ack_start < ack_timeout);
            if (hid_rx_buf == null || hid_rx_buf[7] != 2)
            {
              outputArea.append( "No acknowledgement from device Try again");
              deviceClose();
              return;
            }
          } else {//EOF

            break;
          }
        }//end while

        println("\n> Done!");
        outputArea.append("\n Done!\n");

        println("> Sending <reboot mcu> command...");
        if ( deviceWrite(CMD_REBOOT_MCU))
        {
          println("reset");
          outputArea.append("resetting\n");
        } else
        {
          println("Error restting");
          outputArea.append("Error resetting\n");
        }
        println("Done!");
        outputArea.append("Done!\n\n");
        deviceClose();
      }//end if -
    }//end if- no selection yet
  }//end if
} // end Flash Button code

///////////////////////////////////////////////////////////////////////////////////////////////
//////////////HID manager functions//////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////

public void deviceInitialize()
{
  // The native hidapi library is loaded once per run. The flag is set before loading, so a failed
  // load is not retried.
  if (HID_device_initialized == false) {
    HID_device_initialized = true;
    ClassPathLibraryLoader.loadNativeHIDLibrary();
    outputArea.append(" USB Initialized\n");
  }
}


public HIDDeviceInfo[] deviceFindAllDescriptors()
{
  final List<HIDDeviceInfo> devlist = new ArrayList<>();
  try
  {
    final HIDManager hidManager = HIDManager.getInstance();
    for (final HIDDeviceInfo info : hidManager.listDevices())
    {
      if (info.getVendor_id() == VENDOR_ID)
      {
        if (info.getProduct_id() == PRODUCT_ID)
        {
          devlist.add(info);
        }
      }
    }
  }
  catch(Exception | UnsatisfiedLinkError e)
  {
    outputArea.append(e + "\n");
  }

  return   devlist.toArray(new HIDDeviceInfo[devlist.size()]);
}

public void deviceFindFirst() {
  deviceInitialize();

  for (int searching = 0; searching < searching_retry; searching++)
  {
    // The descriptor list is read on each try, so a device that appears while searching is picked up.
    HIDDeviceInfo[] infos = deviceFindAllDescriptors();
    if (infos.length>0)
    {
      // Breaks out of the retry loop by pushing the counter to the limit, but the "..." and the
      // one-second delay below still run once after success.
      try
      {
        device = infos[0].open();
        searching=searching_retry;
      }
      catch(Exception e)
      {
        device = null;
      }
    }
    outputArea.append("...");
    delay(1000);
  }
}

public void deviceClose() {
  try {
    device.close();
  }
  catch(IOException e) {
    println("deviceClose error");
  }
  device = null;
}

public byte[] deviceRead() {
  byte[] hid_Rx_buf=new byte[HID_RX_SIZE];
  try {
    device.disableBlocking();
    device.read(hid_Rx_buf);

    return hid_Rx_buf;
  }
  catch(IOException e) {
    println("deviceRead error");
    return null;
  }
}



public int HID_Write(byte[] hid_tx_buf)
{
  int num_ofBytes_sent = -1;
  try {
    byte[] data = new byte[hid_tx_buf.length + 1];

    Arrays.fill(data, (byte) 0x00);  // clear byte[] array from left-over data

    // Leading byte 0 is the HID report ID, as hidapi expects for devices without numbered reports.
    // The payload is shifted one place right.
    data[0] = 0x00;

    System.arraycopy(hid_tx_buf, 0, data, 1, hid_tx_buf.length);
    num_ofBytes_sent = device.write(data);
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
  return num_ofBytes_sent;
}


public boolean deviceWrite(byte[] hid_tx_buf) {
  int retval  = -5;
  int retries=20;

  while (true)
  {
    // HID_Write returns -1 on an exception, so a failed write counts as fewer bytes than requested
    // and is retried. Note that data is one byte longer than hid_tx_buf because of the leading
    // report-ID byte.
    if ((retval = HID_Write(hid_tx_buf)) < hid_tx_buf.length && retries >= 0)
    {
      retries--;
    } else {
      break;
    }

    // A non-negative short count is treated as a partial send and ends the retry loop at once with
    // false, instead of retrying.
    if (retval >= 0)
    {
      println("partial data sent only");
      return false;
    }
    retval--;
    delay(100);
  }

  // Success is judged by the last write's count, so a write that succeeds on the last retry counts.
  if (retval < hid_tx_buf.length)
  {
    println("failed to send ");
    return false;
  } else {
    println(retries + " " +retval);
    return true;
  }
}//end devicewrite

/////////////////////////////////////////////////////////////////
////////////////////////start gui//////////////////////////////
////////////////////////////////////////////////////////////////
public void guiSetup()
{
  cp5 = new ControlP5(this);

  // Row 1


  outputArea =  cp5.addTextarea("serialOutput")
    .setPosition(20, 180)
      .setSize(620, 200)
        .setFont(createFont("Arial", 12, true))
          .scroll(1)
            .setLineHeight(14)
              .setColor(color(255))
                .setColorBackground(color(68))
                  .setScrollBackground(color(34));

  outputAreaPath =  cp5.addTextarea("URLpath")
    .setPosition(20, 60)
      .setSize(620, 60)
        .setFont(createFont("Arial", 12, true))
          .setLineHeight(14)
            .scroll(1)
              .setColor(color(255))
                .setColorBackground(color(68))
                  .setScrollBackground(color(34));



  PFont.list();

  FlashButton = cp5.addButton("FlashButton")
    .setPosition(140, 140)
      .setSize(100, 20)
        .setLabel("Flash Firmware");


  FirmwareButton = cp5.addButton("FirmwareButton")
    .setPosition(20, 140)
      .setSize(100, 20)
        .setLabel("Select Frimware");

  BootloaderMode_Button = cp5.addButton("BootloaderMode_Button")
    .setPosition(220, 20)
      .setSize(120, 20)
        .setLabel("Enter Bootloader Mode");
  portsList =  cp5.addScrollableList("portsList")
    .setPosition(20, 20)
      .setSize(190, 100)
        .setBarHeight(20)
          .setItemHeight(20)
            .setItems(comList)
              .setLabel(" COM ports")
                .close();
}





////////////////////////////////////////////////////////////////////////
/////////////////////////////////CP5 sutff start/////////////////////
////////////////////////////////////////////////////////////////////////

public void CP5AddOns()
{

  comList = Serial.list();
  cp5.get(ScrollableList.class, "portsList").setItems(comList);
  fill(255);
  stroke(0);
}

public void settings()
{
  size(660, 420);
}

  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "GJP_FLASH" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
