/*
 * Container whose keys and activation all go to the most recently added item, which is placed 4
 * pixels inside the panel with a 4-pixel margin on every side. paintItems fills the clipped panel,
 * draws bgImage left of centre and a transformed copy right of it, restores the clip, then draws
 * the frame and every item.
 */
package ui.widget;

import game.sprite.GameState;
import ui.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

public final class SingleItemContainer extends Container {
    public SingleItemContainer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void handleKey(int keyCode, int scanCode) {
        if (items.size() == 0) return;
        ((MenuItem) items.elementAt(items.size() - 1)).handleKey(keyCode, scanCode);
    }

    protected final void activateSelected() {
        if (items.size() == 0) return;
        ((MenuItem) items.elementAt(items.size() - 1)).activate();
    }

    public final void addItem(MenuItem item) {
        super.addItem(item);
        if (item != null) {
            item.x = 4; item.y = 4;
            // Example: a 200x100 container gives the item 192x92 at (4, 4).
            item.width = endWidth - 8; item.height = endHeight - 8;
            item.layout();
        }
    }

    public final void paintItems(Graphics g, int x, int y) {
        int width  = endWidth - 1;
        int height = endHeight - 1;
        int[] oldClip = RandomUtil.saveClip(g);
        g.clipRect(x, y, width, height);
        g.setColor(0x14122C);
        g.fillRect(x, y, width, height);

        g.drawImage(GameState.bgImage, x + endWidth / 2, y + height / 2, Graphics.VCENTER | Graphics.RIGHT);
        RandomUtil.drawRegion(g, GameState.bgImage, 0, 0,
                      GameState.bgImage.getWidth(), GameState.bgImage.getHeight(), 2,
                      x + endWidth / 2, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
        RandomUtil.restoreClip(g, oldClip);
        drawFrame(g, x, y, endWidth, endHeight);
        super.paintItems(g, x, y);
    }
}
