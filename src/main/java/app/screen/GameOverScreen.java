/*
 * Game-over screen that paints only the base screen. KEY_NUM5 or the left soft key (-6) switches
 * to a new MainMenuScreen; events and actions are ignored.
 */
package app.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ui.widget.Event;

/**
 * Shown when the party falls; FIRE returns to the title.
 */
public final class GameOverScreen extends Screen {

    public GameOverScreen() {
        super((byte) 8);
    }

    public final void paint(Graphics g) {
        paintBase(g);
    }

    public final void onEnter() {
    }

    public final void update(int keyCode, int gameKey) {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            setNextScreen(new MainMenuScreen());
        }
    }

    public final void handleEvent(Event event) {
    }

    public final void handleAction(Event event) {
    }
}
