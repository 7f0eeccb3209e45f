package app.screen;

import javax.microedition.lcdui.Graphics;

import ui.widget.Event;

/**
 * The in-world screen: the map, the party and the units.
 */
public final class Camera extends Screen {

    public Camera() {
        super((byte) 4);
    }

    public final void paint(Graphics g) {
        paintBase(g);
        paintStack(g);
    }

    public final void onLeave() {
    }

    public final void update(int keyCode, int gameKey) {
        tickStack();
    }

    public final void handleEvent(Event target) {
    }

    public final void handleAction(Event self) {
        removeTask(self);
    }
}
