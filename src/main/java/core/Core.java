package core;

import java.awt.SystemTray;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import ui.Tray;
import util.FileId;

/**
 * The start of the peer: it joins the tracker, serves peers and the local media player, and shows
 * the tray icon.
 */
public class Core {
  private static final Logger logger = Logger.getLogger("pCDN.peer.Core");
  Map<FileId, InSession> sessions = new HashMap<FileId, InSession>();
  ConnMgr connMgr;
  Tracker tracker;
  private Tray tray;

  /**
   * Starts the peer with ./conf.xml of the working directory.
   * @param args -plab: no windows, messages go to the log; -intranet: intranet icons and no
   *             software update; -debug: each probe is logged
   * @throws IOException when the peer's addresses can't be bound
   */
  public static void main(String[] args) throws IOException {
    List<String> flags = Arrays.asList(args);
    new Core(new Configuration(logger), flags.contains("-plab"), flags.contains("-intranet"),
        flags.contains("-debug"));
  }

  Core(Configuration configuration, boolean plab, boolean intranet, boolean debug)
      throws IOException {
    DiskMgr diskMgr = new DiskMgr(configuration);
    connMgr = new ConnMgr(configuration, sessions, diskMgr, plab);
    tracker = new Tracker(sessions, connMgr, this, diskMgr, configuration, plab,
        connMgr.getTrackerListFromURL(), connMgr.getSelf());
    connMgr.setTracker(tracker);
    tracker.registerProbe(new Probe(connMgr.getSelf(), tracker, logger, debug));
    if (!plab) {
      tray = new Tray(connMgr, this, configuration, intranet);
      new Timer("Tray icon", true).scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
            boolean connecting = tracker.connectionStatus() != 2;
            SwingUtilities.invokeLater(() -> tray.updateIcon(connecting));
          }
        }, 1000, 1000);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(this::leave));
    tracker.join();
  }

  /** Leaves the tracker, waiting a few seconds at most for its answer. */
  void leave() {
    tracker.leave();
    long end = System.currentTimeMillis() + 5000;
    try {
      while (tracker.is_outstanding_msg() && System.currentTimeMillis() < end)
        Thread.sleep(100);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Shows a message in the tray, or in the log with no windows or where there is no tray.
   * @param message the message
   */
  public void displayMessage(String message) {
    if (tray != null && SystemTray.isSupported())
      tray.displayMessage(message);
    else
      logger.info(message);
  }
}
