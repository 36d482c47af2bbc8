/*
 * Drives ConForm and UpdateFrame on the Swing event thread, each with a Configuration file in a
 * temporary folder. One test checks that a value saved in the form reaches both the Configuration
 * in memory and conf.xml on disk. The other serves a jar over loopback HTTP and lists it in an
 * update file. It then expects UpdateFrame to find the newer version, download it byte for byte,
 * ask for a restart, and enable itself again after the answer No.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.Configuration;
import core.TestPeers;

/**
 * The windows that keep settings and update the software, under a display.
 */
public class WindowsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each call makes a new Configuration over the same conf.xml in the test's folder.
   */
  private Configuration configuration() {
    return new Configuration(new File(tmp.getRoot(), "conf.xml").getPath(), Logger.getLogger("test"));
  }

  @Test
  public void preferencesAreSavedIntoConfXml() throws Exception {
    Configuration conf = configuration();
    conf.getIp(Configuration.PREFERRED_CLIENT_IP);
    SwingUtilities.invokeAndWait(() -> {
        ConForm form = new ConForm(conf);
        // The form's fields map is keyed by setting name.
        form.fields.get(Configuration.CONN_TIMEOUT_IN_SEC).setText("7");
        form.save.doClick();
        form.dispose();
      });
    assertEquals(7, conf.getInteger(Configuration.CONN_TIMEOUT_IN_SEC));
    Properties saved = new Properties();
    // conf.xml is parsed with Properties.load, so the test expects key=value text in it.
    try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "conf.xml"))) {
      saved.load(in);
    }
    assertEquals("7", saved.getProperty(Configuration.CONN_TIMEOUT_IN_SEC));
    // The test never sets 8888, so Configuration itself must write it.
    assertEquals("8888", saved.getProperty(Configuration.CLIENT_PORT));
  }

  @Test
  public void newerVersionIsFoundAndDownloaded() throws Exception {
    File jar = tmp.newFile("new.jar");
    // The jar body is 50000 zero bytes.
    Files.write(jar.toPath(), new byte[50000]);
    // The jar is sent with no length, as a server may do.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/new.jar", exchange -> {
        // A length of 0 makes HttpServer send the body in chunks.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(Files.readAllBytes(jar.toPath()));
        exchange.close();
      });
    server.start();
    File list = tmp.newFile("updates.txt");
    // The list is pipe-separated, with versions 0 and 2. Entry 2 must count as newer than the
    // running version for has_new to become true.
    Files.writeString(list.toPath(), "# version|name|description|jar\n0|Old|An old one|file:/old.jar\n"
        + "2|New|A newer one|http://localhost:" + server.getAddress().getPort() + "/new.jar\n");
    Configuration conf = configuration();
    conf.set(Configuration.UPDATE_URL, list.toURI().toString());
    // UpdateFrame writes to NEW_FILENAME relative to the working directory, which is why finally
    // deletes it.
    File downloaded = new File(UpdateFrame.NEW_FILENAME);
    // A one-element array lets the lambda assign the frame.
    UpdateFrame[] frame = new UpdateFrame[1];
    try {
      SwingUtilities.invokeAndWait(() -> frame[0] = new UpdateFrame(conf));
      assertTrue(frame[0].has_new);
      SwingUtilities.invokeAndWait(() -> frame[0].upgrade.doClick());
      // The download runs off the event thread, so the test polls up to 10 seconds for the restart
      // dialog.
      TestPeers.await(10000, () -> restartDialog() != null);
      assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(downloaded.toPath()));
      // Setting NO_OPTION on the dialog's option pane answers it as if No had been clicked.
      SwingUtilities.invokeAndWait(() -> ((JOptionPane) restartDialog().getContentPane().getComponent(0))
          .setValue(JOptionPane.NO_OPTION));
      TestPeers.await(10000, () -> frame[0].isEnabled());
    } finally {
      server.stop(0);
      downloaded.delete();
      SwingUtilities.invokeAndWait(() -> frame[0].dispose());
    }
  }

  /** @return the visible dialog that asks for a restart, or null */
  private static JDialog restartDialog() {
    // Returns the first visible JDialog whose title contains "restart".
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getTitle().contains("restart"))
        return (JDialog) w;
    return null;
  }
}
