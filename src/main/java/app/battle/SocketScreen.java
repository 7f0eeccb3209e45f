/*
 * Lists the items GameState returns for type 2 with their required levels, and shows the selected
 * item's title in a scrolling panel below. layout fills socketItemIds, labels and the list rows
 * together, so one index addresses all three; it must run before handleKey or activate, which use
 * list and detailPanel. Key 5 either calls goBack(1) or, when the owner's level is below the
 * item's requirement, may offer a purchase that adds magic stones.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import app.skill.Card;
import game.sprite.Actor;
import game.sprite.GameState;
import main.GameCanvas;
import main.MainMIDlet;
import portal.AccountStore;
import ui.widget.MarqueeLabel;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.TwoColumnList;

public final class SocketScreen extends MenuItem {
  private Actor owner = null;
  private int[] socketItemIds = null;
  private TwoColumnList list = null;
  private MarqueeLabel detailPanel = null;
  private Vector labels = new Vector();

  private static String[] buttonLabels = { "", "" };

  public SocketScreen(Actor hero) {
    super(hero.name);
    this.owner = hero;
  }

  protected final void layout() {
    int y = 0;
    list = new TwoColumnList();
    list.x = 0;
    list.y = y;
    list.width = width;
    // Leaves room below the list for the 4-pixel separator gap, one label line and a 4-pixel
    // margin.
    list.height = height - 8 - MarqueeLabel.LINE_HEIGHT - 4;

    socketItemIds = GameState.getItemIds((byte) 2, true);
    if (socketItemIds != null && socketItemIds.length > 0) {
      Card card = null;
      for (int i = 0; i < socketItemIds.length; ++i) {
        card = (Card) GameState.findItem(socketItemIds[i]);
        labels.addElement(card.getTitle());
        list.addRow(card.name, card.requiredLevel + "");
      }
    }
    addChild(list);
    y += list.height;

    addSeparator(y);
    y += 4;
    detailPanel = new MarqueeLabel();
    detailPanel.x = 4;
    detailPanel.y = y;
    detailPanel.width = width - 2 * 4;
    detailPanel.height = MarqueeLabel.LINE_HEIGHT;
    if (socketItemIds != null && socketItemIds.length > 0) {
      detailPanel.setText((String) labels.elementAt(0));
    }
    addChild(detailPanel);
  }

  public final void handleKey(int keyCode, int heldKey) {
    switch (keyCode) {
      case Canvas.KEY_NUM8:
        list.selectNext();
        showItem(list.getSelectedIndex());
        break;
      case Canvas.KEY_NUM2:
        list.selectPrevious();
        showItem(list.getSelectedIndex());
        break;
      case Canvas.KEY_NUM5: {
        Card card = (Card) GameState.findItem(selectedItemId());
        // A null lookup, or a requirement at or below the owner's level, calls goBack(1) and then
        // falls through to the held-key switch.
        if (card == null || card.requiredLevel <= owner.getLevel()) {
          goBack(1);
          break;
        }

        // Below 15 magic stones a purchase is offered; at 15 or more only a message is shown.
        if (Actor.magicStones < 15) {
          MessageBox.create("", 3000L).show();
          MessageBox.create("花费2元可扩展插槽5个,强力魔石立即可装备!", 3000L).show();
          MessageBox box =
              MessageBox.create(buttonLabels, (byte) 0, (byte) 1, true);

          // The purchase continues only when the dialog returns 1 and its selected text passes the
          // check.
          if (box.show() != 1) {
            return;
          }
          String response = box.getSelectedText();
          if (!response.equals("")) {
            return;
          }
          // The pending order is cleared before a new purchase call.
          AccountStore.pendingOrder = null;

          String productCode = "0104";
          String productName = String.valueOf(6);
          String serviceCode = "0";
          int amount = 200;
          // Five stones are added and the purchase recorded only when AccountStore.purchase
          // reports success; every path here returns, skipping held-key scrolling.
          if (AccountStore.purchase(MainMIDlet.instance,
              GameCanvas.instance, ShopScreen.itemTitles[3], productCode,
              productName, serviceCode, amount, false)) {
            Actor.magicStones += 5;
            AccountStore.recordPurchase(String.valueOf(6), 0);
          }
          return;
        } else {
          MessageBox.create("魔石插槽不足!", 3000L).show();
          return;
        }
      }
    }

    switch (heldKey) {
      case Canvas.KEY_NUM3:
        detailPanel.scrollDownFast();
        break;
      case Canvas.KEY_NUM9:
        detailPanel.scrollUp();
        break;
    }
  }

  private void showItem(int index) {
    // Ignores indexes outside labels, e.g. when the list is empty.
    if (index < 0 || index >= this.labels.size()) {
      return;
    }
    detailPanel.resetOffset();
    detailPanel.setText((String) labels.elementAt(index));
  }

  public final void activate() {
    detailPanel.scrollDown();
  }

  public final int selectedItemId() {
    // -1 means no item: no ids were loaded or the list selection is out of range.
    if (socketItemIds == null) {
      return -1;
    }
    int index = list.getSelectedIndex();
    if (index < 0 || index >= socketItemIds.length) {
      return -1;
    }
    return socketItemIds[index];
  }
}
