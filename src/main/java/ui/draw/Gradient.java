/*
 * Fills a rectangle with one horizontal line per pixel row, the colour moving linearly from from
 * toward to.
 */
package ui.draw;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical colour gradient.
 */
public final class Gradient {

    public static void fill(Graphics g, int from, int to, int x, int y, int w, int h) {
        for (int i = 0; i < h; i++) {
            // Row i gets from + (to - from) * i / h per channel, so the last row stops one step
            // short of to.
            int r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * i / h;
            int gr = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * i / h;
            int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * i / h;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w, y + i);
        }
    }
}
