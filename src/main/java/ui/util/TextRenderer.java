package ui.util;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a text with a one-pixel black outline; style 0 is white text.
 */
public final class TextRenderer {

    public static void drawText(Graphics g, int style, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(style == 0 ? 0xFFFFFF : style);
        g.drawString(text, x, y, anchor);
    }
}
