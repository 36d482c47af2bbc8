/*
 * Builds and drives the client's system-tray icon, the GUI entry point. The constructor sets the
 * Swing look and feel, then on the event dispatch thread creates the icon and its menu, followed
 * by hidden configuration, session and location windows, plus the update window outside intranet
 * mode. Menu items and icon clicks only show or hide those prebuilt windows. Outside intranet mode
 * a daemon timer checks once a day whether the update window found a newer version; if so it shows
 * a balloon and sets showUpdate, so the next icon click opens the update window instead of
 * toggling the session window.
 */
package ui;

import core.Configuration;
import core.ConnMgr;
import core.Core;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * System tray icon for the client, serves as GUI entry point also
 */
public class Tray{
  Locale currentLocale;
  /**
   * Bundle taken from the configuration; the menu labels and the About text are looked up in it.
   */
  ResourceBundle messages;
  private Core core;
  private ConnMgr connMgr;
  private ConForm conForm;
  public SessionFrame sessionFrame;
  /**
   * Stays null in intranet mode, which is why the daily timer and createUpdate test it before use.
   */
  private UpdateFrame updateFrame = null;
  /**
   * Set when a newer version has been announced; cleared once an icon click has opened the update
   * window.
   */
  private boolean showUpdate = false;
  private UpdateLocationFrame updateLocationFrame;
  /**
   * Chooses the intranet icon set and suppresses the update menu item, the update window and the
   * daily timer.
   */
  private boolean intranet;
  private Timer timer;
  private Configuration configuration;
  /**
   * The client icon used in the tray.
   */
  private TrayIcon trayIcon;
  /**
   * Mirrors which image the icon currently shows; createAndShowTray starts it at true and
   * updateIcon compares requests against it.
   */
  boolean connecting; // Is the peer connected or does it need to connect?
  /**
   * Animated images are used while connecting and static ones once connected; the _intra variants
   * replace both in intranet mode.
   */
  private ImageIcon connectingImageIcon          = new ImageIcon(getClass().getResource("/resources/cbc_ani.gif"), "Sending");
  private ImageIcon connectedImageIcon           = new ImageIcon(getClass().getResource("/resources/cbc.gif"), "Connected");
  private ImageIcon connectingImageIcon_intra    = new ImageIcon(getClass().getResource("/resources/intranet_ani.gif"), "Sending");
  private ImageIcon connectedImageIcon_intra     = new ImageIcon(getClass().getResource("/resources/intranet.png"), "Connected");

  public
  void displayMessage(String message){
    // Shows the text as the balloon caption with an empty body; trayIcon is only set once
    // createAndShowTray has run on a system with tray support.
    trayIcon.displayMessage(message, "", TrayIcon.MessageType.INFO);
  }

  /*
   * Initialize client tray icon
   */
  public Tray(ConnMgr connMgr, Core core, Configuration configuration, boolean intranet) {
    // Loaded first because createAndShowTray looks up every menu label in this bundle.
    messages = configuration.getResourceBundle();
    this.core       = core;
    this.connMgr    = connMgr;
    this.configuration = configuration;
    this.intranet   = intranet;
    // A failure here is only printed, and Swing keeps whatever look and feel was already active.
    try {
      // Windows L&F on Windows, Metal L&F elsewhere
      if (System.getProperty("os.name").startsWith("Windows")){
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      }else{
        UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
      }
    } catch (UnsupportedLookAndFeelException e1) {
      e1.printStackTrace();
    } catch (IllegalAccessException e1) {
      e1.printStackTrace();
    } catch (InstantiationException e1) {
      e1.printStackTrace();
    } catch (ClassNotFoundException e1) {
      e1.printStackTrace();
    }
    //Turn off bold font for all metal apps
    UIManager.put("swing.boldMetal", Boolean.FALSE);
    //Progress bar colours
    UIManager.put("ProgressBar.selectionBackground", Color.RED);
    UIManager.put("ProgressBar.selectionForeground", Color.BLUE);

    // All widgets are built on the event dispatch thread. The icon comes first so that
    // createUpdate, run last, already has a trayIcon for its startup notice.
    SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          createAndShowTray();
          createConf();
          createSession();
          createUpdateLocation();
          // In intranet mode updateFrame is never created and remains null.
          if (!intranet){
            createUpdate();
          }
        }
      });  // End SwingUtilities.invokeLater()
    if (!intranet){
      // Daily timer notifying about new updates
      timer = new Timer(true);
      // The first run is one day from now, then every 24*60*60*1000 = 86,400,000 ms; each run hops
      // onto the event dispatch thread before touching Swing state.
      timer.scheduleAtFixedRate(new TimerTask(){
          @Override
            public void run(){
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                  public void run(){
                  // has_new only changes inside UpdateFrame.read_updates, so this check reflects
                  // the list from startup or the last Reload, not a fresh download.
                  if (updateFrame != null && updateFrame.has_new && trayIcon != null){
                    trayIcon.displayMessage("New version is available!", "Upgrade to the latest version of pCDN client now.", TrayIcon.MessageType.INFO);
                    showUpdate = true;
                  }
                }
              });
          }
        }, 
        // Start Date
        new Date(System.currentTimeMillis()+24*60*60*1000),
        24*60*60*1000); // Interval 24 hours
    }
  }

  /*
   * Create and show a new client tray icon.
   */
  private void createAndShowTray()
  {
    // Without tray support trayIcon stays null and no menu is built; updateIcon makes the same
    // check before using the icon.
    if (!SystemTray.isSupported()){
      System.out.println("SystemTray is not supported on this System");
      return;
    }
    if (!intranet){
      trayIcon = new TrayIcon(connectingImageIcon.getImage());
    }else{
      trayIcon = new TrayIcon(connectingImageIcon_intra.getImage());
    }
    // Matches the connecting image just chosen, so the first updateIcon(false) switches to the
    // connected image.
    connecting = true;
    final SystemTray tray = SystemTray.getSystemTray();

    //Create a pop-up menu components
    PopupMenu popup = new PopupMenu();
    MenuItem aboutItem = new MenuItem(messages.getString("Tray_About"));
    MenuItem updateItem = new MenuItem(messages.getString("Tray_Software_Update"));
    MenuItem sessionItem = new MenuItem(messages.getString("Tray_Session_Info"));
    MenuItem confItem = new MenuItem(messages.getString("Tray_Preferences"));
    MenuItem updateLocationItem = new MenuItem(messages.getString("Tray_Update_Geo_Location"));
    MenuItem exitItem = new MenuItem(messages.getString("Tray_Exit"));

    popup.add(aboutItem);
    // The update item is always created but only added to the menu and wired outside intranet
    // mode.
    if (!intranet){
      popup.add(updateItem);
    }
    popup.addSeparator();
    popup.add(sessionItem);
    popup.add(confItem);
    popup.addSeparator();
    popup.add(updateLocationItem);
    popup.addSeparator();
    popup.add(exitItem);

    //Add pop-up menu to the tray icon
    trayIcon.setPopupMenu(popup);
    trayIcon.setToolTip("pCDN Client: Connecting");

    // If the add fails only a message is printed; the listeners below are still attached.
    try {
      tray.add(trayIcon);
    } catch (AWTException e) {
      System.out.println("TrayIcon could not be added.");
    }

    trayIcon.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // If there is new version update, show update form
          if (showUpdate){
            updateFrame.setVisible(true);
            showUpdate = false;
          }
          else{
            // Toggle sessionFrame
            if (sessionFrame.isVisible()){
              sessionFrame.setVisible(false);    
            }
            else{
              sessionFrame.setVisible(true);
            }
          }
        }
      });

    aboutItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Appends the package's manifest Implementation-Version, which is null when the jar
          // manifest has no such entry.
          JOptionPane.showMessageDialog(null, messages.getString("Tray_About_Message") + 
                                        Tray.class.getPackage().getImplementationVersion());
        }
      });

    exitItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Removes the icon and ends the JVM with status 0, whatever sessions are running.
          tray.remove(trayIcon);
          System.exit(0);
        }
      });

    if (!intranet){
      updateItem.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            updateFrame.setVisible(true);   
          }
        });
    }

    sessionItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          sessionFrame.setVisible(true);    
        }
      });

    confItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          conForm.setVisible(true);    
        }
      });
    
    updateLocationItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          updateLocationFrame.setVisible(true);    
        }
      });
  }

  /**
   * create the swing dialog to configure the peer 
   */
  private void createConf(){
    // Each window is built once, hidden, and reused; the menu handlers only call setVisible(true)
    // on it.
    conForm = new ConForm(configuration);
    conForm.setVisible(false);
  }

  /**
   * create the swing dialog to update the geographic location
   */
  private void createUpdateLocation(){
    updateLocationFrame = new UpdateLocationFrame(configuration, connMgr);
    updateLocationFrame.setVisible(false);
  }

  /**
   * create the swing dialog to show sessions
   */
  private void createSession(){
    // The session window is the only one handed a reference to this Tray.
    sessionFrame = new SessionFrame(configuration, core, connMgr, this);
    sessionFrame.setVisible(false);
  }

  /**
   * create the swing dialog to show version updates
   */
  private void createUpdate(){
    updateFrame = new UpdateFrame(configuration);
    updateFrame.setVisible(false);
    // The UpdateFrame constructor has already fetched the list, so a newer version is announced at
    // startup and the next icon click opens this window.
    if (updateFrame!=null && updateFrame.has_new && trayIcon != null){
      trayIcon.displayMessage("New version is available!", "Upgrade to the latest version of pCDN client now.", TrayIcon.MessageType.INFO);
      showUpdate = true;
    }
  }
  /**
   * changes the client tray icon
   */
  public 
  void updateIcon(boolean isConnecting){
    // Returns early without tray support, where trayIcon would be null.
    if (!SystemTray.isSupported())
      return;
    // Visual notification if not connected
    if (isConnecting){
      // Only a change of state touches the icon. Calling updateIcon(false) twice sets the
      // connected image and connecting=false on the first call, then finds connecting false and
      // does nothing on the second.
      if (!connecting){
        trayIcon.setToolTip("pCDN Client: Connecting");
        if (!intranet)
          trayIcon.setImage(connectingImageIcon.getImage());
        else
          trayIcon.setImage(connectingImageIcon_intra.getImage());
        connecting = true;
      }
    }
    else{
      if (connecting){
        trayIcon.setToolTip("pCDN Client: Connected");
        if (!intranet)
          trayIcon.setImage(connectedImageIcon.getImage());
        else
          trayIcon.setImage(connectedImageIcon_intra.getImage());
        connecting = false;
      }
    }
  }
}
