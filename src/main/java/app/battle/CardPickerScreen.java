package app.battle;

import javax.microedition.lcdui.Image;

import app.skill.Card;
import ui.widget.MenuItem;

/**
 * Lists the cards that fit an equipment slot; the chosen one's id is the result.
 */
public final class CardPickerScreen extends MenuItem {

    public CardPickerScreen(Card current, Image icon) {
        super("");
    }

    protected final void layout() {
    }

    public final void handleKey(int keyCode, int scanCode) {
    }

    public final void activate() {
    }

    public final int getSelected() {
        return -1;
    }
}
