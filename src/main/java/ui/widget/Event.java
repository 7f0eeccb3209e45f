package ui.widget;

import app.screen.Screen;
import main.GameCanvas;
import main.SceneListener;
import ui.util.RandomUtil;

/**
 * An entry of the screen's task stack: painted while active, given keys while on top.
 */
public abstract class Event extends Widget {
    public boolean active = true;
    public boolean enabled = true;
    // The left and right soft-key icons drawn under the top entry; 4 draws none.
    public byte leftIcon = 4;
    public byte rightIcon = 4;
    protected SceneListener listener = null;
    // 0 while open, then 1 for OK and 2 for back.
    protected int state = 0;

    public Event(int type) {
        super(type);
    }

    public int[] getBounds() {
        return new int[] { x, y, width, height };
    }

    /**
     * Called once a frame while on the stack.
     */
    public void tick() {
    }

    public void keyPressed(int keyCode, int gameKey) {
    }

    public void dismiss() {
        Screen.removeTask(this);
    }

    public void hide() {
        active = false;
    }

    /**
     * Hands the closed entry to its listener, which takes it off the stack.
     */
    public void close() {
        (listener != null ? listener : GameCanvas.instance.currentScene).handleAction(this);
    }

    public void setListener(SceneListener listener) {
        this.listener = listener;
    }

    protected final void notifySelected() {
        (listener != null ? listener : GameCanvas.instance.currentScene).handleEvent(this);
    }

    /**
     * Puts this entry on the stack and shows it without waiting.
     */
    public void open() {
        state = 0;
        Screen.pushTask(this);
    }

    /**
     * Runs frames with this entry on the stack until it has a result, and returns it. The game
     * loop waits meanwhile, so the keys go to the stack's top entry here.
     */
    public int show() {
        open();
        GameCanvas canvas = GameCanvas.instance;
        while (state == 0) {
            try {
                int key = canvas.consumeKey();
                Event top = Screen.peekTask();
                if (top != null && top.enabled) {
                    top.keyPressed(key, canvas.heldKey);
                }
                for (int i = 0; i < Screen.getStack().size(); i++) {
                    ((Event) Screen.getStack().elementAt(i)).tick();
                }
                canvas.flushFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            RandomUtil.sleep(33);
        }
        Screen.removeTask(this);
        return state;
    }
}
