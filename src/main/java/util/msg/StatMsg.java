package util.msg;

import java.util.concurrent.atomic.AtomicInteger;

import util.FileId;
import util.Peer;

/**
 * Measurements reported to the tracker, numbered so that its StatAckMsg can name them.
 */
public class StatMsg extends Msg {
  private static final long serialVersionUID = 1L;
  private static final AtomicInteger counter = new AtomicInteger();

  private final byte type;
  private final String text;
  private int sequence;

  /**
   * @param peer the sender
   * @param type what was measured (2 pings, 3 a path)
   * @param text the measurements
   */
  public StatMsg(Peer peer, byte type, String text) {
    super(peer, FileId.nullMedia);
    this.type = type;
    this.text = text;
  }

  /** Gives it the next sequence number. */
  public void setSequence() {
    sequence = counter.incrementAndGet();
  }

  /** @return its sequence number */
  public int getSequence() {
    return sequence;
  }

  /** @return what was measured */
  public byte getType() {
    return type;
  }

  /** @return the measurements */
  public String getText() {
    return text;
  }
}
