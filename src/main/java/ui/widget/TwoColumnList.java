/*
 * Selectable label/value list: selectPrevious and selectNext move selectedIndex with wrap-around
 * and call ensureVisible to keep it in view, paint highlights the selected row with two gradient
 * bands and brighter text, and rows can be added, replaced or removed while the scroll position
 * follows the selection.
 */
package ui.widget;

import ui.draw.Gradient;
import ui.util.RandomUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 两列列表框
 */
public final class TwoColumnList extends Widget {
    private int    topIndex;
    private int    selectedIndex;
    private Vector labels = null;
    private Vector values = null;

    public TwoColumnList() {
        super(1);
        topIndex      = 0;
        selectedIndex = 0;
        labels = new Vector();
        values = new Vector();
    }

    public final void selectPrevious() {
        int count = labels.size();
        if (count > 0) {
            selectedIndex = ((selectedIndex - 1) + count) % count;
            ensureVisible();
        }
    }

    public final void selectNext() {
        int count = labels.size();
        if (count > 0) {
            selectedIndex = (selectedIndex + 1) % count;
            ensureVisible();
        }
    }

    /**
     * A selection above the window becomes the top row; one on or past the window's last line is
     * placed on that line. With 4 visible rows and topIndex 0, selecting 3 keeps topIndex at 0 and
     * selecting 4 moves it to 1.
     */
    private void ensureVisible() {
        // 可见行数
        int disp = height / RandomUtil.lineHeight;
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + disp - 1) {
            topIndex = selectedIndex - disp + 1;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (labels.size() == 0 || labels.size() != values.size()) return;

        // 显示行
        int disp = height / RandomUtil.lineHeight;
        if (disp == 0) return;

        boolean scroll = disp < labels.size();
        String  label  = null;
        String  value  = null;

        for (int n = 0; n < disp; n++) {
            int  lineY = y + n * RandomUtil.lineHeight;
            int  index = n + topIndex;

            // 若被选中，则绘制背景
            if (n + topIndex == selectedIndex) {
                // Each band covers half a line height, the second with the colour pair reversed.
                Gradient.fill(g, 0x14122C, 0x8DF0FF, x, lineY, width - 1, RandomUtil.lineHeight / 2);
                Gradient.fill(g, 0x8DF0FF, 0x14122C, x, lineY + RandomUtil.lineHeight / 2, width - 1, RandomUtil.lineHeight / 2);
                g.setColor(0xF5FAC3);
            } else {
                g.setColor(0xB6AB97);
            }

            if (index >= 0 && index < labels.size()) {
                label = (String) labels.elementAt(index);
                g.drawString(label, x, lineY, Graphics.LEFT | Graphics.TOP);
            }

            if (index >= 0 && index < values.size()) {
                value = (String) values.elementAt(index);
                g.drawString(value, x + width - (scroll ? 6 : 0), lineY, Graphics.RIGHT | Graphics.TOP);
            }
        }

        // 画滚动条
        if (scroll) {
            RandomUtil.drawScrollBar(g, labels.size(), topIndex, disp, x + width - 6, y, height);
        }
    }

    /**
     * A null label is ignored so both vectors keep the same length; a null value is stored as an
     * empty string.
     */
    public final void addRow(String label, String value) {
        if (label == null) return;
        labels.addElement(label);
        values.addElement(value == null ? "" : value);
    }

    /**
     * Only a selection left past the end steps back; then, with 3 visible rows, removing the last
     * of 6 rows selects 4 and sets topIndex to 2. Removing a row before the selection keeps the
     * index, so it lands on the row that followed the old selection.
     */
    public final void removeRow(int index) {
        if (index < 0 || index >= labels.size() || index >= values.size()) return;

        labels.removeElementAt(index);
        values.removeElementAt(index);

        if (selectedIndex >= labels.size()) {
            selectedIndex--;
        } else {
            return;
        }

        int visibleRows = (height / RandomUtil.lineHeight);

        if (selectedIndex - visibleRows >= 0) {
            topIndex = selectedIndex - visibleRows + 1;
        }
    }

    public final void setRow(int row, String label, String value) {
        if (label == null || row < 0 || row >= labels.size() || row >= values.size()) return;

        labels.setElementAt(label, row);
        values.setElementAt(value == null ? "" : value, row);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }
}
