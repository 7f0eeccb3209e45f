/*
 * Runs the in-game scene. On entry it pushes the shared dialog box onto the widget stack. Each
 * update ticks the stack, passes keys to the topmost widget and steps the active script. When the
 * script finishes or clears itself, the stage counter advances and the intro screen is queued as
 * next.
 */
package app.screen;

import game.sprite.GameState;
import main.SceneListener;
import ui.util.RandomUtil;
import ui.widget.Event;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen implements SceneListener {

    public GameScreen() {
        super((byte) 3);
    }

    public final void paint(Graphics g) {
        super.paintBase(g);
        super.paintStack(g);
    }

    public final void onEnter() {
        System.gc();
        RandomUtil.sleepMillis(100L);
        // pushTask ignores null, so a missing dialog box leaves the stack unchanged.
        pushTask(GameState.dialogBox);
    }

    public final void clearStack() {
        super.clearStack();
    }

    public final void update(int keyCode, int gameKey) {
        Event target;
        super.tickStack();
        if ((target = Screen.peekTask()) != null)
        target.keyPressed(keyCode, gameKey);
        if (GameState.activeScript != null) {
            GameState.activeScript.execute();
            if (GameState.activeScript == null || GameState.activeScript != null && GameState.activeScript.isDone()) {
                GameState.activeScript = null;
                GameState.incrementStage();
                setNextScreen(new IntroScreen());
            }
        }
    }

    public final void handleEvent(Event event) {
        event.dismiss();
    }

    public final void handleAction(Event event) {
        removeTask(event);
    }
}
