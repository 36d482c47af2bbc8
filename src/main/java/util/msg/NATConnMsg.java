package util.msg;

import util.FileId;
import util.Peer;

/**
 * A poke through NATs. Command 1: a tracker asks a holder of the media to poke the other peer;
 * command 2: that holder's poke to the other peer.
 */
public class NATConnMsg extends Msg {
  private static final long serialVersionUID = 1L;

  private final int command;
  private final Peer other;

  /**
   * @param peer the sender
   * @param media the media
   * @param command 1 or 2
   * @param other the peer to poke
   */
  public NATConnMsg(Peer peer, FileId media, int command, Peer other) {
    super(peer, media);
    this.command = command;
    this.other = other;
  }

  /** @return 1 or 2 */
  public int getCommand() {
    return command;
  }

  /** @return the peer to poke */
  public Peer getOther() {
    return other;
  }
}
