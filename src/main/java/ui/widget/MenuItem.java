/*
 * One page of content inside a Container: a label, a rectangle that the container assigns before
 * calling layout, and child widgets painted at offsets from the item's origin. Subclasses supply
 * layout, key handling and activation.
 */
package ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class MenuItem {
    public    int x      = 0;
    public    int y      = 0;
    public    int width  = 0;
    public    int height = 0;
    public String label  = null;
    protected Container container = null;

    protected abstract void layout();

    private Vector children = new Vector();

    public MenuItem(String labelText) {
        label = labelText;
    }

    public void paint(Graphics g, int x, int y) {
        Widget child = null;
        for (int n = 0; n < children.size(); n++) {
            child = (Widget) children.elementAt(n);
            child.paint(g, x + child.x, y + child.y);
        }
    }

    public abstract void handleKey(int keyCode, int scanCode);

    public abstract void activate();

    /**
     * Calls switchTo(1) on the owning container and does nothing if the item was never added to
     * one.
     */
    protected final void goBack(int result) {
        if (container != null) {
            container.switchTo(1);
        }
    }

    public final void addChild(Widget child) {
        if (child == null) return;
        children.addElement(child);
    }

    /**
     * The separator takes the item's width at call time, so it spans the item when added from
     * layout.
     */
    protected final void addSeparator(int y) {
        Separator separator = new Separator();
        separator.x = 0;
        separator.y = y;
        separator.width = width;
        addChild(separator);
    }

}
