package core;

import util.msg.StatMsg;

/**
 * A StatMsg sent until the tracker acknowledges it.
 */
class PendingStatMsg {
  StatMsg statMsg;
}
