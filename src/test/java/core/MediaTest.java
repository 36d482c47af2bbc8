/*
 * Serves random media from a JDK HttpServer on loopback, runs a StubTracker that knows its URL,
 * and starts peers through TestPeers, then fetches the media through a peer's player port with the
 * media URL as path. The tests cover a first download from the origin, a download from a preloaded
 * peer after the origin stops, a command-1 NATConnMsg adding its holder as a sender, and 404 for a
 * URL the tracker does not list.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import tracker.StubTracker;
import util.FileId;
import util.msg.NATConnMsg;

/**
 * Media through peers: a generated media of a few pieces on a JDK web server, the stand-in
 * tracker, and peers on loopback.
 */
public class MediaTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * 3 MiB plus 12345 bytes: with 1 MiB pieces this gives pieces 0 to 3, the last 12345 bytes long.
   */
  private final byte[] media = new byte[3 * 1024 * 1024 + 12345];
  private HttpServer origin;
  private StubTracker stub;
  private int trackerPort;
  private String url;

  @Before
  public void start() throws Exception {
    // A fixed seed makes the content the same on every run.
    new Random(7).nextBytes(media);
    // Port 0 lets the system choose a free port, read back below for the URL.
    origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    origin.createContext("/", ex -> {
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        if (ex.getRequestMethod().equals("HEAD")) {
          ex.getResponseHeaders().set("Content-Length", "" + media.length);
          // A length of -1 sends no body, so HEAD gets the length only from the header.
          ex.sendResponseHeaders(200, -1);
        } else {
          ex.sendResponseHeaders(200, media.length);
          ex.getResponseBody().write(media);
        }
        ex.close();
      });
    origin.start();
    // This exact string identifies the media, since its FileId is the MD5 of the URL.
    url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/video.mp4";
    trackerPort = TestPeers.freePort();
    stub = new StubTracker(trackerPort, 0, Arrays.asList(url));
  }

  @After
  public void stop() {
    origin.stop(0);
    stub.close();
  }

  /** Starts a peer whose player port is given, in the given folder. */
  private Core peer(File dir, int playerPort, boolean plab) throws Exception {
    // The forward port is the player port requests are sent to, and media are stored under the
    // peer's own folder.
    return TestPeers.start(dir, plab, new int[] {trackerPort},
        Configuration.FORWARD_PORT, "" + playerPort,
        Configuration.MEDIA_DIRECTORY, new File(dir, "media").getPath());
  }

  private static HttpURLConnection get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // A 20 s read timeout makes a stalled download fail instead of hanging the test.
    c.setReadTimeout(20000);
    return c;
  }

  private static byte[] read(HttpURLConnection c) throws Exception {
    try (InputStream in = c.getInputStream()) {
      return in.readAllBytes();
    }
  }

  @Test
  public void firstPeerTakesNewContentFromTheOrigin() throws Exception {
    File dir = tmp.newFolder();
    int playerPort = TestPeers.freePort();
    Core core = peer(dir, playerPort, false);
    HttpURLConnection c = get("http://localhost:" + playerPort + "/" + url);
    assertArrayEquals(media, read(c));
    assertEquals("video/mp4", c.getContentType());
    // The media is stored under its URL-encoded URL, and no .part file remains once it is
    // complete.
    String name = URLEncoder.encode(url, StandardCharsets.UTF_8);
    TestPeers.await(5000, () -> new File(dir, "media/" + name).exists());
    assertFalse(new File(dir, "media/" + name + ".part").exists());
    TestPeers.await(5000, () -> core.connMgr.getInSessionTableModel().getRowCount() == 1
        && Integer.valueOf(100).equals(core.connMgr.getInSessionTableModel().getValueAt(0, 2)));
    assertEquals(url, core.connMgr.getInSessionTableModel().getValueAt(0, 0));
  }

  @Test
  public void secondPeerDownloadsFromAPreloadedOneWithTheOriginStopped() throws Exception {
    File first = tmp.newFolder();
    // Writing the media before the peer starts makes the holder begin with it complete.
    File held = new File(first, "media/" + URLEncoder.encode(url, StandardCharsets.UTF_8));
    held.getParentFile().mkdirs();
    Files.write(held.toPath(), media);
    Core holder = peer(first, TestPeers.freePort(), true);
    TestPeers.await(5000, () -> holder.tracker.connectionStatus() == 2);
    String pieces = "http://" + holder.connMgr.getSelf() + "/";
    // Piece 3 starts at 3 << 20 = 3145728 and holds the last 12345 bytes; piece 4 is past the end
    // and gives 404.
    assertArrayEquals(Arrays.copyOfRange(media, 3 << 20, media.length), read(get(pieces + "3/" + url)));
    assertEquals(404, get(pieces + "4/" + url).getResponseCode());
    holder.tracker.query(new FileId(url));
    TestPeers.await(5000, () -> holder.tracker.connectionStatus() == 2);
    // With the origin stopped, the second peer's copy can come only from the holder, which
    // hasActPeer then confirms.
    origin.stop(0);
    int playerPort = TestPeers.freePort();
    Core second = peer(tmp.newFolder(), playerPort, true);
    assertArrayEquals(media, read(get("http://localhost:" + playerPort + "/" + url)));
    assertTrue(second.sessions.get(new FileId(url)).hasActPeer(holder.connMgr.getSelf()));
  }

  @Test
  public void pokeFromAHolderAddsItAsASender() throws Exception {
    int playerPort = TestPeers.freePort();
    Core waiting = peer(tmp.newFolder(), playerPort, true);
    // The waiting peer first downloads the media so that a session for it exists.
    assertArrayEquals(media, read(get("http://localhost:" + playerPort + "/" + url)));
    Core holder = peer(tmp.newFolder(), TestPeers.freePort(), true);
    FileId id = new FileId(url);
    // The command-1 message is handed straight to the holder's tracker connection, naming the
    // waiting peer as the one to poke.
    holder.tracker.procCtrlMsg(new NATConnMsg(holder.tracker.getPeer(), id, 1, waiting.connMgr.getSelf()));
    TestPeers.await(5000, () -> waiting.sessions.get(id).hasActPeer(holder.connMgr.getSelf()));
  }

  @Test
  public void refusedMediaIsNotFound() throws Exception {
    int playerPort = TestPeers.freePort();
    peer(tmp.newFolder(), playerPort, true);
    // "other.mp4" is not in the tracker's list, so the player answers 404.
    String other = url.replace("video", "other");
    assertEquals(404, get("http://localhost:" + playerPort + "/" + other).getResponseCode());
  }
}
