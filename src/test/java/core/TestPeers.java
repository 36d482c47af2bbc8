package core;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/**
 * Starts peers as Core does, each in a folder of its own on free loopback ports.
 */
public class TestPeers {
  /** @return a port that is free now */
  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * @param dir the peer's folder, with its conf.xml and media/
   * @param plab true for no windows
   * @param trackerPorts the loopback ports of its tracker list, in order
   * @param settings more settings, key then value
   */
  public static Core start(File dir, boolean plab, int[] trackerPorts, String... settings)
      throws IOException {
    StringBuilder list = new StringBuilder();
    for (int port : trackerPorts)
      list.append("localhost:").append(port).append('\n');
    File trackers = new File(dir, "trackers.txt");
    Files.writeString(trackers.toPath(), list);
    Configuration conf = new Configuration(new File(dir, "conf.xml").getPath(), Logger.getLogger("test"));
    conf.set(Configuration.CLIENT_PORT, "" + freePort());
    conf.set(Configuration.FORWARD_PORT, "" + freePort());
    conf.set(Configuration.MEDIA_DIRECTORY, new File(dir, "media").getPath());
    conf.set(Configuration.TRACKERLIST_URL, trackers.toURI().toString());
    conf.set(Configuration.CONN_TIMEOUT_IN_SEC, "3");
    conf.set(Configuration.RETRY_INTERVAL_IN_SEC, "1");
    for (int i = 0; i < settings.length; i += 2)
      conf.set(settings[i], settings[i + 1]);
    return new Core(conf, plab, true, false);
  }

  /** Waits until the condition holds, failing after the timeout. */
  public static void await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("Timed out");
      Thread.sleep(50);
    }
  }
}
