package core;

import util.FileId;
import util.Peer;

/**
 * Peers to probe about a media, and whether to trace the path to them too.
 */
class PingTarget {
  Peer[] peers;
  FileId media;
  boolean path;
}
