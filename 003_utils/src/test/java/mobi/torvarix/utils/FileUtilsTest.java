/*
 * Checks that FileUtils replaces ${name} with the system property's value, leaves unknown names as
 * written, passes null through, and builds a File from the expanded path.
 */
package mobi.torvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class FileUtilsTest {

  @Test
  public void expandsSystemPropertiesInPaths() {
    System.setProperty("fileutils.test.dir", "/data");
    assertEquals("/data/x/${fileutils.test.none}/y",
        FileUtils.expandPath("${fileutils.test.dir}/x/${fileutils.test.none}/y"));
    assertNull(FileUtils.expandPath(null));
    assertEquals(new File("/data/f.txt"), FileUtils.expandFile("${fileutils.test.dir}/f.txt"));
  }
}
