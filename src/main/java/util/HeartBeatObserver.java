package util;

/**
 * Told by a HeartBeatGen when the other side has been silent for too long.
 */
public interface HeartBeatObserver {
  /**
   * The other side timed out.
   */
  void recover();
}
