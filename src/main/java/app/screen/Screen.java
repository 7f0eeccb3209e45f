/*
 * Base for every screen: it holds a screen type, the screen to switch to next, a loading-progress
 * value and a per-screen list of sprite overlays. The stack of Event widgets is static, so all
 * screens share it and a widget pushed on one screen stays there until it is removed or cleared.
 * Subclasses tick the stack with tickStack in update and draw it with paintStack in paint. Only
 * the top widget gets the two icons drawn along the bottom edge.
 */
package app.screen;

import game.sprite.GameState;
import game.sprite.Sprite;
import main.GameCanvas;
import main.SceneListener;
import ui.util.RandomUtil;
import ui.widget.Event;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen implements SceneListener {

    public byte type = -1;
    /**
     * Null until a subclass calls setNextScreen; it is read back through getNextScreen.
     */
    public Screen nextScreen = null;
    protected boolean active = false;
    protected byte progress = 0;
    private static Stack screenStack = new Stack();
    private Vector overlays = new Vector();
    // The tip that loading bars show.
    private static int tipIndex = RandomUtil.random(100);

    public abstract void paint(Graphics graphics);

    public abstract void onEnter();

    public abstract void update(int keyCode, int gameKey);

    public Screen(byte type) {
        this.type = type;
    }

    public void clearStack() {
        screenStack.removeAllElements();
    }

    protected final void tickStack() {
        if (!screenStack.isEmpty()) {
            // Every stacked widget is ticked, not just the top one, and then every overlay, in
            // insertion order.
            for (int i = 0; i < screenStack.size(); i++) {
                Event entry = (Event)screenStack.elementAt(i);
                entry.tick();
            }

        }
        if (!overlays.isEmpty()) {
            for (int i = 0; i < overlays.size(); i++) {
                Sprite overlay = (Sprite) overlays.elementAt(i);
                overlay.tick();
            }

        }
    }

    protected final void paintStack(Graphics g) {
        if (!screenStack.isEmpty()) {
            int size = screenStack.size();
            // Widgets paint from bottom to top, so later entries draw over earlier ones; inactive
            // ones are skipped entirely.
            for (int i = 0; i < size; i++) {
                Event entry = (Event) screenStack.elementAt(i);
                if (entry.active) {
                    // a widget fully covered by a later active one is not drawn
                    boolean covered = false;
                    int[] bounds = entry.getBounds();
                    for (int j = i + 1; j < screenStack.size(); j++) {
                        Event above = (Event) screenStack.elementAt(j);
                        if (above.active && RandomUtil.containsAll(bounds, above.getBounds())) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) {
                        entry.paint(g, entry.x, entry.y);
                        // Nothing lies above the last entry, so when it is active it is never
                        // covered and always gets its corner icons.
                        if (i == size - 1) {
                            drawIcon(g, entry.leftIcon, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                            drawIcon(g, entry.rightIcon, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                }
            }
        }
        if (!overlays.isEmpty()) {
            int itemCount = overlays.size();
            for (int i = 0; i < itemCount; i++) {
                Sprite overlay = (Sprite) overlays.elementAt(i);
                if (overlay.visible)
                    overlay.draw(g, overlay.px, overlay.py);
            }
        }
    }

    private static void drawIcon(Graphics g, byte id, int x, int y, int anchor) {
        // Ids 1 and 2 share one image, and 4 or any id outside 0 to 5 draws nothing.
        switch (id) {
        case 0:
            g.drawImage(GameState.oImage, x, y, anchor);
            break;
        case 1:
        case 2:
            g.drawImage(GameState.rImage, x, y, anchor);
            break;
        case 3:
            g.drawImage(GameState.meImage, x, y, anchor);
            break;
        case 5:
            g.drawImage(GameState.inImage, x, y, anchor);
            break;
        }
    }

    protected final void paintBase(Graphics g) {
        fillScreen(g, 0);
    }

    protected static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final Screen getNextScreen() {
        return nextScreen;
    }

    public final void setNextScreen(Screen next) {
        this.nextScreen = next;
    }

    protected static void drawLoadingBar(Graphics g, byte progress) {
        if (GameState.tipLines != null) {
            // tipIndex is fixed when the class loads, so every loading bar shows the same tip; the
            // modulo maps it onto however many tips were loaded.
            String[] tip = GameState.tipLines[tipIndex % GameState.tipLines.length];
            g.setColor(16777215);
            for (int i = 0; i < tip.length; i++) {
                // Tip lines stack upward from the row just above the percentage label. With
                // screenHeight 320, fontHeight 16 and two lines, their bottoms are at 283 and 299,
                // and the label's bottom is at 315.
                int lineY = GameCanvas.screenHeight - 5 - RandomUtil.fontHeight * tip.length + i * RandomUtil.fontHeight;
                g.drawString(tip[i], 0, lineY, Graphics.BOTTOM | Graphics.LEFT);
            }

        }
        g.setColor( 10802659);
        // The bar is 5 pixels tall along the bottom edge and filled in proportion, so 40 percent
        // of a 240-wide screen is 96 pixels.
        g.fillRect(0, GameCanvas.screenHeight - 5, GameCanvas.screenWidth * progress / 100, 5);
        g.setColor(16777215);
        g.drawString(progress + "%", 0, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected final void setProgress(int progress) {
        this.progress = (byte) progress;
    }

    protected final void addProgress(int step) {
        progress += step;
        // A sum past 100 is pinned at 100, so 95 plus 10 gives 100.
        if (progress > 100)
            progress = 100;
    }

    public static Stack getStack() {
        return screenStack;
    }

    public static boolean isStackEmpty() {
        if (screenStack == null || screenStack.isEmpty())
            return true;
        else
            return false;
    }

    public static void pushTask(Event task) {
        // Null tasks are ignored, so callers can pass an optional widget without checking it.
        if (task == null)
            return;
        screenStack.push(task);
    }

    public static void removeTask(Event task) {
        if (task == null)
            return;
        screenStack.removeElement(task);
    }

    public final void addOverlay(Sprite overlay) {
        if (overlay == null)
            return;
        overlays.addElement(overlay);
    }

    public final void removeOverlay(Sprite overlay) {
        if (overlay == null)
            return;
        overlays.removeElement(overlay);
    }

    public final Vector getOverlays() {
        return overlays;
    }

    /**
     * Returns null rather than throwing when the stack is empty.
     */
    public static Event peekTask() {
        if (screenStack == null || screenStack.isEmpty())
            return null;
        else
            return (Event) screenStack.peek();
    }

    public abstract void handleAction(Event event);

    public abstract void handleEvent(Event event);
}
