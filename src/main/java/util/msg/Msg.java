package util.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import util.FileId;
import util.Peer;

/**
 * A control message: one datagram, in Java serialization. It carries its sender and the media it
 * is about (FileId.nullMedia when about none).
 */
public abstract class Msg implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Peer reqPeer;
  private final FileId reqMedia;

  protected Msg(Peer reqPeer, FileId reqMedia) {
    this.reqPeer = reqPeer;
    this.reqMedia = reqMedia;
  }

  /** @return the sender */
  public Peer getReqPeer() {
    return reqPeer;
  }

  /** @return the media it is about */
  public FileId getReqMedia() {
    return reqMedia;
  }

  /** @return bytes of its encoding */
  public int getLength() {
    return encode(this).length;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " from " + reqPeer + " about " + reqMedia;
  }

  /**
   * @param msg a message
   * @return its datagram
   */
  public static byte[] encode(Msg msg) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
      out.writeObject(msg);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bos.toByteArray();
  }

  /**
   * @param buf a datagram's buffer
   * @param len its length
   * @return the message it holds
   * @throws IOException when it holds none
   */
  public static Msg decode(byte[] buf, int len) throws IOException {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf, 0, len))) {
      return (Msg) in.readObject();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException("not a message", e);
    }
  }
}
