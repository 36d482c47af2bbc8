/*
 * A stand-in for the tracker, a server that this project only talks to. It keeps the peers that
 * joined, who holds which media, and the locations sent, and answers with the project's own
 * util.msg classes. Start: java tracker.StubTracker <udp port> [-index N] <media URL>...
 * where N is its position in the peers' tracker list (0 by default) and the URLs are the media
 * that it may hand out.
 */
package tracker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import util.FileId;
import util.Peer;
import util.msg.HeartBeatMsg;
import util.msg.JoinAckMsg;
import util.msg.JoinMsg;
import util.msg.LeaveAckMsg;
import util.msg.LeaveMsg;
import util.msg.Msg;
import util.msg.NATConnMsg;
import util.msg.QueryMsg;
import util.msg.ResponseMsg;
import util.msg.StatAckMsg;
import util.msg.StatMsg;
import util.msg.UpdateIPGeoLocMsg;

/**
 * The stand-in tracker: one UDP socket, one thread.
 */
public class StubTracker implements Runnable {
  private record Meta(long length, String type) { }

  private final DatagramSocket socket;
  private final Peer self;
  private final int index;
  private final Map<FileId, String> media = new HashMap<FileId, String>();
  private final Map<FileId, Meta> metas = new HashMap<FileId, Meta>();
  private final Map<InetSocketAddress, Peer> peers = new HashMap<InetSocketAddress, Peer>();
  private final Map<FileId, Set<InetSocketAddress>> holders = new HashMap<FileId, Set<InetSocketAddress>>();
  /** The locations sent (city, region, country), by the address they came from. */
  public final Map<InetSocketAddress, String[]> locations = new ConcurrentHashMap<InetSocketAddress, String[]>();
  /** Every message received, in order. */
  public final List<Msg> received = new CopyOnWriteArrayList<Msg>();

  /**
   * Binds the port and starts answering.
   * @param port the UDP port
   * @param index its position in the peers' tracker list
   * @param urls the media that it may hand out
   */
  public StubTracker(int port, int index, List<String> urls) throws SocketException {
    socket = new DatagramSocket(port);
    self = new Peer(new InetSocketAddress(port));
    this.index = index;
    for (String url : urls)
      media.put(new FileId(url), url);
    new Thread(this, "StubTracker " + port).start();
  }

  /** Stops answering and frees the port. */
  public void close() {
    socket.close();
  }

  @Override
  public void run() {
    byte[] buf = new byte[65536];
    while (!socket.isClosed()) {
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      try {
        socket.receive(packet);
        Msg msg = Msg.decode(buf, packet.getLength());
        received.add(msg);
        handle(msg, (InetSocketAddress) packet.getSocketAddress());
      } catch (IOException e) {
        if (!socket.isClosed())
          System.out.println("Dropped a datagram: " + e);
      }
    }
  }

  private void handle(Msg msg, InetSocketAddress from) throws IOException {
    FileId id = msg.getReqMedia();
    if (msg instanceof JoinMsg) {
      peers.put(from, new Peer(from));
      for (FileId held : ((JoinMsg) msg).getPreloaded())
        holders.computeIfAbsent(held, k -> new HashSet<InetSocketAddress>()).add(from);
      String[] loc = locations.getOrDefault(from, new String[] {"", "", ""});
      send(new JoinAckMsg(self, id, index, loc[0], loc[1], loc[2], ((JoinMsg) msg).getPeerId(), from), from);
    } else if (msg instanceof QueryMsg) {
      query(id, from);
    } else if (msg instanceof LeaveMsg) {
      peers.remove(from);
      for (Set<InetSocketAddress> h : holders.values())
        h.remove(from);
      send(new LeaveAckMsg(self, id), from);
    } else if (msg instanceof StatMsg) {
      System.out.println("Stat from " + from + ": " + ((StatMsg) msg).getText());
      send(new StatAckMsg(self, ((StatMsg) msg).getSequence()), from);
    } else if (msg instanceof HeartBeatMsg) {
      send(new HeartBeatMsg(self), from);
    } else if (msg instanceof UpdateIPGeoLocMsg) {
      UpdateIPGeoLocMsg u = (UpdateIPGeoLocMsg) msg;
      locations.put(from, new String[] {u.getCity(), u.getRegion(), u.getCountry()});
      System.out.println("Location of " + from + ": " + Arrays.toString(locations.get(from)));
    }
  }

  /** Answers a query: refused for a media not in its list, else its holders and meta. */
  private void query(FileId id, InetSocketAddress from) throws IOException {
    String url = media.get(id);
    if (url == null) {
      send(new ResponseMsg(self, id, (char) 1, new Peer[0], (char) 0, null, 0, null), from);
      return;
    }
    Set<InetSocketAddress> h = holders.computeIfAbsent(id, k -> new HashSet<InetSocketAddress>());
    List<Peer> senders = new ArrayList<Peer>();
    for (InetSocketAddress a : h)
      if (!a.equals(from) && peers.containsKey(a))
        senders.add(peers.get(a));
    h.add(from);
    Meta meta = metas.get(id);
    if (meta == null) {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod("HEAD");
      meta = new Meta(c.getContentLengthLong(), c.getContentType());
      if (meta.type() != null)
        metas.put(id, meta);
    }
    Peer requester = peers.getOrDefault(from, new Peer(from));
    for (Peer s : senders)
      send(new NATConnMsg(self, id, 1, requester), s.getPubAddr());
    send(new ResponseMsg(self, id, (char) 0, senders.toArray(new Peer[0]),
        senders.isEmpty() ? (char) 0 : (char) 2, url, meta.length(), meta.type()), from);
  }

  private void send(Msg msg, InetSocketAddress to) throws IOException {
    byte[] data = Msg.encode(msg);
    socket.send(new DatagramPacket(data, data.length, to));
  }

  /**
   * Starts the stand-in tracker.
   * @param args the UDP port, optionally -index N, then the media URLs
   */
  public static void main(String[] args) throws IOException {
    int first = 1;
    int index = 0;
    if (args.length > 2 && args[1].equals("-index")) {
      index = Integer.parseInt(args[2]);
      first = 3;
    }
    new StubTracker(Integer.parseInt(args[0]), index, Arrays.asList(args).subList(first, args.length));
  }
}
