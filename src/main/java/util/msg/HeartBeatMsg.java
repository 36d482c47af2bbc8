package util.msg;

import util.FileId;
import util.Peer;

/**
 * Keeps the connection between a peer and its tracker alive.
 */
public class HeartBeatMsg extends Msg {
  private static final long serialVersionUID = 1L;

  /** @param peer the sender */
  public HeartBeatMsg(Peer peer) {
    super(peer, FileId.nullMedia);
  }
}
