/*
 * Read-only list drawing a left-aligned label and a right-aligned value on each row, showing as
 * many rows as whole line heights fit, starting from topIndex. When rows outnumber visible lines,
 * values shift 6 pixels left to leave room for the scroll bar.
 */
package ui.widget;

import ui.util.RandomUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 两列列表框
 */
public final class StringListView extends Widget {
    private int    topIndex;
    private Vector labels = null;
    private Vector values = null;

    public StringListView() {
        super(1);
        topIndex = 0;
        labels = new Vector();
        values = new Vector();
    }

    public final void scrollUp() {
        if (topIndex > 0) {
            --topIndex;
        }
    }

    public final void scrollDown() {
        // 可见行数
        int disp = height / RandomUtil.lineHeight;
        // topIndex stops where the last row fills the last line: height 60 at lineHeight 20 shows
        // 3 rows, so with 5 rows it stops at 2.
        if (topIndex + disp < labels.size()) {
            ++topIndex;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (labels.size() == 0 || labels.size() != values.size()) return;

        // 显示行
        int disp = height / RandomUtil.lineHeight;
        // A height below one line height gives disp 0, and nothing is drawn.
        if (disp == 0) return;

        boolean scroll = disp < labels.size();
        String  label  = null;
        String  value  = null;

        for (int n = 0; n < disp; n++) {
            int  lineY = y + n * RandomUtil.lineHeight;
            int  index = n + topIndex;

            g.setColor(0xB6AB97);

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

    public final void addRow(String label, String value) {
        labels.addElement(label);
        // A null value is stored as an empty string.
        values.addElement(value == null ? "" : value);
    }
}
