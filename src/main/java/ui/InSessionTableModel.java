/*
 * Keeps one SessionItem per media id and shows its URL, start time, progress and peer count in
 * four columns. addActSession replaces the row with a matching id or appends one, then refreshes
 * the table on the Swing event thread.
 */
package ui;

import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The sessions table: one row a media.
 */
public class InSessionTableModel extends AbstractTableModel {
  private static final String[] COLUMNS = {"URL", "Time", "Progress", "Peers"};
  final Vector<SessionItem> items = new Vector<SessionItem>();

  /**
   * Shows a session; a new item for a media replaces its row.
   * @param item the session's row
   */
  public synchronized void addActSession(SessionItem item) {
    int row = 0;
    // This is a linear search by id, so a matched row keeps its place with the new values.
    while (row < items.size() && !items.get(row).id.equals(item.id))
      row++;
    if (row < items.size())
      items.set(row, item);
    else
      items.add(item);
    // InSession download threads call this, so the change event is queued onto the event thread.
    SwingUtilities.invokeLater(this::fireTableDataChanged);
  }

  @Override
  public int getRowCount() {
    return items.size();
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
    SessionItem item = items.get(row);
    switch (column) {
    case 0:
      return item.url;
    case 1:
      return new Date(item.sessionTime);
    case 2:
      return item.percent;
    default:
      // Column 3 shows the number of rows in the session's peer table.
      return item.peers.getRowCount();
    }
  }
}
