/*
 * Checks how Configuration starts from a file path: with no file it writes defaults that a second
 * load on the same path reads back, and with an existing file it reads the values but leaves the
 * bytes unchanged. Both tests also expect the message bundle to give "Exit" for Tray_Exit.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start of a peer's configuration: written on a first start, kept when it exists.
 */
public class ConfigurationTest {
  /**
   * Each test gets a fresh folder, deleted afterwards, so files from one test never reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final Logger log = Logger.getLogger("test");

  @Test
  public void firstStartWritesDefaultsAndLoadsMessages() throws Exception {
    // The file does not exist yet, which takes the first-start path.
    File file = new File(tmp.getRoot(), "conf.xml");
    Configuration conf = new Configuration(file.getPath(), log);
    assertEquals("Exit", conf.getResourceBundle().getString("Tray_Exit"));
    // A second load on the same path sees only what the first one wrote, so 8888 and 1800000 are
    // the written defaults.
    Configuration reread = new Configuration(file.getPath(), log);
    assertEquals(8888, reread.getInteger(Configuration.CLIENT_PORT));
    assertEquals(1800000, reread.getInteger("hbg_interval"));
    assertFalse(conf.require_reboot(reread));
  }

  @Test
  public void existingFileIsKeptAsItWas() throws Exception {
    // newFile creates the file, so it exists before Configuration runs.
    File file = tmp.newFile("conf.xml");
    byte[] text = "client_port=9999\nlc_language=en\nlc_country=CA\n".getBytes();
    Files.write(file.toPath(), text);
    Configuration conf = new Configuration(file.getPath(), log);
    assertEquals(9999, conf.getInteger(Configuration.CLIENT_PORT));
    assertEquals("Exit", conf.getResourceBundle().getString("Tray_Exit"));
    // Comparing bytes shows that reading the file did not rewrite it.
    assertArrayEquals(text, Files.readAllBytes(file.toPath()));
  }
}
