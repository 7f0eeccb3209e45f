package app.screen;

import javax.microedition.lcdui.Graphics;

import app.battle.BagScreen;
import app.battle.EquipmentListScreen;
import app.battle.MagicStoneScreen;
import app.battle.RosterScreen;
import app.battle.RotatingWheel;
import app.battle.SettingsScreen;
import app.battle.ShopScreen;
import app.battle.StatsScreen;
import app.skill.Item;
import content.menu.data.MenuData;
import game.sprite.GameState;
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
        g.drawImage(GameState.meImage, 0, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        paintStack(g);
    }

    public final void onLeave() {
    }

    public final void update(int keyCode, int gameKey) {
        tickStack();
        if (!isStackEmpty()) {
            peekTask().keyPressed(keyCode, gameKey);
            return;
        }
        if (keyCode == -6) {
            RotatingWheel wheel = new RotatingWheel(GameCanvas.centerX, GameCanvas.centerY,
                    GameState.iconImages[0].getWidth() * 3 / 2, GameState.iconImages, GameState.optionImages,
                    MenuData.names, GameState.pointerImage, GameState.pointerImage, false, true);
            if (wheel.show() == 1) {
                for (int i = 0; i < MenuData.names.length; i++) {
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
    }

    /**
     * Shows the screen of a menu entry, -1 the services page, until it is left.
     */
    private void openPage(int entry) {
        Container page;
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
            if (entry < 0 || entry > 3) {
                break;
            }
        }
        page.show();
    }

    public final void handleEvent(Event target) {
        target.dismiss();
    }

    public final void handleAction(Event self) {
        removeTask(self);
    }
}
