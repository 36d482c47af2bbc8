/*
 * Starts one peer whose tracker list holds only a StubTracker on a free loopback port, then polls
 * the stub's received log until the peer's ping and path stat messages have both arrived.
 */
package core;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tracker.StubTracker;
import util.msg.StatMsg;

/**
 * The probe of a joining peer measures the path to its tracker and reports it in stat messages.
 */
public class ProbeTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * True once any received message is a StatMsg of this type whose text starts with line, so any
   * text after the prefix is ignored.
   */
  private static boolean reported(StubTracker stub, int type, String line) {
    return stub.received.stream().anyMatch(m -> m instanceof StatMsg
        && ((StatMsg) m).getType() == type && ((StatMsg) m).getText().startsWith(line));
  }

  @Test
  public void pingAndPathToTheTrackerReachIt() throws Exception {
    int port = TestPeers.freePort();
    StubTracker stub = new StubTracker(port, 0, Collections.<String>emptyList());
    try {
      Core core = TestPeers.start(tmp.newFolder(), true, new int[] {port});
      String pair = core.connMgr.getSelf() + " 127.0.0.1:" + port;
      // Both reports must carry the peer itself and the stub's loopback address; the path string
      // is matched literally. The received log only grows, so once both are present the condition
      // stays true.
      TestPeers.await(70000, () -> reported(stub, 2, "ping " + pair)
          && reported(stub, 3, "path " + pair + " 00000000000000000000000000000000 1 hops"));
    } finally {
      // Closing in finally frees the UDP port even when the wait times out.
      stub.close();
    }
  }
}
