/*
 * Draws and runs the title menu: a vertically scrolling list of labels with the selected one held
 * at a fixed row, an animated pointer beside it and a clip that shows only the neighbouring rows.
 * onEnter clears the item tables, saved scene states and any previous map, then loads the
 * background and scene 1. update eases scrollY toward targetY and forwards keys to the top task
 * when the stack is not empty. Otherwise it moves the selection with 2 and 8 or runs the selected
 * label with 5. runAction maps a label to a level load, loading save slot 0, opening the portal or
 * showing a centered dialog, and handleEvent sends a message box's chosen text through the same
 * dispatch.
 */
package app.screen;

import app.battle.ShopScreen;
import app.skill.Item;
import ui.util.RandomUtil;
import game.sprite.GameState;
import game.sprite.SaveSlot;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;
import main.MainMIDlet;
import main.SceneListener;
import portal.PortalCanvas;
import ui.widget.Event;
import ui.widget.MessageBox;
import ui.widget.TabContainer;
import ui.widget.TextItem;

public final class MainMenuScreen extends Screen implements SceneListener {
    private Image background = null;
    private int selectedIndex = 0;
    /**
     * Y of row 0 as currently drawn; it steps toward targetY on each update, and at rest it equals
     * centerY minus selectedIndex rows, so the selected row sits at centerY.
     */
    private int scrollY = 0;
    private int targetY = 0;
    /**
     * Number of rows left visible above and below the selected one.
     */
    private static int visibleRows = 1;
    private static int centerY = 0;
    private boolean busy = false;
    /**
     * Counter cycling 0 to 9 that drives the pointer's bob.
     */
    private int frame = 0;
    private static String[] menuItems = new String[]{
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };
    private MessageBox alert = null;

    public MainMenuScreen() {
        super((byte) 1);
        // The rest row is four fifths of the way down the screen, raised by half a line; with
        // screenHeight 320 and lineHeight 16 it is 256 - 8 = 248.
        int startY = (GameCanvas.screenHeight << 2) / 5 - RandomUtil.lineHeight / 2;
        this.scrollY = startY;
        this.targetY = startY;
        centerY = startY;
    }

    public final void onEnter() {
        GameState.itemTable = new Item[255];
        GameState.itemCounts = new int[255];
        GameState.itemFlags = new byte[256];
        GameState.itemCount = 0;
        GameState.savedStates.clear();
        if (GameState.map != null) {
            GameState.map.dispose();
            GameState.map.release();
            GameState.map = null;
        }

        GameState.pendingAction = null;
        this.background = RandomUtil.loadImage("");
        GameState.loadScene(1, -1);
    }

    public final void clearStack() {
        super.clearStack();
        System.gc();
    }

    public final void paint(Graphics g) {
        Screen.fillScreen(g, 797775);
        if (this.background != null) g.drawImage(this.background, GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
        // The pointer is shifted 3 pixels left for frames 0 to 4 and sits still for frames 5 to 9,
        // so it bobs once every 10 paints.
        this.frame = (this.frame + 1) % 10;
        int offsetX = this.frame < 5 ? -3 : 0;

        // The pointer is right-anchored 4 pixels left of the centered selected label, using half
        // that label's width in the current font.
        RandomUtil.drawRegion(g, GameState.pointerImage, 0,
                0, GameState.pointerImage.getWidth(),
                GameState.pointerImage.getHeight(), 2,
                GameCanvas.centerX - RandomUtil.font.stringWidth(menuItems[this.selectedIndex]) / 2 - 4 + offsetX,
                centerY + RandomUtil.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);

        int[] savedClip = RandomUtil.saveClip(g);
        // The clip spans visibleRows rows above centerY through the same number below the selected
        // row; with visibleRows 1, lineHeight 16 and centerY 248 it covers y 232 to 280, three
        // rows.
        g.clipRect(0, centerY - RandomUtil.lineHeight * visibleRows, GameCanvas.screenWidth, RandomUtil.lineHeight * ((visibleRows << 1) + 1));

        for(int i = 0; i < menuItems.length; ++i) {
            int color;
            // The selected row is drawn in yellow, the others in white.
            if (i == this.selectedIndex) {
                color = 16776960;
            } else {
                color = 16777215;
            }

            String itemLabel = menuItems[i];
            int labelX = GameCanvas.centerX;
            // Rows are stacked down from scrollY, so changing scrollY scrolls the whole list.
            int labelY = this.scrollY + i * RandomUtil.lineHeight;
            int anchor = Graphics.TOP | Graphics.HCENTER;

            // Label with a one-pixel black outline
            if (itemLabel != null) {
                g.setColor(0);
                g.drawString(itemLabel, labelX - 1, labelY, anchor);
                g.drawString(itemLabel, labelX + 1, labelY, anchor);
                g.drawString(itemLabel, labelX, labelY + 1, anchor);
                g.drawString(itemLabel, labelX, labelY - 1, anchor);
                g.setColor(color);
                g.drawString(itemLabel, labelX, labelY, anchor);
            }
        }

        // The clip is restored before the footer text and the task stack are painted, so they are
        // not cut off.
        RandomUtil.restoreClip(g, savedClip);
        g.setColor(16777215);
        g.drawString("", GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        super.paintStack(g);
    }

    public final void update(int keyCode, int flags) {
        // Nothing updates, not even scrolling, while PortalCanvas.isTampered() returns true.
        if (!PortalCanvas.isTampered()) {
            this.scrollY = RandomUtil.clampScroll(this.scrollY, this.targetY);
            super.tickStack();
            // When a task is open on the stack, it takes the keys and the menu itself does not
            // react.
            if (!Screen.isStackEmpty()) {
                Screen.peekTask().keyPressed(keyCode, flags);
            } else {
                // Keys are ignored until the scroll has reached its target, so one press moves
                // exactly one row.
                if (this.targetY != this.scrollY) {
                    return;
                }

                switch(keyCode) {
                    case Canvas.KEY_NUM2:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            // Raising targetY by one line slides the list down so the previous row
                            // comes to centerY; at index 0 the key does nothing.
                            this.targetY = this.scrollY + RandomUtil.lineHeight;
                            return;
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        this.runAction(menuItems[this.selectedIndex]);
                        return;
                    case Canvas.KEY_NUM8:
                        if (this.selectedIndex < menuItems.length - 1) {
                            ++this.selectedIndex;
                            // Lowering targetY by one line brings the next row up to centerY; the
                            // last row ignores the key.
                            this.targetY = this.scrollY - RandomUtil.lineHeight;
                            return;
                        }
                }

            }
        }
    }

    private void runAction(String action) {
        // Labels are compared in order and the first match wins.
        if (action.equals("")) {
            // Clears all game state and queues a LevelLoadScreen, which loads from whatever
            // GameState then holds.
            GameState.clearAll();
            this.setNextScreen(new LevelLoadScreen());
        } else if (action.equals("")) {
            SaveSlot[] slots = GameState.getSaveSlots();
            // Needs a non-null first save slot; otherwise a message box opens and nothing else
            // changes.
            if (slots == null || slots.length < 1 || slots[0] == null) {
                MessageBox.create("", 3000L).open();
                return;
            }

            // The current map is dropped so the queued LevelLoadScreen builds a new one; the
            // screen is queued on the current scene either way, with a message box opened first
            // when GameState.isReady() is false.
            GameState.map = null;

            if (GameState.isReady()) {
                GameCanvas.instance.currentScene.setNextScreen(new LevelLoadScreen());
            } else {
                MessageBox.create("", -1L).open();
                GameCanvas.instance.currentScene.setNextScreen(new LevelLoadScreen());
            }

            // Slot 0 is loaded after the next screen is set, within this same call.
            slots[0].load();
        } else {
            if (action.equals("")) {
                // Opens the portal with footerMode 1 and then stops the game canvas; the other
                // portal branch uses footerMode 0 and leaves the canvas running.
                PortalCanvas.footerMode = 1;
                PortalCanvas.launchPortal(MainMIDlet.instance, GameCanvas.instance, "", "", "", GameCanvas.screenWidth, GameCanvas.screenHeight, -6, -7);
                // The portal instance reference is cleared once the launch call returns.
                PortalCanvas.instance = null;
                GameCanvas.instance.stop();
                return;
            }

            if (action.equals("")) {
                PortalCanvas.footerMode = 0;
                PortalCanvas.launchPortal(MainMIDlet.instance, GameCanvas.instance, "", "", "", GameCanvas.screenWidth, GameCanvas.screenHeight, -6, -7);
                PortalCanvas.instance = null;
                return;
            }

            TabContainer dialog;
            int dialogX;
            int dialogY;
            TextItem textItem;
            if (action.equals("")) {

                // Each dialog is a gameWidth by gameHeight area centered on the screen; e.g. a
                // screen 240 wide and a game area 176 wide give x = 32.
                dialogX = (GameCanvas.screenWidth - GameCanvas.gameWidth) / 2;
                dialogY = (GameCanvas.screenHeight - GameCanvas.gameHeight) / 2;
                dialog = new TabContainer(dialogX, dialogY, GameCanvas.gameWidth, GameCanvas.gameHeight);
                String text = RandomUtil.decodeString("");
                textItem = new TextItem("", text);
                dialog.addItem(textItem);
                dialog.show();
            } else if (action.equals("")) {

                dialogX = (GameCanvas.screenWidth - GameCanvas.gameWidth) / 2;
                dialogY = (GameCanvas.screenHeight - GameCanvas.gameHeight) / 2;
                dialog = new TabContainer(dialogX, dialogY, GameCanvas.gameWidth, GameCanvas.gameHeight);
                textItem = new TextItem("", "");
                dialog.addItem(textItem);
                dialog.show();
            } else if (action.equals("")) {

                dialogX = (GameCanvas.screenWidth - GameCanvas.gameWidth) / 2;
                dialogY = (GameCanvas.screenHeight - GameCanvas.gameHeight) / 2;
                dialog = new TabContainer(dialogX, dialogY, GameCanvas.gameWidth, GameCanvas.gameHeight);
                // The last dialog holds a ShopScreen instead of a text item.
                ShopScreen battleItem = new ShopScreen();
                dialog.addItem(battleItem);
                dialog.show();
            }
        }

    }

    public final void handleEvent(Event event) {
        if (event != null) {
            // The event is treated as a MessageBox, and its selected text is dispatched like a
            // menu label; a null event is ignored.
            this.runAction(((MessageBox) event).getSelectedText());
        }

    }

    public final void handleAction(Event event) {
        // Tasks that report an action are removed from the screen's task stack.
        Screen.removeTask(event);
    }
}
