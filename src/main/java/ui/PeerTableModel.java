package ui;

import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import core.SndPeer;

/**
 * The peers of one session, active ones first.
 */
public class PeerTableModel extends AbstractTableModel {
  private static final String[] COLUMNS = {"Peer", "State"};
  private final Vector<String[]> rows = new Vector<String[]>();

  /**
   * Shows the session's peers.
   * @param active the peers downloaded from
   * @param backup the peers that wait to take an active one's place
   */
  public synchronized void setPeers(List<SndPeer> active, List<SndPeer> backup) {
    rows.clear();
    for (SndPeer p : active)
      rows.add(new String[] {p.getPeer().toString(), "active"});
    for (SndPeer p : backup)
      rows.add(new String[] {p.getPeer().toString(), "backup"});
    SwingUtilities.invokeLater(this::fireTableDataChanged);
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public int getColumnCount() {
    return COLUMNS.length;
  }

  @Override
  public String getColumnName(int column) {
    return COLUMNS[column];
  }

  @Override
  public Object getValueAt(int row, int column) {
    return rows.get(row)[column];
  }
}
