package core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.Peer;

/**
 * A peer that pieces are downloaded from, through its HTTP server.
 */
public class SndPeer {
  private final Peer peer;
  private final int timeoutMs;
  /** Failures in a row. */
  int failures;

  /**
   * @param peer the peer
   * @param connMgr the connection manager of this peer
   * @param configuration gives conn_timeout_in_sec
   */
  public SndPeer(Peer peer, ConnMgr connMgr, Configuration configuration) {
    this.peer = peer;
    this.timeoutMs = configuration.getInteger(Configuration.CONN_TIMEOUT_IN_SEC) * 1000;
  }

  /** @return the peer */
  public Peer getPeer() {
    return peer;
  }

  /**
   * @return the piece of the media, or null when the peer does not give it
   */
  byte[] getPiece(int piece, String url) {
    try {
      HttpURLConnection c = ConnMgr.open("http://" + peer + "/" + piece + "/" + url, timeoutMs);
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
        return null;
      try (InputStream in = c.getInputStream()) {
        return in.readAllBytes();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
