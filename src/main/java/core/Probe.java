/*
 * Measures batches of peers on a background daemon thread and reports the results to the tracker
 * as stat messages. addTarget appends a target to a queue under the Probe's monitor and wakes the
 * worker. The worker takes the oldest target and pings each peer, and also traceroutes each one
 * when the target's path flag is set. It then hands Tracker.sendStatMsg one type-2 message with
 * all successful pings and one type-3 message for each successful path. Only the queue access is
 * locked, so network waits never block addTarget.
 */
package core;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

import util.FileId;
import util.Peer;
import util.msg.StatMsg;

public class Probe { 
    private PingSocket ping;
    /**
     * FIFO queue shared with addTarget and guarded by the Probe monitor; the worker always takes
     * index 0.
     */
    private Vector<PingTarget> targets;
    private Peer self;
    private Tracker tracker;
    private Logger logger;

    public Probe(Peer self,
                 Tracker tracker,
                 Logger logger,
                 boolean debug) throws IOException { 

        this.self = self;
        this.tracker = tracker;
        this.logger = logger;
        // Probes are sent from this peer's private address.
        ping = new PingSocket(this.self.getPriAddr().getAddress(), logger, debug);
        targets = new Vector<PingTarget>(); 
        Thread t = new Thread(new Runnable() { 
                @Override
                public void run () { 
                    while (true) { 
                        PingTarget target;
                        synchronized(Probe.this) { 
                            if(targets.size() <= 0) { 
                                try { 
                                    // Releases the monitor until addTarget calls notifyAll.
                                    Probe.this.wait();
                                } catch(InterruptedException e) {; }
                            }
                            target = targets.get(0);
                            targets.remove(0);
                        }
                        // A target with no peer list is dropped without sending anything.
                        if(target.peers == null)
                            continue;
                        PingResult [] results = new PingResult[target.peers.length];
                        PathResult [] resultsP = new PathResult[target.peers.length];
                        for(int i = 0; i < target.peers.length; i++) { 
                            if(target.path) { 
                                try { 
                                    resultsP[i] = ping.traceroute(target.peers[i]);
                                } catch(IOException ioe) { 
                                    logger.info("Unable to generate path result: " + ioe);
                                    // A failed traceroute becomes the NULL_PR marker, which is
                                    // skipped when sending.
                                    resultsP[i] = PathResult.NULL_PR;
                                }
                                resultsP[i].self = self;
                                resultsP[i].media = target.media;
                            }
                            try { 
                                results[i] = ping.ping(target.peers[i]);
                            } catch(IOException ioe) { 
                                logger.info("Unable to generate ping result: " + ioe);
                                results[i] = PingResult.NULL_PR;
                            }
                            results[i].self = self;
                            results[i].media = target.media;
                        }
                        
                        String r = new String();
                        for(int i = 0; i < target.peers.length; i++) { 
                            // Failed pings are found by identity with NULL_PR and left out of the
                            // report. For example, with three peers where the second fails, r
                            // holds two lines.
                            if(results[i] == PingResult.NULL_PR) { 
                                ;
                            } else 
                                r += results[i].toString() + "\n"; 
                        }
                        // Drops only the trailing newline, so the lines stay separated.
                        if(r.endsWith("\n"))
                            r = r.substring(0, r.lastIndexOf("\n"));
                        logger.info("Sending: \n" + r + " \n");
                        // Sent even when every ping failed and r is empty.
                        tracker.sendStatMsg(new StatMsg(self, (byte) 2, r));
                        if(target.path) { 
                            for(int i = 0; i < target.peers.length; i++) { 
                                if(resultsP[i] == PathResult.NULL_PR) 
                                    continue;
                                String rP = resultsP[i].toString();
                                logger.info("Sending: \n" + rP + "\n");
                                tracker.sendStatMsg(new StatMsg(self, (byte) 3, rP));
                            }
                        }
                    } // forever...
                }
            });
        // Daemon, so this endless loop does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Synchronized so the queue add and notifyAll use the same monitor the worker waits on.
     */
    public synchronized void addTarget(Peer [] list, FileId media, boolean path) { 
        PingTarget t = new PingTarget(); 
        t.media = media;
        t.peers = list;
        t.path = path;
        targets.add(t);
        this.notifyAll();
    }
}
