package net.jpountz.util;

import java.util.Locale;

/**
 * Names the native LZ4 library for this platform, laid out as lz4-java lays out its natives:
 * <code>/net/jpountz/util/&lt;os&gt;/&lt;os.arch&gt;/liblz4-java.&lt;ext&gt;</code>.
 */
public final class Native {

  private Native() {
  }

  /**
   * Returns the resource path of the native library for the running operating system and
   * architecture.
   */
  public static String resourceName() {
    String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    String os;
    if (osName.startsWith("windows")) {
      os = "win32";
    } else if (osName.startsWith("mac") || osName.startsWith("darwin")) {
      os = "darwin";
    } else {
      os = osName.replace(" ", "");
    }
    String extension = os.equals("darwin") ? "dylib" : "so";
    String packagePath = Native.class.getPackage().getName().replace('.', '/');
    return "/" + packagePath + "/" + os + "/" + System.getProperty("os.arch") + "/liblz4-java." + extension;
  }
}
