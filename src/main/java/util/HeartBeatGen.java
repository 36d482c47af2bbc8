package util;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import core.ConnMgr;
import util.msg.HeartBeatMsg;

/**
 * Keeps a connection alive: each interval it sends a heartbeat when nothing else was sent, and it
 * tells the observer when nothing was heard from the other side for the timeout.
 */
public class HeartBeatGen {
  private final HeartBeatObserver observer;
  private final HeartBeatSender sender;
  private final int timeout;
  private final int interval;
  private volatile InetSocketAddress other;
  private volatile HeartBeatMsg msg;
  private volatile long lastSeen = System.currentTimeMillis();
  private volatile long lastSent = System.currentTimeMillis();
  private Timer timer;

  /**
   * @param connMgr the connection manager of the peer
   * @param observer told when the other side times out
   * @param sender sends the heartbeats
   * @param other where the heartbeats go
   * @param msg the heartbeat
   * @param timeout milliseconds of silence before recovery
   * @param interval milliseconds between checks
   */
  public HeartBeatGen(ConnMgr connMgr, HeartBeatObserver observer, HeartBeatSender sender,
                      InetSocketAddress other, HeartBeatMsg msg, int timeout, int interval) {
    this.observer = observer;
    this.sender = sender;
    this.other = other;
    this.msg = msg;
    this.timeout = timeout;
    this.interval = interval;
  }

  /** @param other where the heartbeats go from now on */
  public void updateOther(InetSocketAddress other) {
    this.other = other;
  }

  /** @param msg the heartbeat from now on */
  public void updateMsg(HeartBeatMsg msg) {
    this.msg = msg;
  }

  /** Something was heard from the other side. */
  public void updateLastSeen() {
    lastSeen = System.currentTimeMillis();
  }

  /** Something was sent to the other side. */
  public void updateLastSent() {
    lastSent = System.currentTimeMillis();
  }

  /**
   * Starts sending and watching; a second call does nothing.
   */
  public synchronized void startTimer() {
    if (timer != null)
      return;
    timer = new Timer("HeartBeatGen", true);
    timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          long now = System.currentTimeMillis();
          if (now - lastSent >= interval)
            sender.sendMsg(msg, other);
          if (now - lastSeen >= timeout) {
            lastSeen = now;
            observer.recover();
          }
        }
      }, interval, interval);
  }
}
