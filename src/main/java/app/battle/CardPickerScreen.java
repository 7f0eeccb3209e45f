/*
 * Lets the player pick a card for one equipment slot. The constructor matches the icon to a slot,
 * and layout fills a two-column list with the owned type-3 items of that slot and their counts.
 * Keys 2 and 8 move the selection and 5 leaves. getSelected maps the chosen row back to its item
 * id.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.skill.Card;
import game.sprite.Actor;
import game.sprite.GameState;
import ui.widget.MenuItem;
import ui.widget.TwoColumnList;

/**
 * Lists the cards of the items that fit an equipment slot (the slot of the icon); the chosen one's
 * id is the result.
 */
public final class CardPickerScreen extends MenuItem {
    private int slot = 0;
    private Vector ids = new Vector();
    private TwoColumnList list = null;

    public CardPickerScreen(Card current, Image icon) {
        super("");
        // Icons are compared by reference; when none matches, the loop stops at the last slot.
        while (slot < Actor.SLOT_ICONS.length - 1 && Actor.SLOT_ICONS[slot] != icon) {
            slot++;
        }
        label = Actor.SLOT_NAMES[slot];
    }

    protected final void layout() {
        list = new TwoColumnList();
        list.width = width;
        list.height = height;
        int[] owned = GameState.getItemIds((byte) 3, true);
        for (int i = 0; owned != null && i < owned.length; i++) {
            Card card = (Card) GameState.findItem(owned[i]);
            if (card.getSlot() == slot) {
                // ids grows in step with the list's rows, so a row index is also an index into
                // ids.
                ids.addElement(new Integer(owned[i]));
                list.addRow(card.name, "" + GameState.getItemCount(owned[i]));
            }
        }
        addChild(list);
    }

    public final void handleKey(int keyCode, int scanCode) {
        if (keyCode == Canvas.KEY_NUM2) {
            list.selectPrevious();
        } else if (keyCode == Canvas.KEY_NUM8) {
            list.selectNext();
        } else if (keyCode == Canvas.KEY_NUM5) {
            goBack(1);
        }
    }

    public final void activate() {
    }

    public final int getSelected() {
        int index = list.getSelectedIndex();
        // An index past ids, as with an empty list, gives -1.
        return index < ids.size() ? ((Integer) ids.elementAt(index)).intValue() : -1;
    }
}
