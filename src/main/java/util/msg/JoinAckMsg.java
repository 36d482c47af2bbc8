package util.msg;

import java.net.InetSocketAddress;

import util.FileId;
import util.Peer;
import util.PeerId;

/**
 * A tracker's answer to a JoinMsg.
 */
public class JoinAckMsg extends Msg {
  private static final long serialVersionUID = 1L;

  private final int primaryTrackerIndex;
  private final String city;
  private final String region;
  private final String country;
  private final PeerId peerId;
  private final InetSocketAddress pubAddr;

  /**
   * @param tracker the sender
   * @param media the media of the JoinMsg
   * @param primaryTrackerIndex the sender's position in the peer's tracker list
   * @param city the peer's city
   * @param region the peer's region
   * @param country the peer's country
   * @param peerId the peer's id
   * @param pubAddr the peer's public address
   */
  public JoinAckMsg(Peer tracker, FileId media, int primaryTrackerIndex, String city, String region,
                    String country, PeerId peerId, InetSocketAddress pubAddr) {
    super(tracker, media);
    this.primaryTrackerIndex = primaryTrackerIndex;
    this.city = city;
    this.region = region;
    this.country = country;
    this.peerId = peerId;
    this.pubAddr = pubAddr;
  }

  /** @return the tracker's position in the peer's tracker list */
  public int getPrimaryTrackerIndex() {
    return primaryTrackerIndex;
  }

  /** @return the peer's city */
  public String getCity() {
    return city;
  }

  /** @return the peer's region */
  public String getRegion() {
    return region;
  }

  /** @return the peer's country */
  public String getCountry() {
    return country;
  }

  /** @return the peer's id */
  public PeerId getPeerId() {
    return peerId;
  }

  /** @return the peer's public address */
  public InetSocketAddress getPubAddr() {
    return pubAddr;
  }
}
