package util.msg;

import util.FileId;
import util.Peer;
import util.PeerId;

/**
 * A peer joins the network, with the media it holds.
 */
public class JoinMsg extends Msg {
  private static final long serialVersionUID = 1L;

  private final PeerId peerId;
  private final FileId[] preloaded;

  /**
   * @param peer the sender
   * @param peerId its id
   * @param preloaded the media it holds complete
   */
  public JoinMsg(Peer peer, PeerId peerId, FileId[] preloaded) {
    super(peer, FileId.nullMedia);
    this.peerId = peerId;
    this.preloaded = preloaded;
  }

  /** @return the sender's id */
  public PeerId getPeerId() {
    return peerId;
  }

  /** @return the media the sender holds complete */
  public FileId[] getPreloaded() {
    return preloaded;
  }
}
