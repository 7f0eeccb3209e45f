/*
 * Scrolls a block of wrapped white text vertically inside the widget's bounds. setText caches the
 * wrapped line count, paint clips to the widget and draws the text shifted by offset, and the
 * scroll methods move offset, wrapping it once the whole text has passed out of view.
 */
package ui.widget;

import ui.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 跑马灯
 */
public final class MarqueeLabel extends Widget {
    private String text;
    private int    offset;
    private int    lineCount;

    public static int LINE_HEIGHT = 40;

    public MarqueeLabel() {
        super(3);
        offset = 0;
        text   = null;
        lineCount = 0;
    }

    public final void setText(String text) {
        this.text = text;
        // The count uses the current width, so width is set before setText for the count to match
        // the drawn text.
        lineCount = RandomUtil.getLineCount(text, width);
    }

    public final void paint(Graphics g, int x, int y) {
        if (text == null) return;

        int[] oldClip = RandomUtil.saveClip(g);
        g.clipRect(x, y, width, height);

        RandomUtil.drawWrappedText(g, text, width, x, y + offset, 0xFFFFFF);

        RandomUtil.restoreClip(g, oldClip);
    }

    public final void scrollDownFast() {
        if (text == null) return;

        offset -= 4;
        // Example: 5 lines at lineHeight 20 wrap once offset drops below -100, restarting the text
        // at the bottom edge.
        if (offset < -RandomUtil.lineHeight * lineCount) {
            offset = height;
        }
    }

    public final void scrollDown() {
        if (text == null) return;

        offset--;
        if (offset < -RandomUtil.lineHeight * lineCount) {
            offset = height;
        }
    }

    public final void scrollUp() {
        if (text == null) return;

        offset += 4;
        if (offset > height + RandomUtil.lineHeight * lineCount) {
            offset = -RandomUtil.lineHeight * lineCount;
        }
    }

    public final void resetOffset() {
        offset = 0;
    }
}
