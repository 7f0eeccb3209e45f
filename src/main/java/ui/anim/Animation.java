package ui.anim;

import java.util.Vector;

import ui.util.RandomUtil;

/**
 * An animation set read from /name.ani, a text file: a first line "width height colour" (the
 * colour in hex), then one line per action "frames hitFrame" (hitFrame -1 for none). Its frames
 * are drawn as blank boxes of that size and colour.
 */
public final class Animation {
    int width;
    int height;
    int color;
    int[][] actions;

    public static Animation load(String name) {
        String[] lines = RandomUtil.loadLines("/" + name + ".ani");
        if (lines == null || lines.length < 2) {
            return null;
        }
        Animation anim = new Animation();
        int[] head = numbers(lines[0]);
        anim.width = head[0];
        anim.height = head[1];
        anim.color = Integer.parseInt(lines[0].substring(lines[0].lastIndexOf(' ') + 1), 16);
        anim.actions = new int[lines.length - 1][];
        for (int i = 1; i < lines.length; i++) {
            anim.actions[i - 1] = numbers(lines[i]);
        }
        return anim;
    }

    private static int[] numbers(String line) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start) {
                    parts.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }
        int[] result = new int[2];
        for (int i = 0; i < 2 && i < parts.size(); i++) {
            try {
                result[i] = Integer.parseInt((String) parts.elementAt(i));
            } catch (NumberFormatException e) {
                result[i] = -1;
            }
        }
        return result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A new playback of the action, which loops forever.
     */
    public AnimationFrame getFrame(int action) {
        return new AnimationFrame(this, action, -1);
    }
}
