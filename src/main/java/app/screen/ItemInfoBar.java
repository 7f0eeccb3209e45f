/*
 * Bar widget that shows one actor's name, health gauge and a stat value in a row, or a centered
 * text line when no actor is set.
 */
package app.screen;

import game.sprite.Actor;
import game.sprite.Sprite;
import main.GameCanvas;
import ui.util.RandomUtil;
import ui.util.TextRenderer;
import ui.widget.Widget;

import javax.microedition.lcdui.Graphics;

final class ItemInfoBar extends Widget {

	private Actor item;
	private int nameWidth;
	private String text;

	public ItemInfoBar(BattleScreen owner, Actor sprite) {
		super(7);
		item = null;
		nameWidth = 0;
		text = "";
		item = null;
	}

	public final void paint(Graphics g, int x, int y) {
		if (item != null) {
			int tx = x + 4;
			TextRenderer.drawText(g, 0, item.label, tx, y + height / 2 - RandomUtil.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
			// Elements run left to right: the name at x + 4, then a gauge one fifth of the screen
			// wide, then stat 2 two pixels further on. With x 0, nameWidth 30 and a 240-wide
			// screen that gives 4, 34 and 84.
			tx += nameWidth;
			BattleScreen.drawGauge(g, GameCanvas.screenWidth / 5, tx, y + height / 2 - BattleScreen.hpBarColors.length / 2,
					item.getHpPercent(), BattleScreen.hpBarColors);
			tx += GameCanvas.screenWidth / 5 + 2;
			TextRenderer.drawText(g, 0, "" + item.getStat(2), tx, y + height / 2 - RandomUtil.fontHeight / 2,
					Graphics.TOP | Graphics.LEFT);
		}
		else
			TextRenderer.drawText(g, 0, text, x + width / 2, y + height / 2 - RandomUtil.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void setItem(Sprite item) {
		// Only sprites of kind 8 are accepted, and their label width is cached for paint; any
		// other sprite or null switches the bar back to text mode.
		if (item != null && item.kind == 8) {
			this.item = (Actor) item;
			nameWidth = RandomUtil.font.stringWidth(item.label);
		}
		else
			this.item = null;
	}

	public final void setText(String text) {
		this.text = text;
	}

}
