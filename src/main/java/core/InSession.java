package core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Logger;

import ui.InSessionTableModel;
import ui.PeerTableModel;
import ui.SessionItem;
import util.FileId;
import util.Peer;

/**
 * The download of one media, on its own thread: each needed piece from an active peer, or with
 * new content enabled and no peer holding it, the rest from the media URL itself.
 */
public class InSession {
  private final Logger logger = Logger.getLogger("pCDN.peer.InSession");
  private final FileId id;
  private final ConnMgr connMgr;
  private final Configuration configuration;
  private final BufMgr bufMgr;
  private final long sessionTime = System.currentTimeMillis();
  private final PeerTableModel peerTableModel = new PeerTableModel();
  private final Vector<SndPeer> active = new Vector<SndPeer>();
  private final Vector<SndPeer> backup = new Vector<SndPeer>();
  private boolean newContent;
  private Thread thread;

  /**
   * @param id the media
   * @param connMgr the connection manager
   * @param configuration the configuration
   */
  InSession(FileId id, ConnMgr connMgr, Configuration configuration) {
    this.id = id;
    this.connMgr = connMgr;
    this.configuration = configuration;
    bufMgr = new BufMgr(configuration);
  }

  /** @return the pieces of the media */
  public BufMgr getBufMgr() {
    return bufMgr;
  }

  /** @return when the session began, in milliseconds */
  public long getSessionTime() {
    return sessionTime;
  }

  /** @return the peers of the session */
  public PeerTableModel getPeerTableModel() {
    return peerTableModel;
  }

  /** @return whether the peer is downloaded from */
  public synchronized boolean hasActPeer(Peer peer) {
    return holds(active, peer);
  }

  /** @return whether the peer waits to take an active one's place */
  public synchronized boolean hasBkupPeer(Peer peer) {
    return holds(backup, peer);
  }

  private static boolean holds(Vector<SndPeer> peers, Peer peer) {
    for (SndPeer p : peers)
      if (p.getPeer().equals(peer))
        return true;
    return false;
  }

  /**
   * Adds a peer: active while fewer than max_conn_server are, else a backup.
   */
  public synchronized void addPeer(SndPeer peer) {
    if (active.size() < configuration.getInteger(Configuration.MAX_CONN_SERVER))
      active.add(peer);
    else
      backup.add(peer);
    peerTableModel.setPeers(active, backup);
  }

  /** Lets the media come from its own URL when no peer holds it. */
  public synchronized void enableNewContent() {
    newContent = true;
  }

  /** Starts the download, once. */
  public synchronized void switchToDownload() {
    if (thread != null)
      return;
    thread = new Thread(this::download, "InSession " + id);
    thread.setDaemon(true);
    thread.start();
  }

  /** Wakes the download: there may be a new peer. */
  public synchronized void poke() {
    notifyAll();
  }

  private void download() {
    int retryNum = configuration.getInteger(Configuration.NUM_OF_RETRIES);
    long retryMs = configuration.getInteger(Configuration.RETRY_INTERVAL_IN_SEC) * 1000L;
    int n;
    while ((n = bufMgr.nextNeededNumber()) >= 0) {
      byte[] data = null;
      for (SndPeer p : new Vector<SndPeer>(active)) {
        data = p.getPiece(n, bufMgr.getURL());
        if (data != null) {
          p.failures = 0;
          break;
        }
        if (++p.failures >= retryNum)
          drop(p);
      }
      try {
        if (data != null)
          store(n, data);
        else if (newContent)
          fromOrigin();
        else
          waitPoke(retryMs);
      } catch (IOException e) {
        logger.info("Download of " + bufMgr.getURL() + " failed: " + e);
        waitPoke(retryMs);
      }
    }
    logger.info("Download complete: " + bufMgr.getURL());
  }

  private synchronized void drop(SndPeer p) {
    logger.info("Dropped peer: " + p.getPeer());
    active.remove(p);
    if (!backup.isEmpty())
      active.add(backup.remove(0));
    peerTableModel.setPeers(active, backup);
  }

  private synchronized void waitPoke(long ms) {
    try {
      wait(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The pieces still needed, from the media URL in one GET. */
  private void fromOrigin() throws IOException {
    int timeoutMs = configuration.getInteger(Configuration.CONN_TIMEOUT_IN_SEC) * 1000;
    try (InputStream in = ConnMgr.open(bufMgr.getURL(), timeoutMs).getInputStream()) {
      for (int i = 0; i < bufMgr.getNumberPieces(); i++) {
        byte[] data = in.readNBytes(bufMgr.pieceLength(i));
        if (data.length < bufMgr.pieceLength(i))
          throw new IOException("The media ends early");
        store(i, data);
      }
    }
  }

  private void store(int i, byte[] data) throws IOException {
    bufMgr.putPiece(i, data);
    InSessionTableModel model = connMgr.getInSessionTableModel();
    int next = bufMgr.nextNeededNumber();
    if (model != null)
      model.addActSession(new SessionItem(id, bufMgr.getURL(), sessionTime,
          next == -1 ? 100 : (int) ((next * 100.0) / bufMgr.getNumberPieces()), next != -1,
          peerTableModel));
  }
}
