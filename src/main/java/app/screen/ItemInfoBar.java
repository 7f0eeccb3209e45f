package app.screen;

import game.sprite.ItemSprite;
import game.sprite.Sprite;
import main.GameCanvas;
import ui.util.RandomUtil;
import ui.util.TextRenderer;
import ui.widget.Widget;

import javax.microedition.lcdui.Graphics;

final class ItemInfoBar extends Widget {

	private ItemSprite item;
	private int nameWidth;
	private String text;

	public ItemInfoBar(BattleScreen owner, ItemSprite sprite) {
		super(7);
		item = null;
		nameWidth = 0;
		text = "";
		item = null;
	}

	public final void paint(Graphics g, int x, int y) {
		if (item != null) {
			int tx = x + 4;
			TextRenderer.drawText(g, 0, item.label, tx, y + height / 2 - RandomUtil.fontHeight / 2, 20);
			tx += nameWidth;
			BattleScreen.drawHpBar(g, GameCanvas.screenWidth / 5, tx, y + height / 2 - BattleScreen.hpBarColors.length / 2,
					item.count(), BattleScreen.hpBarColors);
			tx += GameCanvas.screenWidth / 5 + 2;
			TextRenderer.drawText(g, 0, item.getFrameCount(), tx, y + height / 2 - RandomUtil.fontHeight / 2,
					20);
		}
		else
			TextRenderer.drawText(g, 0, text, x + width / 2, y + height / 2 - RandomUtil.fontHeight / 2, 17);
	}

	public final void setItem(Sprite item) {
		if (item != null && item.kind == 8) {
			this.item = (ItemSprite) item;
			nameWidth = RandomUtil.font.stringWidth(item.label);
		}
		else
			this.item = null;
	}

	public final void setText(String text) {
		this.text = text;
	}

}
