package util.msg;

import util.FileId;
import util.Peer;

/**
 * A tracker's answer to a LeaveMsg.
 */
public class LeaveAckMsg extends Msg {
  private static final long serialVersionUID = 1L;

  /**
   * @param tracker the sender
   * @param media the media of the LeaveMsg
   */
  public LeaveAckMsg(Peer tracker, FileId media) {
    super(tracker, media);
  }
}
