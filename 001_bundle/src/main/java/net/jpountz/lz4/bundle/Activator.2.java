package net.jpountz.lz4.bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;

import net.jpountz.util.Native;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * An Equinox Activator that resolves the location of the native library
 * contained in the bundle when the LZ4 bundle starts and stores it in
 * {@link #resolvedNativeLibraryLocation}. The library is looked up at the
 * resource path first and under <code>/bin</code> second.
 */
public class Activator implements BundleActivator {

  /**
   * {@link File} identifying the resolved native library location. Null until
   * the bundle has been started successfully.
   */
  public static File resolvedNativeLibraryLocation = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(BundleContext context) throws Exception {
    String resourceName = Native.resourceName();
    IPath resourcePath = new Path(resourceName);
    URL url = FileLocator.find(context.getBundle(), resourcePath, null);
    if (url == null) {
      resourcePath = new Path("/bin" + resourceName);
      url = FileLocator.find(context.getBundle(), resourcePath, null);
      if (url == null) {
        // resourcePath now holds the /bin path, so only that path is named.
        throw new FileNotFoundException(resourcePath + " not found in bundle " + context.getBundle().getSymbolicName());
      }
    }
    // Gives a file: URL, which may extract the entry from a packed bundle, so a filesystem path
    // can be built.
    URL fileURL = FileLocator.toFileURL(url);
    // getPath keeps percent-escapes such as %20, so decoding is needed for paths with spaces;
    // URLDecoder also turns a literal '+' into a space.
    File nativeLibraryLocation = new File(URLDecoder.decode(fileURL.getPath(), "UTF-8"));
    // Set only after every step succeeds; a failed start leaves the previous value.
    Activator.resolvedNativeLibraryLocation = nativeLibraryLocation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // No-op
  }
}
