/*
 * Shows one hero's portrait, current against maximum HP and MP, a third value against a fixed 100,
 * a strip of coloured dots for magic stones, and a scrollable list of derived stats. layout must
 * run before paint and handleKey: it sizes the header from the portrait, fills the list and caches
 * the bonus counts and maxima. paint reads the current values from the hero on every frame, while
 * maxima and bonuses keep their values from the last layout.
 */
package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.sprite.Actor;
import game.sprite.GameState;
import ui.util.RandomUtil;
import ui.widget.MenuItem;
import ui.widget.StringListView;

public final class StatsScreen extends MenuItem {
  private Actor player = null;
  private Image portrait = null;
  private int headerHeight = 0;
  private int rowSpacing = 0;

  private int agilityStat = 0;
  private int guardStat = 0;
  private int magicStat = 0;
  private int attackStat = 0;
  private int hpValue = 0;
  private int mpValue = 0;

  private StringListView statsList = null;

  public StatsScreen(Actor hero) {
    super(hero.name);
    this.player = hero;
    portrait = RandomUtil.loadImage("" + hero.iconName + ".png");
  }

  protected final void layout() {
    if (portrait == null) {
      // Without a loaded portrait the header falls back to 64 pixels so the number rows and dot
      // strip still fit.
      headerHeight = 64;
    } else {
      headerHeight = portrait.getHeight();
    }

    int y = headerHeight;
    addSeparator(y);
    y += 4;

    statsList = new StringListView();
    statsList.x = 0;
    statsList.y = y;
    statsList.width = width;
    statsList.height = this.height - y;

    statsList.addRow("", player.getStat(0) + "");
    // The second row is the gap between maximum HP and stat 1.
    statsList.addRow("", "" + (this.player.getMaxHp()
        - this.player.getStat(1)));
    statsList.addRow("", player.getAttack() + "");
    statsList.addRow("", player.getDefense() + "");
    statsList.addRow("", player.getStat(8) + "");
    statsList.addRow("", player.getStat(9) + "");
    statsList.addRow("", "" + player.getMagicDefense());
    statsList.addRow("", player.getSpeed() + "");
    addChild(statsList);

    // Splits the header above the 8-pixel dot strip into four gaps around three number rows; e.g.
    // header 64 and digit height 8 give (64 - 8 - 24) / 4 = 8.
    rowSpacing =
        (headerHeight - 8 - GameState.numImage.getHeight() * 3) / 4;
    // These bonus counts are the dot counts drawn per type in paint.
    attackStat = player.getBonus((byte) 2);
    magicStat = player.getBonus((byte) 4);
    agilityStat = player.getBonus((byte) 8);
    guardStat = player.getBonus((byte) 1);
    hpValue = player.getMaxHp();
    mpValue = player.getMaxMp();
  }

  public final void paint(Graphics g, int x, int y) {
    super.paint(g, x, y);

    // Icons start one icon width from the left edge; numbers start two icon widths past the icon.
    int baseX1 = x + GameState.hpImage.getWidth();
    int startY1 = y;
    int cursorY;
    int drawX;
    if (portrait != null) {
      g.drawImage(portrait, x + width, startY1, Graphics.RIGHT | Graphics.TOP);
    }

    int sum = 0;
    int value = 0;
    cursorY = y + rowSpacing;
    value = player.getStat(2);
    g.drawImage(GameState.hpImage, baseX1, cursorY, Graphics.LEFT
        | Graphics.TOP);
    drawX = baseX1 + 2 * GameState.hpImage.getWidth();
    // Right-aligns the current value in a four-digit field: value 57 with digitWidth 6 is shifted
    // (4 - 2) * 6 = 12 pixels.
    sum = (4 - ("" + value).length()) * GameState.digitWidth;
    RandomUtil.drawNumber(g, GameState.numImage, value, drawX + sum,
        cursorY);
    // The slash sits right after the four-digit field, so the maximum starts at the same x on
    // every row.
    drawX = drawX + 4 * GameState.digitWidth;
    g.drawImage(GameState.slashImage, drawX, cursorY, Graphics.LEFT
        | Graphics.TOP);
    drawX = drawX + GameState.slashImage.getWidth();
    RandomUtil.drawNumber(g, GameState.numImage, hpValue, drawX, cursorY);

    cursorY += rowSpacing + GameState.numImage.getHeight();
    value = player.getStat(4);
    g.drawImage(GameState.mpImage, baseX1, cursorY, Graphics.LEFT
        | Graphics.TOP);
    drawX = baseX1 + 2 * GameState.mpImage.getWidth();
    sum = (4 - ("" + value).length()) * GameState.digitWidth;
    RandomUtil.drawNumber(g, GameState.numImage, value, drawX + sum,
        cursorY);
    drawX = drawX + 4 * GameState.digitWidth;
    g.drawImage(GameState.slashImage, drawX, cursorY, Graphics.LEFT
        | Graphics.TOP);
    drawX = drawX + GameState.slashImage.getWidth();
    RandomUtil.drawNumber(g, GameState.numImage, mpValue, drawX, cursorY);

    cursorY += rowSpacing + GameState.numImage.getHeight();
    value = player.getStat(6);
    g.drawImage(GameState.apImage, baseX1, cursorY, Graphics.LEFT
        | Graphics.TOP);
    drawX = baseX1 + 2 * GameState.apImage.getWidth();
    sum = (4 - ("" + value).length()) * GameState.digitWidth;
    RandomUtil.drawNumber(g, GameState.numImage, value, drawX + sum,
        cursorY);
    drawX = drawX + 4 * GameState.digitWidth;
    g.drawImage(GameState.slashImage, drawX, cursorY, Graphics.LEFT
        | Graphics.TOP);
    drawX = drawX + GameState.slashImage.getWidth();
    // The third row's maximum is always drawn as 100.
    RandomUtil.drawNumber(g, GameState.numImage, 100, drawX, cursorY);

    // one 8-pixel cell per magic stone, the rest left unassigned
    cursorY = y + headerHeight - 8;
    sum = 0;
    // Each type's run starts sum * 8 pixels from the left, so the runs lie end to end in the order
    // attack, guard, agility, magic.
    MagicStoneScreen.drawDots(g, (byte) 2, attackStat, x + (sum << 3), cursorY,
        8);
    sum += attackStat;
    MagicStoneScreen.drawDots(g, (byte) 1, guardStat, x + (sum << 3), cursorY,
        8);
    sum += guardStat;
    MagicStoneScreen.drawDots(g, (byte) 8, agilityStat, x + (sum << 3), cursorY,
        8);
    sum += agilityStat;
    MagicStoneScreen.drawDots(g, (byte) 4, magicStat, x + (sum << 3), cursorY,
        8);
    sum += magicStat;
    // The leftover count draws in type -1 after the assigned runs.
    MagicStoneScreen.drawDots(g, (byte) -1, Actor.magicStones - sum, x
        + (sum << 3), cursorY, 8);
  }

  public final void handleKey(int keyCode, int heldKey) {
    switch (keyCode) {
    case Canvas.KEY_NUM8:
      statsList.scrollDown();
      break;
    case Canvas.KEY_NUM2:
      statsList.scrollUp();
      break;
    }
  }

  public final void activate() {}
}
