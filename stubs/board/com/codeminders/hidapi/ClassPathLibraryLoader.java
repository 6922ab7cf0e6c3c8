/* Stand-in for the hidapi library (test sources only, with the stand-in board): there is no native library to load. */
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {
  public static boolean loadNativeHIDLibrary() {
    return true;
  }
}
