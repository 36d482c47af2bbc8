package util.msg;

import util.FileId;
import util.Peer;

/**
 * A tracker's answer to a StatMsg.
 */
public class StatAckMsg extends Msg {
  private static final long serialVersionUID = 1L;

  private final int sequence;

  /**
   * @param tracker the sender
   * @param sequence the StatMsg's sequence number
   */
  public StatAckMsg(Peer tracker, int sequence) {
    super(tracker, FileId.nullMedia);
    this.sequence = sequence;
  }

  /** @return the StatMsg's sequence number */
  public int getSequence() {
    return sequence;
  }
}
