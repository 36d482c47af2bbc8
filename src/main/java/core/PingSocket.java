package core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Logger;

import util.Peer;

/**
 * Measures other peers from the interface of this peer's own address.
 */
class PingSocket {
  private static final int TIMEOUT_MS = 1000;
  private static final int MAX_HOPS = 30;

  private final NetworkInterface netif;
  private final Logger logger;
  private final boolean debug;

  PingSocket(InetAddress local, Logger logger, boolean debug) throws IOException {
    this.netif = NetworkInterface.getByInetAddress(local);
    this.logger = logger;
    this.debug = debug;
  }

  /**
   * @return the round-trip time to the peer's public address, in milliseconds
   * @throws IOException when it can't be reached
   */
  PingResult ping(Peer peer) throws IOException {
    long start = System.nanoTime();
    if (!peer.getPubAddr().getAddress().isReachable(netif, 0, TIMEOUT_MS))
      throw new IOException(peer + " is unreachable");
    long rtt = (System.nanoTime() - start) / 1000000;
    if (debug)
      logger.info("ping " + peer + ": " + rtt + " ms");
    return new PingResult(peer, rtt);
  }

  /**
   * @return the hop count to the peer's public address: the smallest TTL that reaches it
   * @throws IOException when no TTL up to MAX_HOPS reaches it
   */
  PathResult traceroute(Peer peer) throws IOException {
    for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
      boolean reached = peer.getPubAddr().getAddress().isReachable(netif, ttl, TIMEOUT_MS);
      if (debug)
        logger.info("path " + peer + " ttl " + ttl + ": " + (reached ? "reached" : "no answer"));
      if (reached)
        return new PathResult(peer, ttl);
    }
    throw new IOException(peer + " is unreachable within " + MAX_HOPS + " hops");
  }
}
