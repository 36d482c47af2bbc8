/*
 * Builds a window with the session table on top and, below it, the peer table of the chosen
 * session; choosing a row swaps the lower table's model for that session's PeerTableModel. The
 * sessions model comes from the ConnMgr, and column 2 is drawn as a progress bar.
 */
package ui;

import core.Configuration;
import core.ConnMgr;
import core.Core;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * The sessions, and below them the peers of the chosen one.
 */
public class SessionFrame extends JFrame {
  /**
   * @param configuration gives the title
   * @param core unused
   * @param connMgr holds the sessions
   * @param tray unused
   */
  public SessionFrame(Configuration configuration, Core core, ConnMgr connMgr, Tray tray) {
    setTitle(configuration.getResourceBundle().getString("Session_Title"));
    InSessionTableModel sessions = connMgr.getInSessionTableModel();
    JTable table = new JTable(sessions);
    JTable peers = new JTable();
    JProgressBar bar = new JProgressBar();
    bar.setStringPainted(true);
    // One JProgressBar is reused for every cell of column 2, which works because a renderer's
    // component is only painted, so setting the value before returning it is enough; column 2 must
    // hold Integer values or the cast fails.
    table.getColumnModel().getColumn(2).setCellRenderer((t, value, selected, focus, row, column) -> {
        bar.setValue((Integer) value);
        return bar;
      });
    // Single selection makes getSelectedRow name the one session whose peers are shown.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(e -> {
        int row = table.getSelectedRow();
        // getSelectedRow gives -1 when the selection is cleared; the lower table then keeps the
        // last model it showed.
        if (row >= 0)
          peers.setModel(sessions.items.get(row).peers);
      });
    peers.setPreferredScrollableViewportSize(new Dimension(450, 150));
    add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(peers)));
    pack();
    setLocationRelativeTo(null);
    // Hiding rather than disposing keeps the frame and its tables ready to show again.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
  }
}
