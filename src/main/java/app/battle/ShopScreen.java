/*
 * Lists five paid services and shows the highlighted one's description, followed by a gift note,
 * in a scrolling label. Key 5 asks for confirmation and maps the menu index to a product code and
 * price. It refuses services already owned or a full slot count. It then charges through
 * AccountStore, unless the full version is already unlocked, in which case the purchase succeeds
 * at once. A success grants two of item 1304 plus the chosen effect, saves records and logs the
 * purchase. itemDescriptions, itemTitles and the rows added in layout are all indexed by the
 * selected row, so they must stay in the same order.
 */
package app.battle;

import game.sprite.Actor;
import game.sprite.GameState;
import main.GameCanvas;
import main.MainMIDlet;
import portal.AccountStore;
import ui.widget.MarqueeLabel;
import ui.widget.MenuItem;
import ui.widget.MessageBox;
import ui.widget.TwoColumnList;
import javax.microedition.lcdui.Canvas;

public final class ShopScreen extends MenuItem {
    private static String[] itemDescriptions = new String[] {
        "兑换3000金钱", 
        "购买永久两倍金钱(所有存档)", 
        "购买永久两倍经验(所有存档)", 
        "扩展5个魔石插槽,可装备更多的强力魔法", 
        "一次性付费,游戏中不再需要扣费,可任意使用游戏中所有增值服务."
    };
    public static final String[] itemTitles = new String[] {
        "兑换金钱", 
        "两倍金钱", 
        "两倍经验", 
        "扩展魔石插槽", 
        "一次性付费"
    };
    private static String[] buyOptions = new String[] {"购买", "返回"};
    private TwoColumnList menu = null;
    private MarqueeLabel infoPanel = null;

    public ShopScreen() {
        super("服务");
    }

    public final void handleKey(int keyCode, int heldKey) {
        // The label lets the already-owned, slot-cap and default cases leave the whole key switch,
        // skipping the purchase and the closing messages while still reaching the held-key
        // scrolling below.
        keys:
        switch (keyCode) {
          case -7:
            goBack(1);
            break;
          case Canvas.KEY_NUM2:
            menu.selectPrevious();
            refreshInfo();
            break;
          case Canvas.KEY_NUM8:
            menu.selectNext();
            refreshInfo();
            break;
          case Canvas.KEY_NUM5:
            int selectedIndex = menu.getSelectedIndex();
            MessageBox dlg = MessageBox.create(buyOptions, (byte)0, (byte)1, true);
            int flag = dlg.show();
            if (flag == 1) {
            	String curr = dlg.getSelectedText();
            	if (curr.equals("购买")) {

                	int productCode = 0;
		            int price = 0;
		            // Each case sets the product code sent to AccountStore and a price: row 4
		            // sends code 2 at 1000, and every other row sends 200.
		            switch (selectedIndex) {
			            case 0: // 兑换
				            productCode = 3;
				            price = 200;
				            break;
			            case 1: // 两倍金钱
				            if(GameState.hasDoubleMoney()){
				            	MessageBox.create("您已经购买了双倍金钱", 3000).show();
				            	break keys;
				            }
				            price = 200;
				            productCode = 1;
				            break;
			            case 2: // 两倍经验
				            if(GameState.hasDoubleExp()){
				            	MessageBox.create("您已经购买了双倍经验", 3000).show();
				            	break keys;
				            }
				            price = 200;
				            productCode = 7;
				            break;
		            	case 3: // 魔石
		            		// Refuses at 15 or more slots. Below that, a purchase adds five, so 10
		            		// becomes 15 and the next attempt is refused.
		            		if( Actor.magicStones >= 15 ){
		            			MessageBox.create("您的魔石插槽已达到最大数!", 3000).show();
				            	break keys;
				            }
		            		price = 200;
		            		productCode = 6;
				            break;				     
			            case 4: // 一次性付费
				            price = 1000;
				            productCode = 2;
				            break;
			            default:
				            break keys;
		            }

		            // 购买
		            boolean ok=false;
		            if(!GameState.isFullVersion()){
		            	// Clears the pending order before each purchase request.
		            	AccountStore.pendingOrder = null;
			            ok = AccountStore.purchase(MainMIDlet.instance, GameCanvas.instance, itemTitles[selectedIndex], 
			            		"0104", String.valueOf(productCode), "0", price, false);
		            }else{
		            	ok = true;
		            }
		            
		            if (ok) {
		            	
		            	MessageBox.create("购买成功!", 3000).show();
		            	// Every success grants two of item 1304 before the product's own effect;
		            	// the one-time payment adds 18 more, for 20 in all.
		            	GameState.addItem(1304, 2);
		            	switch (selectedIndex) {
				            case 0: // 兑换
					            GameState.gold += 3000;
					            break;
				            case 1: // 两倍金钱
					            GameState.setMoneyMultiplier(2);
					            break;
				            case 2: // 两倍经验
					            GameState.setExpMultiplier(2);
					            break;
			            	case 3: // 魔石
			            		Actor.magicStones = Actor.magicStones + 5;
					            break;			            	
				            case 4: // 一次性付费
				            	// Sets the full version, which makes later purchases skip
				            	// AccountStore and succeed immediately, and raises the slot count
				            	// straight to 15.
				            	GameState.setFullVersion(true);
				            	GameState.addItem(1304, 18);
				            	Actor.magicStones = 15;
				            	break;
		            	}
		            	// Records are saved after every successful purchase, and then the purchase
		            	// is logged under the same product code that was sent to AccountStore.
		            	GameState.saveRecords();
		            	AccountStore.recordPurchase(String.valueOf(productCode), 0);
		            } else {
		            	MessageBox.create("多好的东西,不买真是可惜!", 3000).show();
		            }
            	}else{
            		MessageBox.create("多好的东西,不买真可惜呀!", 3000).show();
            	}
            } else {
            	MessageBox.create("多好的东西,不买真可惜呀!", 3000).show();
            }           
            break;
        }

        // 处理字符标签滚动
        switch (heldKey) {
          case Canvas.KEY_NUM9:
            infoPanel.scrollUp();
            break;
          case Canvas.KEY_NUM3:
            infoPanel.scrollDownFast();
            break;
        }
    }

    /**
     * Appends the fixed gift note to the selected description and restarts the scroll; an index
     * outside itemDescriptions leaves the label unchanged.
     */
    private void refreshInfo() {
        int index = menu.getSelectedIndex();
        if (index >= 0 && index < itemDescriptions.length) {
            infoPanel.resetOffset();
            infoPanel.setText(itemDescriptions[index] + "赠送2个宝石(用于换高级装备),请记得存档!");
        }
    }
    
    protected final void layout() {
        menu = new TwoColumnList();
        menu.x = 0;
        menu.y = 0;
        menu.width = width;
        menu.height = height - MarqueeLabel.LINE_HEIGHT - 4;

        int y = 0;
        menu.addRow("兑换金钱", "2元");
        menu.addRow("双倍金钱", "2元");
        menu.addRow("双倍经验", "2元");
        menu.addRow("扩展魔石插槽", "2元");
        menu.addRow("一次性付费", "10元");
        addChild(menu);
        y += menu.height;

        // 绘制分隔条
        addSeparator(y);
        y += 4;

        infoPanel = new MarqueeLabel();
        infoPanel.x = 0;
        infoPanel.y = y;
        infoPanel.width = width;
        infoPanel.height = MarqueeLabel.LINE_HEIGHT;
        addChild(infoPanel);

        // Fills the label as soon as it is added, using the menu's initial selection, so the text
        // appears before any key is pressed.
        refreshInfo();
    }

    public final void activate() {
        infoPanel.scrollDown();
    } 
}
