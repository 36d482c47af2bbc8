package ui;

import core.Configuration;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The update list, newest version first; column 3 gives the url, 4 the item.
 */
public class UpdateTableModel extends AbstractTableModel {
  private final Vector<UpdateItem> items = new Vector<UpdateItem>();
  private final String[] columns;

  /**
   * @param configuration gives the column names
   */
  public UpdateTableModel(Configuration configuration) {
    ResourceBundle messages = configuration.getResourceBundle();
    columns = new String[] {messages.getString("Update_Version"), messages.getString("Update_Name"),
                            messages.getString("Update_Description")};
  }

  /**
   * Removes every row.
   */
  public void clear() {
    items.clear();
  }

  /**
   * Adds a row; shown by updateTable.
   * @param item the version
   */
  public void addUpdate(UpdateItem item) {
    items.add(item);
  }

  /**
   * Sorts the rows newest version first and shows them.
   */
  public void updateTable() {
    items.sort((a, b) -> Integer.compare(b.version, a.version));
    fireTableDataChanged();
  }

  @Override
  public int getRowCount() {
    return items.size();
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public String getColumnName(int column) {
    return columns[column];
  }

  @Override
  public Object getValueAt(int row, int column) {
    UpdateItem item = items.get(row);
    switch (column) {
    case 0:
      return item.version;
    case 1:
      return item.name;
    case 2:
      return item.description;
    case 3:
      return item.url;
    default:
      return item;
    }
  }
}
