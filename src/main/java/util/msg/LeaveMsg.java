package util.msg;

import util.FileId;
import util.Peer;

/**
 * A peer leaves the network.
 */
public class LeaveMsg extends Msg {
  private static final long serialVersionUID = 1L;

  private final FileId[] preloaded;

  /**
   * @param peer the sender
   * @param preloaded the media it holds complete
   */
  public LeaveMsg(Peer peer, FileId[] preloaded) {
    super(peer, FileId.nullMedia);
    this.preloaded = preloaded;
  }
}
