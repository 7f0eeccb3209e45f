/*
 * Reveals a fixed line of text one character at a time and moves to the main menu on KEY_NUM5 or
 * key code -6. Entering it first hides and closes any leftover dialog box and clears the stored
 * dialogs.
 */
package app.screen;

import game.sprite.GameState;
import portal.PortalCanvas;
import ui.widget.Event;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends Screen {

    private int charsShown = 0;
    private long lastCharTime = 0;
    private String text = null;

    public IntroScreen() {
        super((byte) 7);
        text = "从此再也没人见过约克的身影...";
    }

    public final void paint(Graphics g) {
        paintBase(g);
        g.setColor(16777215);
        g.drawString(text.substring(0, charsShown), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void onEnter() {
        if (GameState.dialogBox != null) {
            GameState.dialogBox.hide();
            GameState.dialogBox.close();
            GameState.dialogBox = null;
        }
        GameState.clearDialogs();
    }

    public final void update(int keyCode, int gameKey) {
        // A character appears only after more than 200 ms since the last one, so n characters take
        // a little over n × 200 ms. The key check sits in the else branch, so a key pressed on any
        // tick that reveals nothing, even mid-text, skips ahead.
        if (charsShown < text.length() && lastCharTime + 200 < PortalCanvas.now()) {
            charsShown++;
            lastCharTime = PortalCanvas.now();
        }
        else if (keyCode == Canvas.KEY_NUM5 || keyCode == -6)
            setNextScreen(new MainMenuScreen());
    }

    public final void handleEvent(Event event) {
    }

    public final void handleAction(Event event) {
    }
}
