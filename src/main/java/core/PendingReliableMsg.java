package core;

import util.msg.Msg;

/**
 * A message sent each second until its answer comes, or its retries run out.
 */
class PendingReliableMsg {
  Msg msg;
  int retries;
}
