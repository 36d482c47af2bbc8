/*
 * Shows each KEYS setting as a labelled text field in a two-column grid, in KEYS order. The fields
 * are refilled from the configuration when the window is built and each time it is shown, so
 * unsaved edits are dropped. Save writes the trimmed texts into a copy, asks the copy whether a
 * restart is needed, copies it into the live configuration, stores it and hides the window.
 */
package ui;

import core.Configuration;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The preferences window: one field a setting.
 */
public class ConForm extends JFrame {
  /**
   * Row order of the grid; "hbg_timeout" and "hbg_interval" are plain strings, not Configuration
   * constants.
   */
  private static final String[] KEYS = {
    Configuration.CLIENT_PORT, Configuration.PREFERRED_CLIENT_IP, Configuration.MAX_CONN_SERVER,
    Configuration.MIN_CONN_SERVER, Configuration.NUM_OF_RETRIES, Configuration.RETRY_INTERVAL_IN_SEC,
    Configuration.CONN_TIMEOUT_IN_SEC, Configuration.MIN_HTTP_SWITCHOVER_IN_SEC,
    Configuration.MAX_UPLOAD_RATE_IN_KBPS, Configuration.MAX_UPLOAD_BURST_SIZE_KB,
    Configuration.MAX_MEM_IN_MB, Configuration.MAX_DISK_IN_MB, Configuration.NUM_OF_SESSION_MEMORY,
    Configuration.NUM_OF_SESSION_HISTORY, Configuration.MEDIA_DIRECTORY, Configuration.FORWARD_PORT,
    Configuration.PIECE_SIZE, Configuration.LC_COUNTRY, Configuration.LC_LANGUAGE,
    Configuration.UPDATE_URL, Configuration.TRACKERLIST_URL, "hbg_timeout", "hbg_interval"};
  private final Configuration configuration;
  /**
   * LinkedHashMap keeps KEYS order, so filling and saving walk the fields in row order.
   */
  final Map<String, JTextField> fields = new LinkedHashMap<String, JTextField>();
  JButton save;

  /**
   * @param configuration the settings shown and saved
   */
  public ConForm(Configuration configuration) {
    this.configuration = configuration;
    ResourceBundle messages = configuration.getResourceBundle();
    setTitle(messages.getString("ConForm_Title"));
    JPanel panel = new JPanel(new GridLayout(0, 2));
    for (String key : KEYS) {
      JTextField field = new JTextField(20);
      fields.put(key, field);
      panel.add(new JLabel(key));
      panel.add(field);
    }
    fill();
    save = new JButton(messages.getString("ConForm_Save"));
    save.addActionListener(e -> {
        // The copy is edited while the live configuration is unchanged, so require_reboot can
        // compare new values with old ones; calling copy_conf first would leave nothing to
        // compare.
        Configuration copy = new Configuration(configuration);
        // Every field is written, and a blank one becomes the empty string.
        fields.forEach((key, field) -> copy.set(key, field.getText().trim()));
        boolean reboot = copy.require_reboot(configuration);
        configuration.copy_conf(copy);
        configuration.storeFile(Logger.getLogger("pCDN.peergui.ConForm"));
        setVisible(false);
        if (reboot)
          JOptionPane.showMessageDialog(null, messages.getString("ConForm_Restart"));
      });
    add(new JScrollPane(panel));
    add(save, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(null);
    // Closing only hides the window, so setVisible can reuse and refill it.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
  }

  /**
   * Fills the fields from the configuration.
   */
  private void fill() {
    // A key with no value shows as an empty field, not the text "null".
    fields.forEach((key, field) -> field.setText(Objects.toString(configuration.getString(key), "")));
  }

  /**
   * Shows the window with the current settings, or hides it.
   * @param visible whether to show it
   */
  @Override
  public void setVisible(boolean visible) {
    if (visible)
      fill();
    super.setVisible(visible);
  }
}
