package util.msg;

import util.FileId;
import util.Peer;

/**
 * A peer asks its tracker for a media.
 */
public class QueryMsg extends Msg {
  private static final long serialVersionUID = 1L;

  /**
   * @param peer the sender
   * @param media the media asked for
   */
  public QueryMsg(Peer peer, FileId media) {
    super(peer, media);
  }
}
