/*
 * Lets the player pick which heroes join the party, drawn as a scrolling column of 44-pixel rows.
 * The constructor copies one animation frame per GameState.party member, so heroes[i] always
 * matches party[i]. Keys 2 and 8 move a wrapping cursor that scrollToCursor keeps visible, key 5
 * toggles inParty within limits, and paint places rows from scrollTop.
 */
package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import game.sprite.GameState;
import ui.anim.AnimationFrame;
import ui.util.RandomUtil;
import ui.util.TextRenderer;
import ui.widget.MenuItem;
import ui.widget.MessageBox;

public final class RosterScreen extends MenuItem {
  private AnimationFrame[] heroes = null;
  private int scrollTop = 0;
  private int cursor = 0;

  public RosterScreen() {
    super("");
    heroes = new AnimationFrame[GameState.party.length];
    for (int i = 0; i < heroes.length; ++i) {
      heroes[i] = GameState.party[i].animationSet.getFrame(0).copy();
    }
  }

  public final void handleKey(int keyCode, int heldKey) {
    switch (keyCode) {
      case Canvas.KEY_NUM2:
        // Adding length minus one before the modulo steps back without going negative: with 4
        // heroes, cursor 0 becomes 3 % 4 = 3.
        cursor += -1 + heroes.length;
        cursor %= heroes.length;
        scrollToCursor();
        break;
      case Canvas.KEY_NUM8:
        cursor += 1;
        cursor %= heroes.length;
        scrollToCursor();
        break;
      case Canvas.KEY_NUM5:
        int count = GameState.getSelectedHeroes().length;

        // The first party member cannot be removed; selecting it shows a message and forces
        // inParty back to true.
        if (cursor == 0) {
          MessageBox.create("约克一定要参战!", 3000L).show();
          GameState.party[0].inParty = true;
          break;
        }
        // Removing is refused when one hero remains and adding is refused at three, so the party
        // stays between one and three.
        if (GameState.party[cursor].inParty) {
          if (count == 1) {
            MessageBox.create("至少需要一个人参战!", 3000L).show();
            break;
          }
        } else if (count >= 3) {
          MessageBox.create("", 3000L).show();
          break;
        }

        GameState.party[cursor].inParty =
            !GameState.party[cursor].inParty;
        break;
    }
  }

  private void scrollToCursor() {
    // With height 176, rows is 4; cursor 4 with scrollTop 0 sets scrollTop to 4 - 4 + 1 = 1.
    int rows = height / 44;
    if (cursor < scrollTop) {
      scrollTop = cursor;
    } else if (cursor >= scrollTop + rows - 1) {
      scrollTop = cursor - rows + 1;
    }
  }

  protected final void layout() {
    int y = 44 - 4;
    for (int i = 0; i < heroes.length; ++i) {
      addSeparator(y);
      y += 44;
    }
  }

  public final void activate() {}

  public final void paint(Graphics g, int x, int y) {
    super.paint(g, x, y);

    RandomUtil.drawRegion(g, GameState.pointerImage, 0, 0,
        GameState.pointerImage.getWidth(), GameState.pointerImage.getHeight(),
        Sprite.TRANS_MIRROR, x + width / 5, y + (cursor - scrollTop)
            * 44 + 20, Graphics.HCENTER | Graphics.VCENTER);

    if (heroes == null) {
      return;
    }

    // row becomes the bottom of each slot: the hero at scrollTop lands at (0 + 1) * 44 = 44, the
    // pointer at 0 * 44 + 20.
    for (int i = scrollTop, row = 0; i < heroes.length; ++i) {
      row = i - scrollTop;
      row += 1;
      row *= 44;
      heroes[i].draw(g, x + (width << 1) / 5, y + row - 5);
      // In-party rows animate and swap the two text columns at three and four fifths of the width.
      if (GameState.party[i].inParty) {
        heroes[i].advance();
        TextRenderer.drawText(g, 0, "", x
            + width * 3 / 5, y + row - 20 - RandomUtil.fontHeight / 2,
            Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x666666);
        g.drawString("", x + (width << 2) / 5, y + row - 20
            - RandomUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
      } else {
        g.setColor(0x666666);
        g.drawString("", x + width * 3 / 5, y + row - 20
            - RandomUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
        TextRenderer.drawText(g, 0, "",
            x + (width << 2) / 5, y + row - 20 - RandomUtil.fontHeight / 2,
            Graphics.HCENTER | Graphics.TOP);
      }
    }
  }
}
