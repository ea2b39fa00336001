/*
 * Tests that the LZ4 bundle, started through Launcher.launch in a fresh framework, finds its
 * native library at the platform resource path or under a bin/ prefix, and that its start fails
 * when the library is absent. Each test builds its own folder bundle by copying every regular file
 * under the compiled classes into a temporary folder, so moving or deleting the library changes
 * only that copy.
 */
package net.jpountz.lz4.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jpountz.lz4.bundle.launch.Launcher;
import net.jpountz.util.Native;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleException;

public class ActivatorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A folder bundle copied from the built classes, manifest and natives. */
  private Path bundle() throws Exception {
    // The location Activator was loaded from is walked as a directory, so the classes, manifest
    // and natives must sit there as plain files.
    Path classes = new File(Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
    Path bundle = folder.newFolder().toPath();
    List<Path> files;
    // The walk is collected into a list and the stream closed before copying, since Files.walk
    // keeps directory handles open until it is closed.
    try (Stream<Path> walk = Files.walk(classes)) {
      files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
    }
    for (Path file : files) {
      Path target = bundle.resolve(classes.relativize(file).toString());
      // Files.copy does not create missing parent directories, so each target's parents are made
      // first.
      Files.createDirectories(target.getParent());
      Files.copy(file, target);
    }
    return bundle;
  }

  private Path library(Path bundle, String prefix) {
    // The leading "/" of the resource name is dropped so it resolves inside the bundle; prefix
    // "bin/" gives bin/net/jpountz/util/<os>/<arch>/liblz4-java.<ext>.
    return bundle.resolve(prefix + Native.resourceName().substring(1));
  }

  @Test
  public void resolvesTheLibraryAtTheResourcePath() throws Exception {
    File location = Launcher.launch(bundle().toFile());
    assertTrue(location.isFile());
    assertTrue(location.getPath().endsWith(Native.resourceName()));
  }

  @Test
  public void resolvesTheLibraryUnderBin() throws Exception {
    Path bundle = bundle();
    Path bin = library(bundle, "bin/");
    Files.createDirectories(bin.getParent());
    Files.move(library(bundle, ""), bin, StandardCopyOption.REPLACE_EXISTING);
    // Canonical files are compared so that differences in path form, such as links in the
    // temporary folder's path, do not fail the test.
    assertEquals(bin.toFile().getCanonicalFile(), Launcher.launch(bundle.toFile()).getCanonicalFile());
  }

  @Test
  public void failsToStartWithoutTheLibrary() throws Exception {
    Path bundle = bundle();
    Files.delete(library(bundle, ""));
    try {
      Launcher.launch(bundle.toFile());
      fail();
    } catch (BundleException e) {
      assertTrue(e.getCause() instanceof FileNotFoundException);
      // The expected message names the path with the /bin prefix followed by the resource name,
      // and the bundle symbolic name net.jpountz.lz4.
      assertEquals("/bin" + Native.resourceName() + " not found in bundle net.jpountz.lz4", e.getCause().getMessage());
    }
  }
}
