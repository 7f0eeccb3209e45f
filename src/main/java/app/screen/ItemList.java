/*
 * Menu tab that lists the items of one category with their counts, plus a scrolling description of
 * the selected item. Confirming an entry opens a ListSelector over the enemies or the heroes. If a
 * target is confirmed there, the item is used through BattleScreen and the battle menu is
 * dismissed.
 */
package app.screen;

import game.sprite.GameState;
import game.sprite.Reward;
import app.skill.Item;
import ui.widget.MarqueeLabel;
import ui.widget.MenuItem;
import ui.widget.TwoColumnList;
import javax.microedition.lcdui.Canvas;

import java.util.Vector;

final class ItemList extends MenuItem {

	private final BattleScreen owner;
	private TwoColumnList listView = null;
	private MarqueeLabel detailView = null;
	private Vector entries = new Vector();
	private byte index = -1;

	public ItemList(BattleScreen owner, byte index) {
		super(Item.categoryNames[index]);
		this.owner = owner;
		this.index = index;
	}

	protected final void layout() {
		listView = new TwoColumnList();
		listView.x = 0;
		listView.y = 0;
		listView.width = width;
		// The list takes all the height except a 4-pixel gap and one marquee line. With height 100
		// and LINE_HEIGHT 16 the list is 80 tall, the separator sits at 80 and the description at
		// 84.
		listView.height = height - 4 - MarqueeLabel.LINE_HEIGHT;
		// A row in listView and a Reward in entries are always added together, so a row's index is
		// its Reward's index. Ids with no matching Item are skipped in both, and a null id array
		// leaves the list empty.
		int[] ids = GameState.getItemIds(index, true);
		if (ids != null)
			for (int i = 0; i < ids.length; i++) {
				Item item = GameState.findItem(ids[i]);
				if (item != null) {
					Reward reward = new Reward();
					reward.item = item;
					reward.count = GameState.getItemCount(ids[i]);
					reward.itemId = ids[i];
					listView.addRow(item.name, "" + reward.count);
					entries.addElement(reward);
				}
			}
		addChild(listView);
		int y = listView.height;
		addSeparator(y);
		y += 4;
		detailView = new MarqueeLabel();
		detailView.x = 0;
		detailView.y = y;
		detailView.width = width;
		detailView.height = MarqueeLabel.LINE_HEIGHT;
		addChild(detailView);
		refreshDetail();
	}

	public final void handleKey(int keyCode, int inputType) {
		switch (keyCode) {
		case Canvas.KEY_NUM8:
			listView.selectNext();
			refreshDetail();
			break;
		case Canvas.KEY_NUM2:
			listView.selectPrevious();
			refreshDetail();
			break;
		case Canvas.KEY_NUM5: {
			if (entries.size() <= 0)
				break;
			// The tab is inactive while the target picker is open. It becomes active again only
			// when the picker returns something other than 1, and then the info bar shows the
			// acting actor's name again.
			container.active = false;
			int idx = listView.getSelectedIndex();
			Reward reward = idx >= 0 && idx < entries.size() ? (Reward) entries.elementAt(idx) : null;
			ListSelector selector = new ListSelector(owner,
					reward.item.range == 1 ? BattleScreen.getEnemyList(owner) : owner.heroes,
					reward.item.range, reward.item.targetType, reward.item.isHarmful());
			if (selector.show() == 1) {
				BattleScreen.useItem(owner, selector.getSelectedItem(), reward);
				container.switchTo(1);
				BattleScreen.getMenu(owner).dismiss();
				break;
			}

			container.active = true;
			BattleScreen.getInfoBar(owner).setItem(null);
			BattleScreen.getInfoBar(owner).setText(BattleScreen.getActiveActor(owner).label);
			break;
		}
		}
	}

	private void refreshDetail() {
		int idx = listView.getSelectedIndex();
		if (idx >= 0 && idx < entries.size()) {
			Reward reward = (Reward) entries.elementAt(idx);
			detailView.setText(reward.item.getDescription());
		}
	}

	public final void activate() {
		detailView.scrollDownFast();
	}
}
