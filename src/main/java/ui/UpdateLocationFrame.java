/*
 * Small fixed-size window where the user edits the city, region and country the tracker holds for
 * this peer and sends them back as an UpdateIPGeoLocMsg. The fields are filled from connMgr's
 * tracker once, when the frame is constructed, not each time it is shown. The latitude and
 * longitude fields are hidden and keep their initial "0", so every message carries 0 for both.
 * Clicking the button validates region and country, then sends the message without waiting for a
 * reply.
 */
package ui;

import core.Configuration;
import core.ConnMgr;
import core.Tracker;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.FileId;
import util.Peer;
import util.msg.UpdateIPGeoLocMsg;

/**
 * Frame for updating the peer's geographic location.
 */
public
class UpdateLocationFrame extends JFrame {

  /**
   * Three rows of label and field; the latitude and longitude labels and fields are never added to
   * the panel.
   */
  private GridLayout gridLayout = new GridLayout(3, 2);

  private JTextField CityText = new JTextField();

  private JTextField CountryText = new JTextField();

  /**
   * Hidden and never edited, so these always parse to 0.0f when a message is built.
   */
  private JTextField LatitudeText = new JTextField("0");

  private JTextField LongitudeText = new JTextField("0");

  private JTextField RegionText = new JTextField();

  private JButton UpdateButton = new JButton();

  private JLabel jLabel1 = new JLabel();

  private JLabel jLabel2 = new JLabel();

  private JLabel jLabel3 = new JLabel();

  private JLabel jLabel4 = new JLabel();

  private JLabel jLabel5 = new JLabel();
  /**
   * tracker that sends messages
   */
  Tracker tracker;
  /**
   * Connection Manager.
   */
  private ConnMgr connMgr;
  /**
   * Configuration options.
   */
  private Configuration configuration;
  /**
   * Resource bundle of messages.
   */
  private ResourceBundle messages;
  /**
   * Initialize location update frame.
   * @param configuration reference to configuration instance
   * @param connMgr Connection Manager
   */
  public
  UpdateLocationFrame(Configuration configuration, ConnMgr connMgr) {
    this.connMgr = connMgr;
    this.configuration = configuration;
    messages = this.configuration.getResourceBundle();
    this.setResizable(false);    
    this.setTitle(messages.getString("UpdateLocation_Title"));
    addComponentsToPane(this.getContentPane());
    this.setSize(new Dimension(320, 125));
    this.setIconImage(new ImageIcon(getClass().getResource("/resources/globe.gif")).getImage());
    this.setLocationRelativeTo(null);
  }

  /**
   * Add components and enable their listeners.
   * 
   * @param pane container of current form
   */
  private void addComponentsToPane(Container pane) {
    JPanel p = new JPanel();
    jLabel1.setText("\t" + messages.getString("UpdateLocation_City"));
    jLabel2.setText("\t" + messages.getString("UpdateLocation_Region") + " (2 characters)");
    jLabel3.setText("\t" + messages.getString("UpdateLocation_Country") + " (2 characters)");
    jLabel4.setText("\t" + messages.getString("UpdateLocation_Latitude"));
    jLabel5.setText("\t" + messages.getString("UpdateLocation_Longitude"));
    UpdateButton.setText(messages.getString("UpdateLocation_Update"));
    p.setLayout(gridLayout);
    p.add(jLabel1);
	p.add(CityText);
    p.add(jLabel2);
    p.add(RegionText);
    p.add(jLabel3);
	p.add(CountryText);
    jLabel4.setVisible(false);
    jLabel5.setVisible(false);
    LongitudeText.setVisible(false);
    LatitudeText.setVisible(false);
    // Prefilled once from the tracker known at construction; later tracker changes do not refresh
    // these fields.
    CityText.setText(connMgr.getTracker().getCity());
    RegionText.setText(connMgr.getTracker().getRegion());
    CountryText.setText(connMgr.getTracker().getCountry());
    pane.add(p, BorderLayout.CENTER);
    pane.add(UpdateButton, BorderLayout.SOUTH);
    // The update is triggered through a mouse listener, so it reacts to mouse clicks on the
    // button.
    UpdateButton.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        UpdateButtonMouseClicked(e);
      }
    });
  }

  /**
   * Sends the entered location to the tracker.
   * @param e event is ignored
   */
  private void UpdateButtonMouseClicked(MouseEvent e) {
    // Check validity of regions
    if (RegionText.getText().length() != 2 || CountryText.getText().length() != 2){
      // Region and country must be exactly two characters before trimming: "US" passes, "USA" or
      // an empty field shows the message and nothing is sent.
      JOptionPane.showMessageDialog(null, messages.getString("UpdateLocation_Message"));
      return;
    }
    // send
    tracker = this.connMgr.getTracker();
    Peer currentTracker = tracker.getPeer();
    // A FileId built with no arguments goes into the message as the media id, matching the local
    // name noMedia.
    FileId noMedia = new FileId();
    String city = CityText.getText().trim();
    String region = RegionText.getText().trim();
    String country = CountryText.getText().trim();
    float latitude = Float.parseFloat(LatitudeText.getText().trim());
    float longitude = Float.parseFloat(LongitudeText.getText().trim());
    // The trimmed city, region and country go into the message together with the current tracker's
    // Peer.
    UpdateIPGeoLocMsg locationMsg = new UpdateIPGeoLocMsg(currentTracker, noMedia, city, region, country, latitude, longitude); 
    
    /**
     * TODO better way for check of success ?
     */
    tracker.sendMsg(locationMsg);
    
    
  }
}
