package util.monitor;

/**
 * Counts the control messages received on a connection and keeps its state.
 */
public class ConnMonitor {
  protected int rcvCtrlMsg;
  protected long rcvCtrlByte;
  protected boolean connected;

  /** One more control message received. */
  public void incRcvCtrlMsg() {
    rcvCtrlMsg++;
  }

  /** @param n bytes of a received control message */
  public void incRcvCtrlByte(int n) {
    rcvCtrlByte += n;
  }

  /** The connection is up. */
  public void connected() {
    connected = true;
  }

  /** The connection is down. */
  public void disconnected() {
    connected = false;
  }
}
