package core;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

import ui.SessionItem;

import util.FileId;
import util.HeartBeatGen;
import util.HeartBeatObserver;
import util.HeartBeatSender;
import util.Peer;
import util.PeerId;
import util.monitor.ConnMonitor;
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

public class Tracker extends ConnMonitor implements HeartBeatObserver, 
													HeartBeatSender { 
	Timer timer;
    private Logger logger;
    private Peer self;
    private Peer tracker;
    private Peer backup_tracker;
    private Peer current_tracker;
    private Vector<Peer> tracker_list;
    private int prim_index; 
    private static int RETRIES_LIMIT = 6;

	private Map<FileId,InSession> inSsn;
	private ConnMgr connMgr;
	private DiskMgr diskMgr;
	private Core core;
	private Configuration configuration;
	private PeerId peerId;

    private Vector<PendingStatMsg> statMsgs;
    private Vector<PendingReliableMsg> reliableMsgs;
    private String city = "";
    private String region = "";
    private String country = "";


    public boolean stopSending = false;
    
	private Probe probe;
	private HeartBeatGen hbg;
	private boolean plab;
	private ResourceBundle messages;

	public void registerProbe(Probe probe) { 
		this.probe = probe;
	}

    public String getCity() { 
        return city;
    }
    public String getRegion() { 
        return region;
    }
    public String getCountry() { 
        return country;
    }
    
    boolean set_prim(int new_prim_index) { 
        if (new_prim_index >= 0 && new_prim_index < tracker_list.size()) {
            logger.info("Set prim tracker, old prim_index: "+prim_index+" new_prim_index: "+new_prim_index+" tracker_list.size(): "+tracker_list.size());
            synchronized(reliableMsgs) {
                prim_index = new_prim_index;
                current_tracker = tracker_list.get(prim_index);
                hbg.updateOther(current_tracker.getPubAddr());
                // start to have msg to send
                stopSending = false;
                reset_retry();
            }
            return true;
        }
        else {
            logger.info("Unable to set prim tracker, old prim_index: "+prim_index+" new_prim_index: "+new_prim_index+" tracker_list.size(): "+tracker_list.size()+" ignore it.");
            return false;
        }
    }
    boolean inc_prim() { 
        boolean status = false;
        prim_index ++;
        
        if(prim_index == tracker_list.size()) { 
            // all trackers failed: stop sending until the next rejoin
            stopSending = true;
            disconnected ();
            prim_index = 0;
            // all reliableMsgs may be cleared
            // because no tracker is left
            reliableMsgs.removeAllElements();
            core.displayMessage(messages.getString("Tray_No_Server"));
            logger.info("All trackers tried and failed, dropped all reliable UDP messages.");
            status = true;
        }
        
        current_tracker = tracker_list.get(prim_index);

        // if there are messages pending, reset their retransmission counters:
        // who knows, we might be rescued by subsequent trackers
        reset_retry();
        
        return status;
    }

    // reset retry counters for all pending messages
    void reset_retry() { 
        synchronized(reliableMsgs) { 
        	if(reliableMsgs.size() <= 0)
        		return;
        	Iterator<PendingReliableMsg> it = reliableMsgs.iterator();
            while(it.hasNext())  
            	it.next().retries = RETRIES_LIMIT;
        }        
    }



    public Tracker (Map<FileId,InSession> _inSsn, ConnMgr _connMgr, Core _core, DiskMgr _diskMgr, Configuration _configuration, boolean _plab, Vector<Peer> _tracker_list, Peer _self) { 
    	// init_tracker_list
		prim_index = 0;
		this.tracker_list = _tracker_list;
		  
		logger = Logger.getLogger("pCDN.peer.Tracker");
		if(tracker_list.size() > 0 )
			this.current_tracker = tracker_list.get(prim_index);
		else
			this.current_tracker = _self;
    	
		inSsn = _inSsn;
		connMgr = _connMgr;
		core = _core;
		diskMgr = _diskMgr;
		configuration = _configuration;
		plab = _plab;
		probe = null;
		this.self = _self;
		
		messages = configuration.getResourceBundle();
        peerId = new PeerId();
		// Construct a HeartBeatGen to keep track of the tracker
        int hbg_timeout = configuration.getInteger("hbg_timeout");
        int hbg_intval = configuration.getInteger("hbg_interval");
		hbg = new HeartBeatGen(connMgr, this, this, current_tracker.getPubAddr(), new HeartBeatMsg(_self), hbg_timeout, hbg_intval);
		
		// Stats task
		timer = new Timer(true);
		statMsgs = new Vector<PendingStatMsg>();
		TimerTask task = new TimerTask() {
			public void run() {
				synchronized(statMsgs) {
    				if(statMsgs.size() <= 0)
    					return;
    				for(PendingStatMsg statMsg: statMsgs)
						Tracker.this.sendMsg(statMsg.statMsg);
    			}
			}
		};
                // resend pending stat msgs every 60s
		timer.scheduleAtFixedRate(task, 60*1000L, 60*1000L);
		
		// Reliable msgs
		reliableMsgs = new Vector<PendingReliableMsg>();
        task = new TimerTask() { 
                public void run() { 
            		synchronized(reliableMsgs) {

            			// no tracker known: drop all pending reliableMsgs
            			if(tracker_list.size() == 0) {
                			stopSending = true;
                			disconnected ();
                            prim_index = 0;
                            reliableMsgs.removeAllElements();
                            return;
                        }
	                            			
            			if(stopSending && reliableMsgs.size() <= 0)
            				return;

            			// after sending was stopped, queue a fresh join in front
                        if(stopSending) { 
                        	stopSending = false;
                        	PendingReliableMsg prm = new PendingReliableMsg();
                            FileId [] prefiles = diskMgr.getPreloaded();
                            if(prefiles != null) { 
                            	prm.msg = new JoinMsg(connMgr.getSelf(), peerId, prefiles);
                            } else { 
                            	prm.msg = new JoinMsg(connMgr.getSelf(), peerId, new FileId[0]);
                            }
                            prm.retries = RETRIES_LIMIT; 
                            reliableMsgs.insertElementAt(prm, 0);
                        }
                    
                    Iterator<PendingReliableMsg> it = reliableMsgs.iterator();
                    while(it.hasNext()) { 
                    	PendingReliableMsg prm = it.next();
                    	sendMsg(prm.msg);
                    	prm.retries--;
                    	if(prm.retries < 0) { 
                                // current tracker is not answering! Let's try next one..
                                inc_prim();
                                break;
                    	}
                    }
                }
}
            };
        timer.scheduleAtFixedRate(task, 1000L, 1000L);
        
        task = new TimerTask() { 
        		public void run() {
                    // after all trackers failed, reload the tracker list and rejoin
                	if(stopSending){
        				stopSending = false;
                        setTrackerList(connMgr.getTrackerListFromURL());       
                        if(tracker_list.size() == 0)
                            core.displayMessage(messages.getString("Tray_No_Server"));
                        else
                            join();
        		    }
        		}
        	};
        // first after 2 min, then every 10 min
        timer.scheduleAtFixedRate(task, 2*60*1000L, 600*1000L);
        
    }
    
    public Peer getPeer() { 
    	return current_tracker;
    }

    public void procCtrlMsg(Msg msg)  { 
        Peer reqPeer = msg.getReqPeer();
        FileId reqMedia = msg.getReqMedia();
        incRcvCtrlMsg();
        incRcvCtrlByte(msg.getLength());

    	System.out.println("Some msg rcvd: " + msg.toString());
        
        // news from tracker; reset counter
        hbg.updateLastSeen();
    	
        // Process RESPONSE
    	if(msg instanceof ResponseMsg) { 
    		procResponseMsg((ResponseMsg)msg);
            ackReliableMsg(msg);
    	} else
    		// Process JOINACK
    	if(msg instanceof JoinAckMsg) {
            // could be a primary tracker change

            if (true == set_prim(
                    ((JoinAckMsg) msg).getPrimaryTrackerIndex())) {
                city = ((JoinAckMsg) msg).getCity();
                region = ((JoinAckMsg) msg).getRegion();
                country = ((JoinAckMsg) msg).getCountry();
                peerId = ((JoinAckMsg) msg).getPeerId();
                InetSocketAddress epPub = ((JoinAckMsg) msg).getPubAddr();
	        	connMgr.getSelf().setPubAddr(epPub);

	            // Set up the heartbeat sender --- send only after the public address is updated
                connected ();
                hbg.updateMsg(new HeartBeatMsg(connMgr.getSelf()));
                hbg.startTimer();
            }

            ackReliableMsg(msg);
    	} else
    		// Process LEAVEACK
    	if(msg instanceof LeaveAckMsg) {
    		logger.info("Tracker removes us from the active peer list.");

                disconnected ();
                
                // remove exit msg from sending queue
                ackReliableMsg(msg);
            
    	} 
    	else if (msg instanceof HeartBeatMsg) ;
    	else if (msg instanceof NATConnMsg && ((NATConnMsg)msg).getCommand() == 1)
            connMgr.startRevPokePeer(((NATConnMsg)msg).getOther(), reqMedia);

        // Process STATS Ack
        else if (msg instanceof StatAckMsg)
            ackStatMsg((StatAckMsg)msg);
    	else logger.info("Msg from: " + reqPeer.toString() + " regarding file: " + reqMedia.toString() + " is discarded by Tracker.procCtrlMsg().");
    }
    
    public void setTrackerList(Vector<Peer> _tracker_list) { 
    	this.tracker_list = _tracker_list;
        prim_index = 0;
  
        if(this.tracker_list.size() > 0 )
            current_tracker = tracker_list.get(prim_index);
        else
            current_tracker = self;
    }

    private void procResponseMsg (ResponseMsg msg) { 
		// Permission denied?
		if(msg.getStatusCode() == '\u0001') { 
			core.displayMessage(messages.getString("Tray_No_Permission"));
			return;
		}

        FileId reqMed = msg.getReqMedia();
        Peer [] list = msg.getSenders();
        
        // stats task needed?
        char statsCode = msg.getStatsCode();
        if(statsCode == '\u0001') {
        	if (probe != null)
        		probe.addTarget(list, reqMed, false);
        } else if(statsCode == '\u0002') {
        	if (probe != null)
        		probe.addTarget(list, reqMed, true);
        }
        
        String name = msg.getMediaURL();
        long length = msg.getMediaLength();
        String type = msg.getContentType();
    	
        // something wrong?
        if(name == null || type == null) 
        	return;
    	
        synchronized(inSsn) {
    		// does InSsn contain media?
    		if(inSsn.containsKey(reqMed)) { 

    			// yes: populate bufmgr + start download
    			InSession inSsnObj = inSsn.get(reqMed);
    			BufMgr bufMgr = inSsnObj.getBufMgr();
    	        if(!bufMgr.isReady())
    	            bufMgr.setMeta(name, length, type, diskMgr);

                if(!plab)
    	        	connMgr.getInSessionTableModel().addActSession(new SessionItem(reqMed,
						bufMgr.getURL(), 
						inSsnObj.getSessionTime(), 
						bufMgr.nextNeededNumber()==-1? 100: (int)((bufMgr.nextNeededNumber()*100.0)/bufMgr.getNumberPieces()),
						true,
						inSsnObj.getPeerTableModel()));

    	        // add all the senders
    	        if(list.length > 0)
    	        	for(int i = 0; i < list.length; i++)
    	        		// make sure not to duplicate peers in act/bkup
    	        		if(inSsnObj.hasActPeer(list[i]) || inSsnObj.hasBkupPeer(list[i])) { 
    	        			logger.info("Skipped peer: " + list[i]);
    	        		} else {
    	        			inSsnObj.addPeer(new SndPeer(list[i], connMgr, configuration));
    	        			logger.info("Added peer: " + list[i]);
    	        		}

    	        // if no peers, then wait for others to poke us
    	        if(list.length == 0 || (list.length == 1 && connMgr.getSelf().equals(list[0]))) {
    	        	inSsnObj.enableNewContent();
    	        }

    	        // insSsn is the state object: change it to download
    	        inSsnObj.switchToDownload();
    	        inSsnObj.poke();
    		} else {
    			logger.info("InSsn does not contain the subject media.");
    		}
    	}
    }

    /*** Stats handling ***/
    public void sendStatMsg(StatMsg msg) { 
    	msg.setSequence();

    	PendingStatMsg pstatMsg = new PendingStatMsg();
    	pstatMsg.statMsg = msg;

    	synchronized(statMsgs) {
    		statMsgs.add(pstatMsg);
    	}
    }
    
    public void ackStatMsg(StatAckMsg msg) { 
    	int seq = msg.getSequence();
    	synchronized(statMsgs) {
    		Iterator<PendingStatMsg> it = statMsgs.iterator();
    		while(it.hasNext()) { 
    			if(seq == it.next().statMsg.getSequence()) {
    				it.remove();
    				break;
    			}
    		}
    	}
    }

    /*** Reliable msg handling ***/
    public void sendReliableMsg(Msg msg) { 
    	PendingReliableMsg rmsg = new PendingReliableMsg();
    	rmsg.msg = msg;
    	rmsg.retries =  RETRIES_LIMIT;
    	
    	synchronized(reliableMsgs) {
    		reliableMsgs.add(rmsg);
    	}
    }

    public void ackReliableMsg(Msg msg) {
    	synchronized(reliableMsgs) {
    		Iterator<PendingReliableMsg> it = reliableMsgs.iterator();
            while(it.hasNext()) {
            	PendingReliableMsg prm = it.next();
            	if((msg instanceof ResponseMsg && prm.msg instanceof QueryMsg) ||
            			(msg instanceof JoinAckMsg && prm.msg instanceof JoinMsg) ||
            			(msg instanceof LeaveAckMsg && prm.msg instanceof LeaveMsg))
            		if(msg.getReqMedia().equals(prm.msg.getReqMedia())) { 
                        it.remove();
                    }
            }
    	}
    }

    public void join() {
    	FileId [] prefiles = diskMgr.getPreloaded();
        if(prefiles != null)
        	sendReliableMsg(new JoinMsg(connMgr.getSelf(), peerId, prefiles));
        else 
            sendReliableMsg(new JoinMsg(connMgr.getSelf(), peerId, new FileId[0]));
        // probe the path to the current tracker
        if (probe != null){
            Peer[] pp = new Peer[1];
            pp[0] = current_tracker;
            probe.addTarget(pp, FileId.nullMedia, true);
        }
    }
    
    public void leave() {
    	FileId [] prefiles = diskMgr.getPreloaded();
        if(prefiles != null)
        	sendReliableMsg(new LeaveMsg(connMgr.getSelf(), prefiles));
        else 
            sendReliableMsg(new LeaveMsg(connMgr.getSelf(), new FileId[0]));
    }

    public void query(FileId id) {
    	sendReliableMsg(new QueryMsg(connMgr.getSelf(), id));
    }

//============================================= HeartBeatObserver I/F ==================
	@Override
	public void recover() {
		// Disconnected from the tracker
	    logger.info("Disconnected from the tracker, rejoin the network");

            disconnected ();
		// Rejoin the network
		join();
	}

	public void sendMsg (Msg msg) {
		sendMsg (msg, current_tracker.getPubAddr());
	}
    @Override
    public void sendMsg (Msg msg, InetSocketAddress ep) {
        // prepare the sending data
        hbg.updateLastSent();

        connMgr.sendUDPMsg(msg, current_tracker, this);
        logger.info("Sent a heart beat message to ep (2): " + ep+" current tracker: "+current_tracker);
    }

    public boolean is_outstanding_msg () {
        return reliableMsgs.size() > 0;
    }

    // return current Tracker connection status
    // 2: connected - we have sent join to trackers, got ack back, and reliableMsgs are empty
    // 1: trying - we have sent join to trackers, but didn't get ack back yet, or
    //             reliableMsgs is not empty
    // 0: disconnected - we haven't sent join to trackers or the last tracker failed
    public int connectionStatus () {
        if (stopSending) return 0;
        
        if (!stopSending && reliableMsgs.size() == 0) return 2;

        return 1;
    }
}
