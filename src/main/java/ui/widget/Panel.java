package ui.widget;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;

/**
 * A framed panel that can be opened on the stack and closed with a result.
 */
public abstract class Panel extends Event {
    // The rectangles the panel opens from and closes to.
    protected int startX, startY, startWidth, startHeight;
    protected int endX, endY, endWidth, endHeight;

    public Panel(byte type) {
        super(type);
    }

    public void paint(Graphics g, int x, int y) {
        paintItems(g, x, y);
    }

    public void paintItems(Graphics g, int x, int y) {
    }

    public void keyPressed(int keyCode, int gameKey) {
        dispatchKey(keyCode, gameKey);
    }

    public void dispatchKey(int keyCode, int gameKey) {
    }

    public void tick() {
        activateSelected();
        updateAngles();
    }

    protected void activateSelected() {
    }

    protected void updateAngles() {
    }

    /**
     * Records the result and keeps the panel on the stack until it is dismissed.
     */
    public final void close(int result) {
        state = result;
    }

    protected final void changeState(int result) {
        state = result;
    }

    protected final void finishKey() {
        GameCanvas.instance.heldKey = 0;
    }
}
