package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ui.InSessionTableModel;
import util.FileId;
import util.Peer;
import util.monitor.ConnMonitor;
import util.msg.Msg;
import util.msg.NATConnMsg;

/**
 * The peer's connections: control messages over UDP on the peer's address, an HTTP server there
 * that gives other peers the pieces held (GET /piece/media URL), and one on localhost:forward_port
 * that gives the local media player its media (GET /media URL).
 */
public class ConnMgr {
  private final Logger logger = Logger.getLogger("pCDN.peer.ConnMgr");
  private final Configuration configuration;
  private final Map<FileId, InSession> sessions;
  private final DiskMgr diskMgr;
  private final Peer self;
  private final DatagramSocket socket;
  private final InSessionTableModel inSessionTableModel;
  private volatile Tracker tracker;

  /**
   * Binds the peer's address (preferred_client_ip, client_port) and forward_port, and starts
   * serving.
   * @param configuration the configuration
   * @param sessions the sessions, by media
   * @param diskMgr the media directory
   * @param plab true when there are no windows, and so no sessions table
   * @throws IOException when an address can't be bound
   */
  public ConnMgr(Configuration configuration, Map<FileId, InSession> sessions, DiskMgr diskMgr,
                 boolean plab) throws IOException {
    this.configuration = configuration;
    this.sessions = sessions;
    this.diskMgr = diskMgr;
    self = new Peer(new InetSocketAddress(configuration.getIp(Configuration.PREFERRED_CLIENT_IP),
        configuration.getInteger(Configuration.CLIENT_PORT)));
    inSessionTableModel = plab ? null : new InSessionTableModel();
    socket = new DatagramSocket(self.getPriAddr());
    serve(self.getPriAddr(), this::servePiece);
    serve(new InetSocketAddress(InetAddress.getLoopbackAddress(),
        configuration.getInteger(Configuration.FORWARD_PORT)), this::servePlayer);
    Thread t = new Thread(this::receive, "ConnMgr");
    t.setDaemon(true);
    t.start();
  }

  private void serve(InetSocketAddress addr, HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(addr, 0);
    server.createContext("/", handler);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** @return this peer */
  public Peer getSelf() {
    return self;
  }

  /** @return the tracker */
  public Tracker getTracker() {
    return tracker;
  }

  /** @param tracker the tracker that control messages go to */
  void setTracker(Tracker tracker) {
    this.tracker = tracker;
  }

  /** @return the sessions table, null with no windows */
  public InSessionTableModel getInSessionTableModel() {
    return inSessionTableModel;
  }

  /**
   * @return the trackers of trackerlist_url (host:port a line, # for comments), empty when it
   *         can't be read
   */
  public Vector<Peer> getTrackerListFromURL() {
    Vector<Peer> list = new Vector<Peer>();
    String url = configuration.getString(Configuration.TRACKERLIST_URL);
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
          continue;
        int colon = line.lastIndexOf(':');
        list.add(new Peer(new InetSocketAddress(line.substring(0, colon),
            Integer.parseInt(line.substring(colon + 1)))));
      }
    } catch (IOException | RuntimeException e) {
      logger.info("Unable to read the tracker list " + url + ": " + e);
      return new Vector<Peer>();
    }
    return list;
  }

  /**
   * Sends a message in one datagram to the peer's public address.
   */
  public void sendUDPMsg(Msg msg, Peer peer, ConnMonitor monitor) {
    byte[] data = Msg.encode(msg);
    try {
      socket.send(new DatagramPacket(data, data.length, peer.getPubAddr()));
    } catch (IOException e) {
      logger.info("Unable to send " + msg + " to " + peer + ": " + e);
    }
  }

  /**
   * Pokes the other peer on the tracker's behalf, so that it downloads the media from this one.
   */
  public void startRevPokePeer(Peer other, FileId media) {
    sendUDPMsg(new NATConnMsg(self, media, 2, other), other, null);
  }

  private void receive() {
    byte[] buf = new byte[65536];
    while (true) {
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      try {
        socket.receive(packet);
        Msg msg = Msg.decode(buf, packet.getLength());
        if (msg instanceof NATConnMsg && ((NATConnMsg) msg).getCommand() == 2)
          poked(msg.getReqPeer(), msg.getReqMedia());
        else
          tracker.procCtrlMsg(msg);
      } catch (IOException | RuntimeException e) {
        logger.info("Dropped a datagram: " + e);
      }
    }
  }

  /** A holder poked this peer: it becomes a sender of the media's session. */
  private void poked(Peer holder, FileId media) {
    InSession s;
    synchronized (sessions) {
      s = sessions.get(media);
    }
    if (s == null)
      return;
    if (!s.hasActPeer(holder) && !s.hasBkupPeer(holder))
      s.addPeer(new SndPeer(holder, this, configuration));
    s.poke();
  }

  /**
   * @return the session of the media URL, null when there is none and none is made: one is made
   *         when asked for, or when the complete file is held, which sets its meta
   */
  private InSession session(String url, boolean create) {
    FileId id = new FileId(url);
    File complete = diskMgr.getFile(url);
    synchronized (sessions) {
      InSession s = sessions.get(id);
      if (s == null && (create || complete.exists())) {
        s = new InSession(id, this, configuration);
        sessions.put(id, s);
      }
      if (s != null && !s.getBufMgr().isReady() && complete.exists()) {
        String type = URLConnection.guessContentTypeFromName(url);
        s.getBufMgr().setMeta(url, complete.length(),
            type != null ? type : "application/octet-stream", diskMgr);
      }
      return s;
    }
  }

  /** GET /piece/media URL: the piece, 404 when it is not held. */
  private void servePiece(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().toString();
    int slash = path.indexOf('/', 1);
    byte[] data = null;
    try {
      InSession s = session(path.substring(slash + 1), false);
      if (s != null)
        data = s.getBufMgr().getPiece(Integer.parseInt(path.substring(1, slash)));
    } catch (RuntimeException e) {
      logger.info("Bad piece request " + path + ": " + e);
    }
    if (data == null) {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    ex.sendResponseHeaders(200, data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }

  /**
   * GET /media URL: the media, streamed in order as its pieces arrive; 404 when the tracker
   * refuses it or does not answer within conn_timeout_in_sec.
   */
  private void servePlayer(HttpExchange ex) throws IOException {
    String url = ex.getRequestURI().toString().substring(1);
    long timeoutMs = configuration.getInteger(Configuration.CONN_TIMEOUT_IN_SEC) * 1000L;
    BufMgr buf = session(url, true).getBufMgr();
    try {
      if (!buf.isReady())
        tracker.query(new FileId(url));
      if (!buf.waitReady(timeoutMs)) {
        ex.sendResponseHeaders(404, -1);
        ex.close();
        return;
      }
      ex.getResponseHeaders().set("Content-Type", buf.getContentType());
      ex.sendResponseHeaders(200, buf.getLength());
      try (OutputStream out = ex.getResponseBody()) {
        for (int i = 0; i < buf.getNumberPieces(); i++) {
          byte[] data = buf.waitPiece(i, timeoutMs);
          if (data == null)
            throw new IOException("Piece " + i + " of " + url + " did not arrive");
          out.write(data);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      ex.close();
    }
  }

  /**
   * @return a connection to the URL with the given connect and read timeout
   */
  static HttpURLConnection open(String url, int timeoutMs) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(timeoutMs);
    c.setReadTimeout(timeoutMs);
    return c;
  }
}
