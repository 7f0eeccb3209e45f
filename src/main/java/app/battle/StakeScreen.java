/*
 * Lets the player set how many of each offered item to buy, keeps a running cost, and charges
 * GameState.gold on confirmation. items, counts and ownedCounts are parallel vectors indexed by
 * menuList row: counts holds pending quantities, ownedCounts the quantities held at layout or
 * after the last settlement. Keys 4 and 6 change one pending count and spent by that item's level,
 * key 5 confirms, and settleSpending folds every pending count into the owned totals. layout must
 * run before handleKey, since it creates the list and labels and fills the vectors.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import app.skill.Item;
import game.sprite.GameState;
import ui.util.RandomUtil;
import ui.widget.MarqueeLabel;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.TwoColumnList;

public final class StakeScreen extends MenuItem {
  private Vector items = new Vector();
  private Vector counts = new Vector();
  private Vector ownedCounts = new Vector();
  /**
   * Sum of level times pending count over all rows; it is reset only by settleSpending.
   */
  private int spent = 0;
  private TwoColumnList menuList = null;
  private MarqueeLabel totalLabel = null;
  private MarqueeLabel spentLabel = null;
  private MarqueeLabel descriptionLabel = null;

  private static String[] buttonLabels = { "", "" };

  /**
   * Ids for which findItem returns null are skipped, so items may be shorter than itemIds.
   */
  public StakeScreen(int[] itemIds) {
    super("");
    Item item = null;
    for (int i = 0; i < itemIds.length; ++i) {
      if ((item = GameState.findItem(itemIds[i])) != null) {
        items.addElement(item);
      }
    }
  }

  protected final void layout() {
    int y = 0;
    totalLabel = new MarqueeLabel();
    totalLabel.x = 0;
    totalLabel.y = y;
    totalLabel.width = width;
    totalLabel.height = RandomUtil.fontHeight;
    totalLabel.setText(GameState.gold + "");
    addChild(totalLabel);
    y += totalLabel.height;
    addSeparator(y);
    y += 4;

    spentLabel = new MarqueeLabel();
    spentLabel.x = 0;
    spentLabel.y = y;
    spentLabel.width = width;
    spentLabel.height = RandomUtil.fontHeight;
    spentLabel.setText(spent + "");
    addChild(spentLabel);
    y += spentLabel.height;
    addSeparator(y);
    y += 4;

    menuList = new TwoColumnList();
    menuList.x = 0;
    menuList.y = y;
    menuList.width = width;
    // The list takes whatever height remains after the two labels, the bottom line and their
    // separators.
    menuList.height = height - y - MarqueeLabel.LINE_HEIGHT - 4;
    // fillRows needs menuList to exist and must run before refreshSelection, which reads rows and
    // items.
    fillRows();
    addChild(menuList);
    y += menuList.height;
    addSeparator(y);
    y += 4;

    descriptionLabel = new MarqueeLabel();
    descriptionLabel.x = 0;
    descriptionLabel.y = y;
    descriptionLabel.width = width;
    descriptionLabel.height = MarqueeLabel.LINE_HEIGHT;
    refreshSelection();
    addChild(descriptionLabel);
  }

  private void fillRows() {
    Item item = null;
    int owned = 0;
    for (int i = 0; i < items.size(); ++i) {
      item = (Item) items.elementAt(i);
      owned = GameState.getOwnedCount(item);
      ownedCounts.addElement(new Integer(owned));
      // Rows show level, owned count in brackets and pending count in angle brackets, e.g. level
      // 30, owned 2, pending 0 gives 30[2]<0>.
      menuList.addRow(item.name,
          item.level + "[" + owned + "]<" + 0 + ">");
      counts.addElement(new Integer(0));
    }
  }

  private void refreshSelection() {
    int index = menuList.getSelectedIndex();
    if (index < 0 || index >= items.size()) {
      return;
    }
    Item item = (Item) items.elementAt(index);
    descriptionLabel.setText(item.getDescription());
  }

  public final void handleKey(int keyCode, int heldKey) {
    // A call with neither a pressed nor a held key does nothing.
    if (keyCode == 0 && heldKey == 0) {
      return;
    }

    switch (keyCode) {
      case Canvas.KEY_NUM8:
        menuList.selectNext();
        refreshSelection();
        break;
      case Canvas.KEY_NUM2:
        menuList.selectPrevious();
        refreshSelection();
        break;
      case Canvas.KEY_NUM4: {
        int index = menuList.getSelectedIndex();
        if (index < 0 || index >= items.size()) {
          break;
        }
        int count = ((Integer) counts.elementAt(index)).intValue();
        // A pending count never drops below zero, so spent cannot go below what remains in counts.
        if (count == 0) {
          break;
        }
        Item item = (Item) items.elementAt(index);
        int owned = ((Integer) ownedCounts.elementAt(index)).intValue();
        count -= 1;
        // The item's level serves as its unit price here and in key 6.
        spent -= item.level;
        this.spentLabel.setText(spent + "");
        counts.setElementAt(new Integer(count), index);
        menuList.setRow(index, item.name,
            item.level + "[" + owned + "]<" + count + ">");
        break;
      }
      case Canvas.KEY_NUM6: {
        int index = menuList.getSelectedIndex();
        if (index < 0 || index >= items.size()) {
          break;
        }
        int count = ((Integer) counts.elementAt(index)).intValue();
        Item item = (Item) items.elementAt(index);
        int owned = ((Integer) ownedCounts.elementAt(index)).intValue();
        // An item not yet owned is refused when GameState reports no free item rows.
        if (owned == 0 && GameState.getFreeItemRows() == 0) {
          MessageBox.create("", 3000L).show();
          break;
        }
        // Owned plus pending is capped at 255: owned 254 with pending 1 gives 1 + 1 + 254 = 256
        // and is refused.
        if (count + 1 + owned > 255) {
          break;
        }
        count += 1;
        spent += item.level;
        spentLabel.setText(spent + "");
        counts.setElementAt(new Integer(count), index);
        menuList.setRow(index, item.name,
            item.level + "[" + owned + "]<" + count + ">");
        break;
      }
      case Canvas.KEY_NUM5:
        MessageBox box =
            MessageBox.create(buttonLabels, (byte) 0, (byte) 1, true);
        if (box.show() != 1) {
          break;
        }
        String response = box.getSelectedText();
        // Confirmation needs a dialog result of 1, passing selected text and a positive total.
        if (!response.equals("") || spent <= 0) {
          break;
        }
        // Nothing changes when the total exceeds the current gold.
        if (spent > GameState.gold) {
          MessageBox.create("", 3000L).show();
          break;
        }
        settleSpending();
        break;
    }
  }

  private void settleSpending() {
    // Gold is charged once for the whole total, then each row with a pending count moves it into
    // its owned total and GameState, and resets to zero.
    GameState.gold -= spent;
    int count = 0;
    int owned = 0;
    Item item = null;

    for (int i = 0; i < counts.size(); ++i) {
      count = ((Integer) counts.elementAt(i)).intValue();
      if (count <= 0) {
        continue;
      }
      item = (Item) items.elementAt(i);
      counts.setElementAt(new Integer(0), i);
      owned = ((Integer) ownedCounts.elementAt(i)).intValue();
      ownedCounts.setElementAt(new Integer(owned + count), i);
      GameState.addOwnedCount(item, count);
      menuList.setRow(i, item.name,
          item.level + "[" + (owned + count) + "]<" + 0 + ">");
    }

    // Labels refresh after the loop so they show the new gold and a zero total.
    spent = 0;
    totalLabel.setText(GameState.gold + "");
    spentLabel.setText(spent + "");

    MessageBox.create("", 3000L).show();
  }

  public final void activate() {
    descriptionLabel.scrollDown();
  }
}
