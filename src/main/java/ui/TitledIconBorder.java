package ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.border.TitledBorder;

/**
 * A titled border with an icon at the left of its title.
 */
public class TitledIconBorder extends TitledBorder {
  private final Icon icon;

  /**
   * @param title the title, led by spaces that leave room for the icon
   * @param icon the icon
   */
  public TitledIconBorder(String title, Icon icon) {
    super(title);
    this.icon = icon;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    super.paintBorder(c, g, x, y, width, height);
    int h = c.getFontMetrics(getFont(c)).getHeight();
    icon.paintIcon(c, g, x + EDGE_SPACING + TEXT_INSET_H, y + (h - icon.getIconHeight()) / 2);
  }
}
