/*
 * Base for drawable parts: a position and size set by their owners, and an abstract paint at given
 * screen coordinates.
 */
package ui.widget;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public Widget(int type) {
    }

    public abstract void paint(Graphics g, int x, int y);

    public int x      = 0;
    public int y      = 0;
    public int width  = 0;
    public int height = 0;
}
