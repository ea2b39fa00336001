package net.jpountz.lz4.bundle.launch;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import net.jpountz.lz4.bundle.Activator;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts an Equinox framework, installs org.eclipse.equinox.common and the LZ4 bundle, starts
 * both and prints the native library location that the bundle's own Activator resolved.
 */
public class Launcher {

  public static void main(String[] args) throws Exception {
    File bundle = new File(args[0]);
    try {
      File location = launch(bundle);
      System.out.println("Resolved native library: " + location + (location.isFile() ? " (exists)" : " (missing)"));
    } catch (BundleException e) {
      System.out.println("Start of " + bundle + " failed: " + (e.getCause() != null ? e.getCause() : e));
    }
  }

  /**
   * Starts the bundle (a jar or a folder) in a new framework and returns the value of
   * Activator.resolvedNativeLibraryLocation as the bundle's class loader holds it.
   */
  public static File launch(File bundle) throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("lz4-bundle").toString());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    try {
      File common = new File(FileLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      Bundle commonBundle = framework.getBundleContext().installBundle("reference:" + common.toURI());
      Bundle lz4Bundle = framework.getBundleContext().installBundle("reference:" + bundle.toURI());
      commonBundle.start();
      lz4Bundle.start();
      return (File) lz4Bundle.loadClass(Activator.class.getName()).getField("resolvedNativeLibraryLocation").get(null);
    } finally {
      framework.stop();
      framework.waitForStop(10000);
    }
  }
}
