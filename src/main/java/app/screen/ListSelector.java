/*
 * Target picker for battle actions: it keeps an index into an actor array and mirrors the current
 * choice into the battle info bar. It draws a pointer above the chosen actor, or above every
 * living one. Key code -7 closes it through goBack(2), and KEY_NUM5 or -6 through goBack(1).
 * KEY_NUM2 and KEY_NUM8 step through the array with BattleScreen's index helpers.
 */
package app.screen;

import game.sprite.Actor;
import game.sprite.GameState;
import game.sprite.Sprite;
import ui.util.RandomUtil;
import ui.widget.ListBase;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ListSelector extends ListBase {

	private final BattleScreen owner;
	private int selectedIndex;
	private Actor[] items;
	private byte itemStyle;
	private byte drawMode;
	private boolean showDisabled;

	public ListSelector(BattleScreen owner, Actor[] items, byte itemStyle, byte drawMode, boolean showDisabled) {
		super((byte) 5);
		this.owner = owner;
		this.selectedIndex = 0;
		this.items = null;
		this.itemStyle = 1;
		this.drawMode = 1;
		this.showDisabled = false;

		this.items = items;
		this.itemStyle = itemStyle;
		this.drawMode = drawMode;
		this.showDisabled = showDisabled;

		// The first non-null actor that is alive, or any actor when showDisabled is set, becomes
		// the initial choice. If none qualifies, the index stays 0 and the info bar is left as it
		// was.
		for (int i = 0; i < items.length; i++)
			if (items[i] != null && (showDisabled || !items[i].isDead())) {
				this.selectedIndex = i;
				BattleScreen.getInfoBar(owner).setItem(items[i]);
				break;
			}
	}

	public final Actor getSelectedItem() {
		if (items != null && selectedIndex >= 0 && selectedIndex < items.length)
			return items[selectedIndex];
		else
			return null;
	}

	protected final void notifyBack() {
		BattleScreen.getInfoBar(owner).setItem(null);
	}

	// Places the pointer above the given sprite and moves this widget there.
	private void drawItem(Graphics g, Sprite actor, byte style) {
		if (actor == null)
			return;

		// Style 0 draws the pointer through drawRegion with its right edge at the sprite's px.
		// Style 1 draws it with its left edge at px plus half the sprite width. Other styles draw
		// nothing and keep x and y. With py 100, height 40 and a 10-pixel pointer, y is 75.
		switch (style) {
		case 0:
			x = actor.px;
			y = actor.py - actor.height / 2 - GameState.pointerImage.getHeight() / 2;
			RandomUtil.drawRegion(g, GameState.pointerImage, 0, 0, GameState.pointerImage.getWidth(),
					GameState.pointerImage.getHeight(), 2, x, y, Graphics.TOP | Graphics.RIGHT);
			break;
		case 1:
			x = actor.px + actor.width / 2;
			y = actor.py - actor.height / 2 - GameState.pointerImage.getHeight() / 2;
			g.drawImage(GameState.pointerImage, x, y, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	public final void paint(Graphics g, int x, int y) {
		switch (drawMode) {
		case 1:
			drawItem(g, items[selectedIndex], itemStyle);
			break;
		case 2:
			if (items != null)
				for (int i = 0; i < items.length; i++)
					if (items[i] != null && !items[i].isDead())
						drawItem(g, items[i], itemStyle);
			break;
		}
	}

	public final void keyPressed(int keyCode, int gameKey) {
		switch (keyCode) {
		case -7:
			goBack(2);
			dismiss();
			return;
		case Canvas.KEY_NUM5:
		case -6:
			goBack(1);
			dismiss();
			break;
		case Canvas.KEY_NUM2: {
			int idx = BattleScreen.nextIndex(owner, selectedIndex, items, showDisabled);
			// When the helper returns -1, the selection and the info bar stay as they were.
			if (idx != -1) {
				selectedIndex = idx;
				BattleScreen.getInfoBar(owner).setItem(items[selectedIndex]);
			}
		}
			break;
		case Canvas.KEY_NUM8: {
			int idx = BattleScreen.previousIndex(owner, selectedIndex, items, showDisabled);
			if (idx != -1) {
				selectedIndex = idx;
				BattleScreen.getInfoBar(owner).setItem(items[selectedIndex]);
			}
		}
			break;
		}
	}

	public final void dismiss() {
		super.dismiss();
		setHasFocus(true);
	}
}
