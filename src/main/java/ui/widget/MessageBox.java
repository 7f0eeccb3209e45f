/*
 * Builds boxes of two kinds and runs them on the screen's task stack: a choice list centred on
 * screen, and a wrapped text placed at the foot or above a point. Keys reach dispatchKey through
 * Panel.keyPressed. finish stores the result in state and hands the box to its listener, and a
 * non-zero state ends the loop in Event.show. A text box made with a timeout also closes itself
 * from tick.
 */
package ui.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;
import portal.PortalCanvas;
import ui.util.RandomUtil;

/**
 * A box with a text or a list of choices. FIRE or the left soft key gives 1, the right soft key
 * gives 2 where going back is allowed; a text with a timeout closes by itself.
 */
public class MessageBox extends Panel {
    // The rows of choices shown at once.
    public static int visibleRows = 3;

    private String[] lines = null;
    private String[] options = null;
    private String label = null;
    private Image image = null;
    private boolean cancelable = true;
    private int selectedIndex = 0;
    private int topIndex = 0;
    /**
     * A negative value means no auto-close, and only create(text, timeout) changes it, so every
     * other box waits for a key.
     */
    private long timeout = -1L;
    private long openedAt = 0L;

    private MessageBox() {
        super((byte) 8);
    }

    /**
     * A list of choices; left and right are the soft-key icons.
     */
    public static MessageBox create(String[] options, byte left, byte right, boolean cancelable) {
        MessageBox box = new MessageBox();
        box.options = options;
        box.leftIcon = left;
        box.rightIcon = right;
        box.cancelable = cancelable;
        // Height is fixed here from visibleRows: 5 options, 3 visible rows and lineHeight 16 give
        // 3 * 16 + 8 = 56, and a list shorter than visibleRows gets a shorter box.
        int rows = Math.min(visibleRows, options.length);
        box.layout(GameCanvas.screenWidth * 2 / 3, rows * RandomUtil.lineHeight + 8);
        box.x = (GameCanvas.screenWidth - box.width) / 2;
        box.y = (GameCanvas.screenHeight - box.height) / 2;
        return box;
    }

    /**
     * A text shown for timeout ms, or until a key when timeout is negative.
     */
    public static MessageBox create(String text, long timeout) {
        MessageBox box = text(text, null, null);
        box.timeout = timeout;
        return box;
    }

    /**
     * A speech at the foot of the screen, with the speaker's name and portrait.
     */
    public static MessageBox dialog(String text, String label, Image image, byte side) {
        return text(text, label, image);
    }

    /**
     * A speech bubble above the point x, y of the screen.
     */
    public static MessageBox dialogAt(String text, String label, int x, int y) {
        MessageBox box = text(text, label, null);
        // Centres the bubble on x and keeps it on screen: with screen width 240 the box is 232
        // wide, so x = 10 gives 10 - 116 = -106, clamped up to 0.
        box.x = Math.max(0, Math.min(x - box.width / 2, GameCanvas.screenWidth - box.width));
        box.y = Math.max(0, Math.min(y - box.height, GameCanvas.screenHeight - box.height));
        return box;
    }

    private static MessageBox text(String text, String label, Image image) {
        MessageBox box = new MessageBox();
        box.label = label != null && label.length() > 0 ? label : null;
        box.image = image;
        int imageWidth = image == null ? 0 : image.getWidth() + 4;
        // Lines wrap to the screen width less 16 px of margin, and with a portrait also less its
        // width plus a 4 px gap.
        box.lines = RandomUtil.wrapText(text, RandomUtil.font, GameCanvas.screenWidth - 16 - imageWidth);
        int h = (box.lines.length + (box.label == null ? 0 : 1)) * RandomUtil.lineHeight + 8;
        // With 3 lines, a label and lineHeight 16 the height is 4 * 16 + 8 = 72, and a portrait 80
        // tall raises that to 88.
        box.layout(GameCanvas.screenWidth - 8, image == null ? h : Math.max(h, image.getHeight() + 8));
        box.x = 4;
        box.y = GameCanvas.screenHeight - box.height - 20;
        box.leftIcon = 0;
        return box;
    }

    private void layout(int w, int h) {
        width = w;
        height = h;
    }

    public void open() {
        openedAt = PortalCanvas.now();
        super.open();
    }

    public void tick() {
        // A timeout of 0 closes on the first frame after any time has passed, and the state check
        // keeps the box from closing twice.
        if (timeout >= 0 && state == 0 && PortalCanvas.now() - openedAt > timeout) {
            finish(1);
        }
    }

    public void dispatchKey(int keyCode, int gameKey) {
        if (state != 0) {
            return;
        }
        switch (keyCode) {
        case Canvas.KEY_NUM2:
            if (options != null && selectedIndex > 0) {
                selectedIndex--;
                topIndex = Math.min(topIndex, selectedIndex);
            }
            break;
        case Canvas.KEY_NUM8:
            if (options != null && selectedIndex < options.length - 1) {
                selectedIndex++;
                // With 5 options and 3 visible rows, three presses of 8 set the selection to 3 and
                // topIndex to max(0, 3 - 3 + 1) = 1; going back up to 0 pulls topIndex down to
                // min(1, 0) = 0.
                topIndex = Math.max(topIndex, selectedIndex - visibleRows + 1);
            }
            break;
        case Canvas.KEY_NUM5:
        case -6:
            finish(1);
            break;
        case -7:
            // A text box closes with 1 here whether or not it is cancelable, and a list closes
            // with 2 only if it was made cancelable.
            if (options == null || cancelable) {
                finish(options == null ? 1 : 2);
            }
            break;
        }
    }

    private void finish(int result) {
        // state is set before close() so that the loop in Event.show and getSelectedText, which
        // answers only for state 1, both see the result.
        state = result;
        close();
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0x14122C);
        g.fillRect(x, y, width, height);
        Container.drawFrame(g, x, y, width, height);
        int ty = y + 4;
        if (options != null) {
            for (int i = topIndex; i < options.length && i < topIndex + visibleRows; i++) {
                g.setColor(i == selectedIndex ? 0xF5FAC3 : 0xB6AB97);
                if (i == selectedIndex) {
                    g.drawRect(x + 4, ty, width - 9, RandomUtil.lineHeight - 1);
                }
                g.drawString(options[i], x + width / 2, ty + 2, Graphics.TOP | Graphics.HCENTER);
                ty += RandomUtil.lineHeight;
            }
            return;
        }
        int tx = x + 6;
        if (image != null) {
            g.drawImage(image, tx, y + 4, Graphics.TOP | Graphics.LEFT);
            tx += image.getWidth() + 4;
        }
        if (label != null) {
            g.setColor(0xFFFF00);
            g.drawString(label, tx, ty, Graphics.TOP | Graphics.LEFT);
            ty += RandomUtil.lineHeight;
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], tx, ty + i * RandomUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public String getSelectedText() {
        // Null for text boxes and for any result but 1, so a cancelled list reports no choice,
        // while getSelectedIndex still returns the last highlighted row.
        return options == null || state != 1 ? null : options[selectedIndex];
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
