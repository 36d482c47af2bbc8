package util;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * A peer (or tracker) of the network: its private address and the public address others see.
 */
public class Peer implements Serializable {
  private static final long serialVersionUID = 1L;

  private final InetSocketAddress priAddr;
  private InetSocketAddress pubAddr;

  /**
   * @param priAddr the private address, also the public one until a tracker tells otherwise
   */
  public Peer(InetSocketAddress priAddr) {
    this.priAddr = priAddr;
    this.pubAddr = priAddr;
  }

  /** @return the private address */
  public InetSocketAddress getPriAddr() {
    return priAddr;
  }

  /** @return the public address */
  public InetSocketAddress getPubAddr() {
    return pubAddr;
  }

  /** @param pubAddr the public address */
  public void setPubAddr(InetSocketAddress pubAddr) {
    this.pubAddr = pubAddr;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Peer && pubAddr.equals(((Peer) o).pubAddr);
  }

  @Override
  public int hashCode() {
    return pubAddr.hashCode();
  }

  @Override
  public String toString() {
    return pubAddr.getAddress().getHostAddress() + ":" + pubAddr.getPort();
  }
}
