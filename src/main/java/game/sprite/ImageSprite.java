package game.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.util.RandomUtil;

/**
 * A popup drawn from an image, a part of one or a number in a digit strip. It starts hidden: the
 * battle's move script shows it, raises it and takes it away.
 */
public final class ImageSprite extends Sprite {
    private Image image;
    private int sx, sy;
    private int number = -1;

    public static ImageSprite createImage(Image image, int x, int y) {
        return createRegion(image, x, y, 0, 0, image == null ? 0 : image.getWidth(),
                image == null ? 0 : image.getHeight());
    }

    public static ImageSprite createRegion(Image image, int x, int y, int sx, int sy, int w, int h) {
        ImageSprite s = new ImageSprite();
        s.image = image;
        s.px = x;
        s.py = y;
        s.sx = sx;
        s.sy = sy;
        s.width = w;
        s.height = h;
        s.visible = false;
        return s;
    }

    public static ImageSprite createNumber(int value, int x, int y, Image digits) {
        ImageSprite s = createRegion(digits, x, y, 0, 0, 0, digits == null ? 0 : digits.getHeight());
        s.number = value;
        return s;
    }

    public void draw(Graphics g, int x, int y) {
        if (!visible || image == null) {
            return;
        }
        if (number >= 0) {
            RandomUtil.drawNumber(g, image, number, x, y);
        } else {
            g.drawRegion(image, sx, sy, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
