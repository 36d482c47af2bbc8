/*
 * Each test starts a peer through TestPeers in a fresh temporary folder, with StubTracker
 * instances on loopback ports, then polls either the peer's Tracker state or the stub's received
 * log. The tests cover the join, failover to the second tracker in the list, heartbeats and the
 * rejoin after the tracker goes silent, a leave that waits for its ack, and a stat that is resent
 * until acknowledged. The last test sets a location through UpdateLocationFrame and expects the
 * next join ack to return it. Connection status 2 is the value these tests treat as joined.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tracker.StubTracker;
import ui.UpdateLocationFrame;
import util.msg.HeartBeatMsg;
import util.msg.JoinMsg;
import util.msg.LeaveMsg;
import util.msg.Msg;
import util.msg.StatMsg;

/**
 * The tracker protocol of a peer against the stand-in tracker on loopback.
 */
public class TrackerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Every stub made through stub() is kept here, so closeStubs frees its port even when a test
   * fails midway or replaces a stub.
   */
  private final Vector<StubTracker> stubs = new Vector<StubTracker>();

  private StubTracker stub(int port, int index) throws Exception {
    StubTracker stub = new StubTracker(port, index, Collections.<String>emptyList());
    stubs.add(stub);
    return stub;
  }

  /**
   * Uses isInstance, so subclasses of type are counted too.
   */
  private static long count(StubTracker stub, Class<? extends Msg> type) {
    return stub.received.stream().filter(type::isInstance).count();
  }

  /** @return a peer that joined the tracker on the port */
  private Core joined(int port, String... settings) throws Exception {
    Core core = TestPeers.start(tmp.newFolder(), true, new int[] {port}, settings);
    // Waits up to 5 seconds for status 2.
    TestPeers.await(5000, () -> core.tracker.connectionStatus() == 2);
    return core;
  }

  @After
  public void closeStubs() {
    for (StubTracker stub : stubs)
      stub.close();
  }

  @Test
  public void joinIsAnsweredAndConnects() throws Exception {
    int port = TestPeers.freePort();
    StubTracker stub = stub(port, 0);
    joined(port);
    assertEquals(1, count(stub, JoinMsg.class));
  }

  @Test
  public void silentTrackerFailsOverToTheNext() throws Exception {
    int port = TestPeers.freePort();
    StubTracker stub = stub(port, 1);
    // The first port is free but unbound, so the join sent to it gets no answer. The 15 second
    // wait leaves room for the 3 second timeout that TestPeers sets.
    Core core = TestPeers.start(tmp.newFolder(), true, new int[] {TestPeers.freePort(), port});
    TestPeers.await(15000, () -> core.tracker.connectionStatus() == 2);
    assertEquals(1, count(stub, JoinMsg.class));
    // The peer's current tracker must be the stub on the second port.
    assertEquals(port, core.tracker.getPeer().getPubAddr().getPort());
  }

  @Test
  public void heartbeatsFlowAndSilenceRejoins() throws Exception {
    int port = TestPeers.freePort();
    StubTracker stub = stub(port, 0);
    // Short heartbeat settings let 3 heartbeats arrive well within 5 seconds and make the loss of
    // the tracker show quickly.
    Core core = joined(port, "hbg_interval", "200", "hbg_timeout", "1500");
    TestPeers.await(5000, () -> count(stub, HeartBeatMsg.class) >= 3);
    stub.close();
    // With the stub closed, heartbeats go unanswered until the status drops to 1.
    TestPeers.await(5000, () -> core.tracker.connectionStatus() == 1);
    // The new stub on the same port starts with an empty log, so one JoinMsg shows the peer
    // rejoined exactly once.
    StubTracker back = stub(port, 0);
    TestPeers.await(5000, () -> core.tracker.connectionStatus() == 2);
    assertEquals(1, count(back, JoinMsg.class));
  }

  @Test
  public void leaveWaitsForTheAck() throws Exception {
    int port = TestPeers.freePort();
    StubTracker stub = stub(port, 0);
    Core core = joined(port);
    core.leave();
    // Asserted without polling, so this holds only if leave returns after the LeaveAck has been
    // handled.
    assertEquals(1, count(stub, LeaveMsg.class));
    assertFalse(core.tracker.is_outstanding_msg());
  }

  @Test
  public void statIsSentUntilAcknowledged() throws Exception {
    int port = TestPeers.freePort();
    StubTracker stub = stub(port, 0);
    Core core = joined(port);
    core.tracker.sendStatMsg(new StatMsg(core.connMgr.getSelf(), (byte) 1, "a stat"));
    TestPeers.await(70000, () -> stub.received.stream()
        .anyMatch(m -> m instanceof StatMsg && ((StatMsg) m).getText().equals("a stat")));
    // Reads the private statMsgs field by reflection. An empty vector is taken to mean every stat
    // was acknowledged.
    Field pending = Tracker.class.getDeclaredField("statMsgs");
    pending.setAccessible(true);
    TestPeers.await(5000, () -> {
        try {
          return ((Vector<?>) pending.get(core.tracker)).isEmpty();
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      });
  }

  @Test
  public void locationFromItsWindowIsKeptAndReturnedOnJoin() throws Exception {
    int port = TestPeers.freePort();
    StubTracker stub = stub(port, 0);
    Core core = joined(port);
    // invokeAndWait builds and drives the Swing window on the event thread and returns only when
    // that is done.
    SwingUtilities.invokeAndWait(() -> {
        UpdateLocationFrame frame = new UpdateLocationFrame(
            new Configuration(tmp.getRoot() + "/ui.xml", null), core.connMgr);
        // The fields are found by position inside the first child of the content pane, so changing
        // the frame's layout breaks these casts.
        JPanel fields = (JPanel) frame.getContentPane().getComponent(0);
        ((JTextField) fields.getComponent(1)).setText("Ottawa");
        ((JTextField) fields.getComponent(3)).setText("ON");
        ((JTextField) fields.getComponent(5)).setText("CA");
        Component button = frame.getContentPane().getComponent(1);
        // A synthetic MOUSE_CLICKED with a click count of 1 is dispatched straight to the button.
        button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        frame.dispose();
      });
    InetSocketAddress self = core.connMgr.getSelf().getPubAddr();
    // The stub stores locations by sender address, and the peer's public address is expected to be
    // that sender.
    TestPeers.await(5000, () -> stub.locations.containsKey(self));
    // An explicit join makes the stub send a JoinAck that carries the stored location.
    core.tracker.join();
    TestPeers.await(5000, () -> core.tracker.getCity().equals("Ottawa"));
    assertEquals("ON", core.tracker.getRegion());
    assertTrue(core.tracker.getCountry().equals("CA"));
  }
}
