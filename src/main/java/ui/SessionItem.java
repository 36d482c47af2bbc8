package ui;

import util.FileId;

/**
 * One row of the sessions table: a media and how far its download is.
 */
public class SessionItem {
  FileId id;
  String url;
  long sessionTime;
  int percent;
  boolean active;
  PeerTableModel peers;

  /**
   * @param id the media
   * @param url its URL
   * @param sessionTime when the session began, in milliseconds
   * @param percent how much of it is held
   * @param active whether it is still downloading
   * @param peers the peers of its session
   */
  public SessionItem(FileId id, String url, long sessionTime, int percent, boolean active,
                     PeerTableModel peers) {
    this.id = id;
    this.url = url;
    this.sessionTime = sessionTime;
    this.percent = percent;
    this.active = active;
    this.peers = peers;
  }
}
