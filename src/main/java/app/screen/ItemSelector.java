/*
 * Lets the player pick one of an actor's consumables during battle and use it on a chosen target.
 * layout builds a two-column list of the actor's consumables above a separator and a one-line
 * marquee. The marquee shows the highlighted item's description, and syncSelection refreshes it
 * after each move. handleKey moves the highlight with 2 and 8; on 5 it checks the active actor's
 * stats, then hands off to a ListSelector for targeting before calling BattleScreen.useSkill.
 * layout must run before handleKey, syncSelection or activate, since it creates list, detailView
 * and items.
 */
package app.screen;

import app.skill.ConsumableItem;
import app.skill.Item;
import game.sprite.Actor;
import java.util.Vector;
import ui.widget.MarqueeLabel;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.TwoColumnList;
import javax.microedition.lcdui.Canvas;

final class ItemSelector extends MenuItem {
    private TwoColumnList list = null;
    private MarqueeLabel detailView = null;
    private Actor source = null;
    /**
     * Copy of source.getConsumables() taken in layout; row i of list corresponds to element i,
     * which is how the selected index maps back to an item.
     */
    private Vector items = null;
    private final BattleScreen owner;

    public ItemSelector(BattleScreen screen, Actor actor) {
        super("");
        this.owner = screen;
        this.source = actor;
    }

    protected final void layout() {
        this.list = new TwoColumnList();
        this.list.x = 0;
        this.list.y = 0;
        this.list.width = this.width;
        // The list takes all the height except a 4-pixel separator gap and one marquee line; e.g.
        // height 100 and LINE_HEIGHT 12 give a list of 84, the separator at 84 and the marquee
        // from 88 to 100.
        this.list.height = this.height - 4 - MarqueeLabel.LINE_HEIGHT;

        this.items = this.source.getConsumables();
        for(int i = 0; i < this.items.size(); ++i) {
            ConsumableItem item = (ConsumableItem)this.items.elementAt(i);
            // The second column shows each item's stats[1] as text.
            String desc = "" + item.stats[1];
            this.list.addRow(item.name, desc);
        }

        this.addChild(this.list);
        int sepY = 0 + this.list.height;
        this.addSeparator(sepY);
        sepY += 4;
        this.detailView = new MarqueeLabel();
        this.detailView.x = 0;
        this.detailView.y = sepY;
        this.detailView.width = this.width;
        this.detailView.height = MarqueeLabel.LINE_HEIGHT;
        this.addChild(this.detailView);
        // Fills the marquee for the initially selected row; with no items nothing is set.
        this.syncSelection();
    }

    public final void handleKey(int keyCode, int flag) {
        switch(keyCode) {
            case Canvas.KEY_NUM2:
                this.list.selectPrevious();
                this.syncSelection();
                break;
            case Canvas.KEY_NUM5:
                // An empty list ignores the confirm key.
                if (this.items.size() > 0) {
                    int idx = this.list.getSelectedIndex();
                    ConsumableItem item;
                    if (idx >= 0 && idx < this.items.size())
                        item = (ConsumableItem) this.items.elementAt(idx);
                    else
                        item = null;

                    // Use is refused with a message when the active actor's stat 4 is below the
                    // size of stats[0], or stat 6 is below the size of stats[1]; abs makes -5 and
                    // 5 both need at least 5.
                    if (BattleScreen.getActiveActor(this.owner).getStat(4) < Math.abs(item.stats[0])) {
                        MessageBox.create("", 3000L).open();
                    } else if (BattleScreen.getActiveActor(this.owner).getStat(6) < Math.abs(item.stats[1])) {
                        MessageBox.create("", 3000L).open();
                    } else {
                        // The menu container stays inactive while the target selector runs and is
                        // only reactivated if targeting is cancelled.
                        this.container.active = false;
                        // Range 1 targets the enemy list; every other range targets the owner's
                        // heroes.
                        ListSelector selector = new ListSelector(this.owner,
                                item.range == 1 ? BattleScreen.getEnemyList(this.owner) : this.owner.heroes,
                                item.range, item.targetType, item.isHarmful());
                        // A result of 1 means a target was confirmed: the item is applied, the
                        // container switches to index 1 and the battle menu is dismissed.
                        if (selector.show() == 1) {
                            BattleScreen.useSkill(this.owner, selector.getSelectedItem(), item);
                            this.container.switchTo(1);
                            BattleScreen.getMenu(this.owner).dismiss();
                        } else {
                            // Any other result restores the menu and resets the info bar to the
                            // active actor's label.
                            this.container.active = true;
                            BattleScreen.getInfoBar(this.owner).setItem(null);
                            BattleScreen.getInfoBar(this.owner).setText(BattleScreen.getActiveActor(this.owner).label);
                        }
                    }
                }
                break;
            case Canvas.KEY_NUM8:
                this.list.selectNext();
                this.syncSelection();
        }

    }

    private void syncSelection() {
        int idx = this.list.getSelectedIndex();
        // The range check leaves the marquee unchanged when nothing is selected or the list is
        // empty.
        if (idx >= 0 && idx < this.items.size()) {
            Item item = (ConsumableItem) this.items.elementAt(idx);
            this.detailView.setText(item.getDescription());
        }

    }

    public final void activate() {
        this.detailView.scrollDown();
    }
}
