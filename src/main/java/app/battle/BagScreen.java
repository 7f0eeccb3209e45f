/*
 * Lists the player's items of one kind in a two-column menu of name and count, shows the
 * highlighted item's description in a scrolling label below it, and lets the player use or drop
 * that item. layout fills three parallel structures indexed alike: the menu rows, itemIds and
 * itemNames. Every removal in handleKey drops the same index from all three, which keeps them
 * aligned. Keys 2 and 8 move the selection, and refreshInfo then reloads the label. Key 5 runs a
 * chain of MessageBox prompts whose results change GameState and edit the rows in place.
 */
package app.battle;

import app.skill.ConsumableItem;
import app.skill.Item;
import game.sprite.Actor;
import game.sprite.GameState;
import java.util.Vector;
import ui.widget.MarqueeLabel;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.TwoColumnList;
import javax.microedition.lcdui.Canvas;

public final class BagScreen extends MenuItem {
    /**
     * handleKey matches these labels against getSelectedText by string, so the use and drop labels
     * must equal the literals tested there.
     */
    private static String[] useOptions = new String[] {"使用", "丢弃", "返回"};
    private static String[] returnDiscardOptions = new String[] {"返回", "丢弃"};

    /**
     * Item category passed to GameState.getItemIds; it stays -1 only until the constructor sets
     * it.
     */
    private byte kind = -1;
    private TwoColumnList menu = null;
    private MarqueeLabel infoPanel = null;
    /**
     * Item ids in menu row order; itemNames holds each item's getDescription text at the same
     * index.
     */
    private Vector itemIds = new Vector();
    private Vector itemNames = new Vector();

    public BagScreen(String caption, byte kind) {
        super(caption);
        this.kind = kind;
    }

    protected final void layout() {
        menu = new TwoColumnList();
        menu.x = 0;
        menu.y = 0;
        menu.width = width;
        // Leaves room for one label line plus the 4-pixel separator, e.g. a height of 200 with a
        // 20-pixel line gives a 176-pixel menu.
        menu.height = height - MarqueeLabel.LINE_HEIGHT - 4;

        int y = 0;

        // A null result leaves the bag empty; the menu is still added and the label keeps no text.
        int[] ids = GameState.getItemIds(this.kind, true);

        // 枚举所有物品
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                Integer id = new Integer(ids[i]);
                itemIds.addElement(id);
            }
        }

        if (itemIds.size() > 0) {
            Integer id = null;
            Item item = null;

            for (int i = 0; i < itemIds.size(); i++) {
                id = (Integer)itemIds.elementAt(i);
                // Each id from getItemIds must resolve through findItem, because item.name is read
                // here with no null check.
                item = GameState.findItem(id.intValue());
                menu.addRow(item.name, "" + GameState.getItemCount(id.intValue()));
                itemNames.addElement(item.getDescription());
            }
        }

        addChild(menu);
        y += menu.height;

        // 绘制分隔条
        addSeparator(y);
        // Skips the separator's 4 pixels, the same 4 subtracted from the menu height.
        y += 4;

        infoPanel = new MarqueeLabel();
        infoPanel.x = 0;
        infoPanel.y = y;
        infoPanel.width = width - 8;
        infoPanel.height = MarqueeLabel.LINE_HEIGHT;
        // Seeds the label with the first description; after this, only refreshInfo changes the
        // text.
        if (itemNames.size() > 0) {
            infoPanel.setText((String)itemNames.elementAt(0));
        }
        addChild(infoPanel);
    }

	public final void handleKey(int keyCode, int heldKey) {
		// With no pressed key and no held key there is nothing to handle, so neither the selection
		// nor the label changes.
		if (keyCode == 0 && heldKey == 0) {
			return;
		}

        switch (keyCode) {
          case Canvas.KEY_NUM2:
            menu.selectPrevious();
            refreshInfo();
            break;

          case Canvas.KEY_NUM8:
            menu.selectNext();
            refreshInfo();
            break;

          case Canvas.KEY_NUM5:
            int index = menu.getSelectedIndex();
            // Guards an empty bag, where the selected index may lie outside itemIds.
            if (index >= 0 && index < itemIds.size()) {
                Integer id = (Integer)itemIds.elementAt(index);
                Item item = GameState.findItem(id.intValue());
                if (item != null) {
                	MessageBox msgbox = null;
                    // Type 1 items get use, drop and return. Type 15 items get no prompt and leave
                    // the switch. Any other type gets return and drop only.
                    if (item.type == 1) {
                        // 消耗品
                        msgbox = MessageBox.create(useOptions, (byte)0, (byte)1, true);
                    } else if(item.type != 15){
                        // 普通道具
                        msgbox = MessageBox.create(returnDiscardOptions, (byte)0, (byte)1, true);
                    }
                    else
                    {
                    	break;
                    }
                    
                    // Only a show result of 1 goes on to read the chosen label; any other result
                    // leaves the item untouched.
                    int flag = msgbox.show();
                    if (flag == 1) {
                    	String choice = msgbox.getSelectedText();
	                    // Only type 1 items are offered this label, which is why the cast to
	                    // ConsumableItem below holds.
	                    if (choice.equals("使用")) {
	                        // 使用道具
	                        ConsumableItem consumable = (ConsumableItem)item;
	                        // Target type 1 asks which party member receives the item; any other
	                        // target type offers to apply it to the whole party instead.
	                        if (consumable.targetType == 1) {
	                            // 选择使用对象
	                            String[] options = new String[GameState.party.length];
	                            for (int i = 0; i < options.length; i++) {
	                                options[i] = GameState.party[i].name;
	                            }
	                            msgbox = MessageBox.create(options, (byte)0, (byte)1, true);
	                            flag = msgbox.show();
	                            if (flag == 1) {
		                            String selectedOption = msgbox.getSelectedText();
		                            // The actor is looked up by its displayed name, so party
		                            // members sharing a name resolve to whichever one findActor
		                            // returns.
		                            final Actor selectedActor = GameState.findActor(selectedOption);
		                            if (selectedActor != null) {
		                            	final int index1 = index;
		                            	final int itemId = id.intValue();
		                            	BagScreen dialog = BagScreen.this;
		                            	if (selectedActor != null) {
		                                    // 使用道具
		                                    Item it = GameState.findItem(itemId);
		                                    // The item is fetched again by id and must still be
		                                    // type 1. One unit is removed before the effect runs,
		                                    // with the chosen actor as both first and second
		                                    // argument and null for the party. For example, 3
		                                    // units leave a row showing 2, while a last unit
		                                    // removes the row and both vector entries at index1.
		                                    if (it != null && it.type==1) {
		                                        // 消耗道具
		                                        GameState.removeItem(itemId, 1);
		                                        int cnt = GameState.getItemCount(itemId);
		                                        if (cnt <= 0) {
		                                            dialog.menu.removeRow(index1);
		                                            dialog.itemIds.removeElementAt(index1);
		                                            dialog.itemNames.removeElementAt(index1);
		                                        } else {
		                                            // 更新数量
		                                            dialog.menu.setRow(index1, it.name, "" + cnt);
		                                        }

		                                        // 执行消耗品效果
		                                        it.apply(selectedActor, selectedActor, null);
		                                    }
		                                }
		                            }
	                            }
	                        } else {
	                            // For non-single targets, choosing the first option consumes one
	                            // unit and applies the effect with the first party member, no
	                            // single target and the whole party array.
	                            String[] options = new String[] {"全部", "返回"};
	                            MessageBox dlg = MessageBox.create(options, (byte)0, (byte)1, true);
	                            flag = dlg.show();
	                            if (flag == 1) {
	                            	String selectedOption = dlg.getSelectedText();
		                            if (selectedOption.equals("全部")) {
		                            	final int index1 = index;
		                            	final int itemId = id.intValue();
		                            	BagScreen dialog = BagScreen.this;
	                            		
	                            		// 消耗道具
	                            		GameState.removeItem(itemId, 1);
	                            		int cnt = GameState.getItemCount(itemId);
	                            		// Same bookkeeping as the single-target path: a zero count
	                            		// removes index1 from the menu and both vectors, otherwise
	                            		// the row's count text is rewritten.
	                            		if (cnt <= 0) {
	                            			dialog.menu.removeRow(index1);
	                            			dialog.itemIds.removeElementAt(index1);
	                            			dialog.itemNames.removeElementAt(index1);
	                            		} else {
	                            			// 更新数量
	                            			dialog.menu.setRow(index1, consumable.name, "" + cnt);
	                            		}

	                            		// 执行消耗品效果
	                            		consumable.apply(GameState.party[0], null, GameState.party);
		                            }
	                            }
	                        }
	                    } else if (choice.equals("丢弃")) {
                        	// Dropping removes 999 units and then deletes the row and both vector
                        	// entries at once, without rereading the count as the use paths do.
                        	final int index1 = index;
                        	final int itemId = id.intValue();
                        	BagScreen dialog = BagScreen.this;
                        	// 道具直接丢弃
                            GameState.removeItem(itemId, 999);
                            dialog.menu.removeRow(index1);
                            dialog.itemIds.removeElementAt(index1);
                            dialog.itemNames.removeElementAt(index1);
	                    }
                    }
                }
            }
            // Runs after every key 5 press, including cancelled prompts, so the label follows any
            // removed row to whatever index the menu now reports.
            refreshInfo();
            break;
        }

        // 处理字符标签滚动
        switch (heldKey) {
          // Held keys are checked separately from the pressed key, so one call can both move the
          // selection and scroll the description.
          case Canvas.KEY_NUM9:
            infoPanel.scrollUp();
            break;
          case Canvas.KEY_NUM3:
            infoPanel.scrollDownFast();
            break;
        }
    }

    /**
     * Reloads the label from itemNames at the selected index and restarts its scroll; an
     * out-of-range index, as in an emptied bag, leaves the old text in place.
     */
    private void refreshInfo() {
        int index = menu.getSelectedIndex();
        if (index >= 0 && index < itemNames.size()) {
            infoPanel.resetOffset();
            infoPanel.setText((String)itemNames.elementAt(index));
        }
    }

    public final void activate() {
        infoPanel.scrollDown();
    } 
}
