package ui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.border.TitledBorder;

/**
 * A titled border with an icon at the left of its title.
 */
public class TitledIconBorder extends TitledBorder {
  private final Icon icon;
  private final String text;

  /**
   * @param title the title, shown after the icon
   * @param icon the icon
   */
  public TitledIconBorder(String title, Icon icon) {
    super(title);
    this.icon = icon;
    this.text = title;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    FontMetrics metrics = c.getFontMetrics(getFont(c));
    // room for the icon before the title
    setTitle(" ".repeat(icon.getIconWidth() / metrics.charWidth(' ') + 1) + text);
    super.paintBorder(c, g, x, y, width, height);
    int h = metrics.getHeight();
    icon.paintIcon(c, g, x + EDGE_SPACING + TEXT_INSET_H, y + (h - icon.getIconHeight()) / 2);
  }
}
