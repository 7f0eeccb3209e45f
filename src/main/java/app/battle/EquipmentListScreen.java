/*
 * Shows a hero's equipment slots as a two-column list, with a one-line scrolling description of
 * the selected slot below it. layout() fills the list and the parallel descriptions array from the
 * hero's cards. Every later slot change updates the hero, the list row and that array together,
 * and then refreshInfo() copies the selected description into the marquee. Key 5 opens a menu
 * whose first option runs a card picker for the slot and whose second clears it; keys 2 and 8 move
 * the selection. layout() must run before any key handling, since both use the list and panel it
 * creates.
 */
package app.battle;

import game.sprite.Actor;
import game.sprite.GameState;
import main.GameCanvas;
import ui.widget.MarqueeLabel;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.TabContainer;
import ui.widget.TwoColumnList;
import app.skill.Card;
import app.skill.Item;
import javax.microedition.lcdui.Canvas;

/**
 * One list row per equipment slot. The row index is the slot index into SLOT_NAMES, SLOT_ICONS,
 * descriptions and the hero's cards.
 */
public final class EquipmentListScreen extends MenuItem {
    /**
     * handleKey tells these entries apart by comparing the chosen text with entries 0 and 1, so
     * changing a string here means changing the matching literal there too.
     */
    private static String[] options = {
        "\u88c5\u5907", "\u5378\u4e0b", "\u8fd4\u56de"
    };

    private Actor hero = null;
    /**
     * Holds one description per slot, at the same index as the list rows; null and "" both show as
     * an empty panel.
     */
    private String[] descriptions = null;
    private TwoColumnList list = null;
    private MarqueeLabel infoPanel = null;

    public EquipmentListScreen(Actor hero) {
        super(hero.name);
        this.hero = hero;
    }

    protected final void layout() {
        this.list = new TwoColumnList();
        this.list.x = 0;
        this.list.y = 0;
        this.list.width = this.width;
        // Leaves room under the list for the 4-pixel separator and one marquee line.
        this.list.height = this.height - MarqueeLabel.LINE_HEIGHT - 4;
        
        Card[] items = this.hero.getCards();

        this.descriptions = new String[items.length];

        for (int i = 0; i < items.length; ++i) {
            // An empty slot shows the same placeholder text that unequipping writes back later.
            String name = (items[i] == null) ? "\u65e0" : items[i].name;

            this.list.addRow(Actor.SLOT_NAMES[i], name);
            this.descriptions[i] = (items[i] == null) ? "" : items[i].getDescription();
        }

        addChild(this.list);

        int y = 0 + this.list.height;

        addSeparator(y);
        y += 4;

        this.infoPanel = new MarqueeLabel();
        this.infoPanel.x = 0;
        this.infoPanel.y = y;
        this.infoPanel.width = this.width;
        this.infoPanel.height = MarqueeLabel.LINE_HEIGHT;

        refreshInfo();
        addChild(this.infoPanel);
    }

    public final void handleKey(int key, int actions) {
        switch (key) {
        // key 5: open the menu for the selected slot
        case Canvas.KEY_NUM5:

            MessageBox messageBox = MessageBox.create(options,
                    (byte) 0, (byte) 1, true);
            // Only a result of 1 counts as a confirmed choice; any other result leaves the slot
            // unchanged.
            int opt = messageBox.show();

            if (opt == 1) {
                String result = messageBox.getSelectedText();

                if (result == null) {
                    break;
                }

                if (result.equals("\u88c5\u5907")) {
                    EquipmentListScreen screen = this;
                    int selIndex = screen.list.getSelectedIndex();

                    // Centres the picker in the game area; for example, a screen width of 240 and
                    // a game width of 176 give x = 32.
                    int x = (GameCanvas.screenWidth - GameCanvas.gameWidth) / 2;
                    int y = (GameCanvas.screenHeight - GameCanvas.gameHeight) /
                        2;

                    TabContainer tabs = new TabContainer(x, y,
                            GameCanvas.gameWidth, GameCanvas.gameHeight);

                    // The picker gets the slot's current card and the slot's icon, and the slot
                    // index is read before the picker opens, so the result is stored in the slot
                    // the user chose.
                    Card card = screen.hero.getCard(selIndex);

                    CardPickerScreen picker = new CardPickerScreen(card,
                            Actor.SLOT_ICONS[selIndex]);
                    tabs.addItem(picker);

                    if (tabs.show() == 1) {
                        int itemId = picker.getSelected();
                        // The id the picker returns is looked up first; if no item matches,
                        // neither the hero nor the row is touched.
                        Item item = GameState.findItem(itemId);

                        if (item != null) {
                            screen.hero.equipItem(itemId, selIndex);
                            screen.list.setRow(selIndex,
                                Actor.SLOT_NAMES[selIndex], item.name);
                            screen.descriptions[selIndex] = (item == null) ? ""
                                                                        : item.getDescription();
                            screen.refreshInfo();
                        }
                    }
                } else if (result.equals("\u5378\u4e0b")) {
                    EquipmentListScreen screen = this;
                    int selIndex = screen.list.getSelectedIndex();
                    screen.hero.unequip(selIndex);
                    // A null here shows as an empty panel, because refreshInfo maps null to "".
                    screen.descriptions[selIndex] = null;
                    screen.list.setRow(selIndex, Actor.SLOT_NAMES[selIndex], "\u65e0");
                    screen.refreshInfo();
                }
            }

            break;

        // key 8
        case Canvas.KEY_NUM8:
            this.list.selectNext();
            refreshInfo();

            break;

        // key 2
        case Canvas.KEY_NUM2:
            this.list.selectPrevious();
            refreshInfo();

            break;
        }
    }

    private void refreshInfo() {
        int selIndex = this.list.getSelectedIndex();

        // Guards against a selection outside the slots, such as -1 when the list has no rows.
        if ((selIndex < 0) || (selIndex >= this.descriptions.length)) {
            return;
        }

        this.infoPanel.setText((descriptions[selIndex] == null)
            ? "" : descriptions[selIndex]);
        // Restarts the marquee so that new text scrolls from its beginning.
        this.infoPanel.resetOffset();
    }

    public final void activate() {
        this.infoPanel.scrollDown();
    }
}
