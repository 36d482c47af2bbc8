/*
 * Greys a cell when column 4 of its row holds an UpdateItem whose isOlder is true, and leaves
 * selected rows in their selection colours.
 */
package ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Greys the unselected rows of versions older than the running one.
 */
public class GrayRenderer extends DefaultTableCellRenderer {
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Each non-grey cell is reset because one renderer draws many cells and would otherwise stay
    // grey.
    if (!isSelected)
      setForeground(((UpdateItem) table.getModel().getValueAt(row, 4)).isOlder()
                    ? Color.GRAY : table.getForeground());
    return this;
  }
}
