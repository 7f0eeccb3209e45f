/*
 * Container that shows its items as tabs: KEY_NUM4 and KEY_NUM6 cycle selectedIndex backwards and
 * forwards with wrap-around, other keys go to the selected item, and only that item is painted,
 * below a strip of tab images. addItem recomputes tabSpacing from the item count and lays the new
 * item out under the tab strip, whose height comes from GameState.stImage. paintItems fills and
 * frames the body area, then draws the tabs in one of two arrangements depending on whether they
 * fit side by side.
 */
package ui.widget;

import game.sprite.GameState;
import ui.util.RandomUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TabContainer extends Container {
    private int selectedIndex = 0;
    private int tabSpacing = 0;

    public TabContainer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void addItem(MenuItem item) {
        super.addItem(item);
        if (items.size() == 1) {
            // With one item the spacing is the full width; with more, the first tab's left edge
            // and the last tab's right edge sit at the panel edges and the rest share the gap,
            // e.g. endWidth 240, tab image 60, 4 items give (240-60)/3 = 60.
            tabSpacing = endWidth;
        } else {
            tabSpacing = (endWidth - GameState.stImage.getWidth()) / (items.size() - 1);
        }

        if (item != null) {
            item.x = 4;
            item.y = GameState.stImage.getHeight();
            item.width = endWidth - 8;
            // Example: endHeight 200 and a 30-pixel tab image give item y 30 and height 200-30-8 =
            // 162.
            item.height = endHeight - item.y - 8;
            item.layout();
        }
    }

    public final void paintItems(Graphics g, int x, int y) {
        int width  = endWidth - 1;
        int height = endHeight - GameState.stImage.getHeight() - 1;
        int[] oldClip = RandomUtil.saveClip(g);
        g.clipRect(x, y + GameState.stImage.getHeight(), width, height);
        g.setColor(0x14122C);
        g.fillRect(x, y + GameState.stImage.getHeight(), width, height);

        g.drawImage(GameState.bgImage, x + endWidth / 2, y + GameState.stImage.getHeight() + height / 2, Graphics.VCENTER | Graphics.RIGHT);
        RandomUtil.drawRegion(g, GameState.bgImage, 0, 0,
                      GameState.bgImage.getWidth(), GameState.bgImage.getHeight(), 2,
                      x + endWidth / 2, y + GameState.stImage.getHeight() + height / 2, Graphics.VCENTER | Graphics.LEFT);
        RandomUtil.restoreClip(g, oldClip);

        int totalWidth = this.endWidth;
        int selectedIndex = this.selectedIndex;
        if (items.size() != 0) {
            // 标签item
            String label = null;
            int disp     = items.size();

            // Spacing narrower than a tab means the tabs overlap: each is right-anchored,
            // unselected ones are drawn from last to first so lower indices lie on top, and the
            // selected tab is drawn last to cover its neighbours.
            if (tabSpacing < GameState.stImage.getWidth()) {
                for (int i = disp - 1; i >= 0; i--) {
                    if (selectedIndex == i) continue;
                    label = ((MenuItem) items.elementAt(i)).label;
                    g.drawImage(GameState.nmImage, (x + totalWidth - (disp - 1 - i) * tabSpacing), y, Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0xffffff);
                    g.drawString(label, x + totalWidth - (items.size() - 1 - i) * tabSpacing - GameState.stImage.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                }
                label = ((MenuItem) items.elementAt(selectedIndex)).label;
                g.drawImage(GameState.stImage, (x + totalWidth - (disp - 1 - selectedIndex) * tabSpacing), y, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0xffffff);
                g.drawString(label, x + totalWidth - (disp - 1 - selectedIndex) * tabSpacing - GameState.stImage.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {

                // Otherwise tabs sit side by side from the left at multiples of the image width,
                // with each label centred on its tab.
                for (int i = 0; i < disp; i++) {
                    if (selectedIndex == i) {
                        g.drawImage(GameState.stImage, x + i * GameState.stImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(GameState.nmImage, x + i * GameState.nmImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
                    }

                    label = ((MenuItem) items.elementAt(i)).label;
                    g.setColor(0xffffff);
                    g.drawString(label, x + i * GameState.stImage.getWidth() + GameState.stImage.getWidth() / 2, y - RandomUtil.lineHeight / 2 + GameState.stImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                }

            }
        }

        drawFrame(g, x, y + GameState.stImage.getHeight(), endWidth, endHeight - GameState.stImage.getHeight());
        // Only the selected item is painted, 4 pixels into the body below the tabs; with no items
        // the check skips it.
        if (this.selectedIndex < super.items.size()) {
            MenuItem item = (MenuItem) super.items.elementAt(this.selectedIndex);
            item.paint(g, x + 4, y + GameState.stImage.getHeight() + 4);
        }
    }

    public final void handleKey(int keyCode, int scanCode) {
        if (super.items.size() == 0) return;
        switch (keyCode) {
            case Canvas.KEY_NUM4:
                // Adding the size first keeps the result non-negative: index 0 of 3 goes to
                // (-1+3)%3 = 2.
                selectedIndex = ((selectedIndex - 1) + super.items.size()) % super.items.size();
                break;
            case Canvas.KEY_NUM6:
                selectedIndex = (selectedIndex + 1) % super.items.size();
                break;
            default:
                ((MenuItem) super.items.elementAt(selectedIndex)).handleKey(keyCode, scanCode);
                break;
        }
    }

    protected final void activateSelected() {
        if (super.items.size() == 0) return;
        ((MenuItem) super.items.elementAt(selectedIndex)).activate();
    }

}
