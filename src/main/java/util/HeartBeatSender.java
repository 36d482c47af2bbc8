package util;

import java.net.InetSocketAddress;

import util.msg.Msg;

/**
 * Sends the heartbeats of a HeartBeatGen.
 */
public interface HeartBeatSender {
  /**
   * Sends a message.
   * @param msg the message
   * @param ep where to
   */
  void sendMsg(Msg msg, InetSocketAddress ep);
}
