/*
 * Base panel holding MenuItems: addItem links each item back to its container, paintItems draws
 * every item offset by the given origin, and key input arrives through dispatchKey, which handles
 * key code -7 itself and passes all others to the subclass's handleKey.
 */
package ui.widget;

import app.battle.view.Assets;
import ui.util.RandomUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Container extends Panel {
    protected Vector items = new Vector();

    public Container(int x, int y, int width, int height) {
        super((byte) 7);

        this.x      = x;      startX      = this.x;      endX      = this.x;
        this.y      = y;      startY      = this.y;      endY      = this.y;
        this.width  = width;  startWidth  = this.width;  endWidth  = this.width;
        this.height = height; startHeight = this.height; endHeight = this.height;
    }

    public void dispatchKey(int keyCode, int scanCode) {
        // Key -7 closes the panel and changes to state 2 without reaching handleKey.
        if (keyCode == -7) {
            close();

            changeState(2);
            return;
        }

        handleKey(keyCode, scanCode);
    }

    public void addItem(MenuItem item) {
        if (item == null) return;
        items.addElement(item);
        item.container = this;
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        RandomUtil.drawFrame(g, Assets.frameSkin, x, y, width, height);
    }

    public abstract void handleKey(int keyCode, int scanCode);

    /**
     * Final so every exit closes the panel before changing to the result state.
     */
    public final void switchTo(int result) {
        close();

        changeState(result);
    }

    public void paintItems(Graphics g, int x, int y) {
        if (items.size() == 0) return;

        MenuItem item = null;
        for (int n = 0; n < items.size(); n++) {
            item = (MenuItem) items.elementAt(n);
            item.paint(g, x + item.x, y + item.y);
        }
    }
}
