package core;

import util.FileId;
import util.Peer;

/**
 * The round-trip time from this peer to another.
 */
class PingResult {
  /** A ping that failed. */
  static final PingResult NULL_PR = new PingResult(null, -1);

  Peer self;
  FileId media;
  final Peer peer;
  final long rtt;

  PingResult(Peer peer, long rtt) {
    this.peer = peer;
    this.rtt = rtt;
  }

  @Override
  public String toString() {
    return "ping " + self + " " + peer + " " + media + " " + rtt + " ms";
  }
}
