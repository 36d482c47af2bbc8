package util.msg;

import util.FileId;
import util.Peer;

/**
 * A tracker's answer to a QueryMsg: whether the media may be had, from whom, what to measure, and
 * the media's URL, length and type.
 */
public class ResponseMsg extends Msg {
  private static final long serialVersionUID = 1L;

  private final char statusCode;
  private final Peer[] senders;
  private final char statsCode;
  private final String mediaURL;
  private final long mediaLength;
  private final String contentType;

  /**
   * @param tracker the sender
   * @param media the media of the QueryMsg
   * @param statusCode 0, or 1 when refused
   * @param senders the peers that hold the media
   * @param statsCode 0 nothing to measure, 1 ping the senders, 2 ping and path
   * @param mediaURL the media's URL
   * @param mediaLength its length in bytes
   * @param contentType its type
   */
  public ResponseMsg(Peer tracker, FileId media, char statusCode, Peer[] senders, char statsCode,
                     String mediaURL, long mediaLength, String contentType) {
    super(tracker, media);
    this.statusCode = statusCode;
    this.senders = senders;
    this.statsCode = statsCode;
    this.mediaURL = mediaURL;
    this.mediaLength = mediaLength;
    this.contentType = contentType;
  }

  /** @return 0, or 1 when refused */
  public char getStatusCode() {
    return statusCode;
  }

  /** @return the peers that hold the media */
  public Peer[] getSenders() {
    return senders;
  }

  /** @return 0 nothing to measure, 1 ping the senders, 2 ping and path */
  public char getStatsCode() {
    return statsCode;
  }

  /** @return the media's URL */
  public String getMediaURL() {
    return mediaURL;
  }

  /** @return the media's length in bytes */
  public long getMediaLength() {
    return mediaLength;
  }

  /** @return the media's type */
  public String getContentType() {
    return contentType;
  }
}
