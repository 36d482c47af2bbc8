package core;

import util.FileId;
import util.Peer;

/**
 * The number of hops from this peer to another.
 */
class PathResult {
  /** A path that could not be traced. */
  static final PathResult NULL_PR = new PathResult(null, -1);

  Peer self;
  FileId media;
  final Peer peer;
  final int hops;

  PathResult(Peer peer, int hops) {
    this.peer = peer;
    this.hops = hops;
  }

  @Override
  public String toString() {
    return "path " + self + " " + peer + " " + media + " " + hops + " hops";
  }
}
