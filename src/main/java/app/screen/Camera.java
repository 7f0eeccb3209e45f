/*
 * Runs and draws the walking part of the game over GameState.map. Each frame, update first ticks
 * the task stack and hands keys to its top task. Otherwise it ticks the leader and units, keeps
 * the camera on the followed sprite, and runs a pending script action until it is done. Only then
 * does it read the soft keys or walk the leader. paint draws the visible tiles, then the sprites
 * back to front, then the portrait image and the task stack.
 */
package app.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.battle.BagScreen;
import app.battle.EquipmentListScreen;
import app.battle.MagicStoneScreen;
import app.battle.MenuPanel;
import app.battle.RosterScreen;
import app.battle.RotatingWheel;
import app.battle.SettingsScreen;
import app.battle.ShopScreen;
import app.battle.StatsScreen;
import app.skill.Item;
import content.menu.data.MenuData;
import game.sprite.GameState;
import game.sprite.Sprite;
import game.sprite.Unit;
import main.GameCanvas;
import ui.widget.Container;
import ui.widget.Event;
import ui.widget.MenuItem;
import ui.widget.SingleItemContainer;
import ui.widget.TabContainer;

/**
 * The in-world screen: the map, the party and the units. The left soft key opens the menu wheel,
 * the right one the services page.
 */
public final class Camera extends Screen {
    public Camera() {
        super((byte) 4);
    }

    public final void paint(Graphics g) {
        paintBase(g);
        MenuPanel map = GameState.map;
        int cx = map.cameraX;
        int cy = map.cameraY;
        // Only the tiles under the view are drawn: with cy 40 and a screen height of 160 that is
        // rows 2 to 12, cut off at the map's last row.
        for (int y = cy >> 4; y <= (cy + GameCanvas.screenHeight) >> 4 && y < map.rows; y++) {
            for (int x = cx >> 4; x <= (cx + GameCanvas.screenWidth) >> 4 && x < map.cols; x++) {
                // Shift binds before XOR, so on cells where x + y is odd, bit 3 of the ground
                // colour flips, giving a checkerboard.
                g.setColor(map.tiles[y].charAt(x) == '#' ? 0x5A4632 : map.ground ^ ((x + y) & 1) << 3);
                g.fillRect((x << 4) - cx, (y << 4) - cy, 16, 16);
            }
        }
        // the units and the leader, the lower ones in front, each with a mark on its facing side
        Unit[] units = map.getUnits();
        // The leader starts at index 0 and each unit is inserted past the sprites with a larger
        // py. The array ascends by py, so lower sprites are drawn later, in front; equal py keeps
        // the earlier one first.
        Sprite[] sprites = new Sprite[units.length + 1];
        sprites[0] = map.leader;
        for (int i = 0; i < units.length; i++) {
            int j = i + 1;
            for (; j > 0 && sprites[j - 1].py > units[i].py; j--) {
                sprites[j] = sprites[j - 1];
            }
            sprites[j] = units[i];
        }
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s.visible && s.animation != null) {
                int x = s.px + 8 - cx;
                int y = s.py + 16 - s.height / 2 - cy;
                s.draw(g, x, y);
                g.setColor(0);
                // direction & 3 keeps the index within DX and DY; the 4-pixel mark is centred 5
                // pixels off the anchor toward the facing.
                g.fillRect(x - 2 + MenuPanel.DX[s.direction & 3] * 5, y - 2 + MenuPanel.DY[s.direction & 3] * 5, 4, 4);
            }
        }
        g.drawImage(GameState.meImage, 0, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        paintStack(g);
    }

    public final void onEnter() {
    }

    public final void update(int keyCode, int gameKey) {
        tickStack();
        // While a task is on the stack the world is frozen: nothing ticks or walks.
        if (!isStackEmpty()) {
            peekTask().keyPressed(keyCode, gameKey);
            return;
        }
        MenuPanel map = GameState.map;
        Sprite leader = map.leader;
        Unit[] units = map.getUnits();
        leader.tick();
        // the dynamic map setting animates the units and lets them wander
        for (int i = 0; GameState.settings[2] && i < units.length; i++) {
            units[i].tick();
            units[i].wander(map);
        }
        // In input mode 1 the camera re-centres on the followed sprite each frame.
        if (GameState.inputMode == 1) {
            map.layoutPanel();
        }
        if (GameState.pendingAction != null) {
            GameState.pendingAction.execute();
            // The second null check covers execute leaving no pending action; the return keeps
            // keys from walking the leader while an action runs.
            if (GameState.pendingAction != null && GameState.pendingAction.isDone()) {
                GameState.pendingAction = null;
            }
            // A waiting script becomes the active one, restarted from its start, and play switches
            // to GameScreen.
            if (GameState.waitingScript != null) {
                GameState.activeScript = GameState.waitingScript;
                GameState.waitingScript = null;
                GameState.activeScript.reset();
                setNextScreen(new GameScreen());
            }
            return;
        }
        if (keyCode == -6) {
            RotatingWheel wheel = new RotatingWheel(GameCanvas.centerX, GameCanvas.centerY,
                    GameState.iconImages[0].getWidth() * 3 / 2, GameState.iconImages, GameState.optionImages,
                    MenuData.names, GameState.pointerImage, GameState.pointerImage, false, true);
            if (wheel.show() == 1) {
                for (int i = 0; i < MenuData.names.length; i++) {
                    // The wheel answers with a label, so its place in MenuData.names gives the
                    // page entry.
                    if (MenuData.names[i].equals(wheel.getLabel())) {
                        openPage(i);
                    }
                }
            }
            return;
        }
        if (keyCode == -7) {
            openPage(-1);
        }
        // the keys 8, 4, 6, 2 walk down, left, right, up
        walk(map, leader, keyCode, "8462".indexOf((char) (gameKey != 0 ? gameKey : keyCode)));
    }

    /**
     * The leader finishes its step, or steps to the tile of dir (0 down, 1 left, 2 right, 3 up) if
     * it is free; FIRE runs the script of the unit in front. Meeting an encounter starts its battle.
     */
    private void walk(MenuPanel map, Sprite leader, int keyCode, int dir) {
        // Mid-step the leader goes on 4 pixels a frame, so a 16-pixel tile takes four frames and
        // keys wait until it is aligned.
        if (leader.px % 16 != 0 || leader.py % 16 != 0) {
            leader.moveBy(leader.direction, (short) 4);
            return;
        }
        if (GameState.inputLocked || dir < 0 && keyCode != Canvas.KEY_NUM5) {
            leader.setDirection(leader.direction, false);
            return;
        }
        if (dir >= 0) {
            leader.setDirection((byte) dir, false);
        }
        // The tile checked is the one faced, so FIRE with no direction acts on the unit ahead.
        int x = leader.getX() + MenuPanel.DX[leader.direction];
        int y = leader.getY() + MenuPanel.DY[leader.direction];
        Unit met = map.unitAt(x, y);
        if (met != null && met.enemyId1 != 0) {
            setNextScreen(BattleScreen.forUnit(met));
        } else if (dir < 0) {
            // FIRE on an empty tile sets pendingAction to null.
            GameState.pendingAction = met == null ? null : map.findScript(met.scriptId);
        } else if (!map.isBlocked(x, y, leader)) {
            leader.setDirection((byte) dir, true);
            leader.moveBy((byte) dir, (short) 4);
        }
    }

    /**
     * Shows the screen of a menu entry, -1 the services page, until it is left.
     */
    private void openPage(int entry) {
        Container page;
        // Entries 0 to 3 get one tab per bag category (entry 0) or one per party member.
        if (entry == 0 || entry == 1 || entry == 2 || entry == 3) {
            page = new TabContainer(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        } else {
            page = new SingleItemContainer(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        }
        int count = entry == 0 ? Item.categoryNames.length : GameState.party.length;
        for (int i = 0; i < count; i++) {
            MenuItem item;
            switch (entry) {
            case 0:
                item = new BagScreen(Item.categoryNames[i], (byte) i);
                break;
            case 1:
                item = new EquipmentListScreen(GameState.party[i]);
                break;
            case 2:
                item = new MagicStoneScreen(GameState.party[i]);
                break;
            case 3:
                item = new StatsScreen(GameState.party[i]);
                break;
            case 4:
                item = new RosterScreen();
                break;
            case 5:
                item = new SettingsScreen();
                break;
            default:
                item = new ShopScreen();
                break;
            }
            page.addItem(item);
            // Other entries add just one screen; with an empty party, none is added.
            if (entry < 0 || entry > 3) {
                break;
            }
        }
        page.show();
    }

    public final void handleEvent(Event event) {
        event.dismiss();
    }

    public final void handleAction(Event event) {
        removeTask(event);
    }
}
