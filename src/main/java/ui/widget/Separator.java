/*
 * Draws a four-pixel-high horizontal rule as four one-pixel lines in different colours, each
 * running from x to x plus the widget's width.
 */
package ui.widget;

import javax.microedition.lcdui.Graphics;

public final class Separator extends Widget {
    public Separator() {
        super(5);
        height = 4;
    }

    public final void paint(Graphics g, int x, int y) {
        int width = this.width;
        g.setColor(0x614121);
        g.drawLine(x, y,     x + width, y);
        g.setColor(0x55321E);
        g.drawLine(x, y + 1, x + width, y + 1);
        g.setColor(0x756042);
        g.drawLine(x, y + 2, x + width, y + 2);
        g.setColor(0x5A462B);
        g.drawLine(x, y + 3, x + width, y + 3);
    }

}
