package game.sprite;

import javax.microedition.lcdui.Graphics;

import ui.anim.Animation;
import ui.anim.AnimationFrame;

/**
 * Something drawn in a scene: a position, an animation set and the playback of its action.
 * Directions are 0 down, 1 left, 2 right, 3 up; on a map the actions 0-3 face a direction and
 * 4-7 walk in it.
 */
public class Sprite {
    public short id = -1;
    public String name = "";
    public String label = "";
    // 6 is a hero, 8 an enemy.
    public byte kind = 0;
    public int px = 0;
    public int py = 0;
    public int width = 16;
    public int height = 16;
    public byte direction = 0;
    public boolean visible = true;
    public boolean dirty = false;
    public boolean alive = true;
    // 0 while a script moves the sprite.
    public int controlState = 1;
    public String resourcePath = null;
    public Animation animationSet = null;
    public AnimationFrame animation = null;
    public int currentAction = -1;
    public Sprite prev = null;
    public Sprite next = null;
    private boolean moving = false;

    public Sprite() {
    }

    public void init() {
        loadAnimation();
    }

    public void loadAnimation() {
        animationSet = Animation.load(resourcePath);
        if (animationSet != null) {
            width = animationSet.getWidth();
            height = animationSet.getHeight();
        }
    }

    public void clearAnimation() {
        animationSet = null;
        animation = null;
    }

    /**
     * Plays an action loops more times, -1 for ever; action -1 shows nothing.
     */
    public void setAction(int action, int loops) {
        currentAction = action;
        animation = action < 0 || animationSet == null ? null : new AnimationFrame(animationSet, action, loops);
    }

    public boolean isAnimationDone() {
        return animation == null || animation.isDone();
    }

    public int getLoopCount() {
        return animation == null ? -1 : animation.getLoopCount();
    }

    public int getFrame() {
        return animation == null ? 0 : animation.getFrame();
    }

    public void setFrame(int frame) {
        if (animation != null) {
            animation.setFrame(frame);
        }
    }

    public void tick() {
        if (animation != null) {
            animation.advance();
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (visible && animation != null) {
            animation.draw(g, x, y);
        }
    }

    /**
     * Faces dir, standing or walking.
     */
    public void setDirection(byte dir, boolean moving) {
        this.moving = moving;
        face(dir);
    }

    public void face(byte dir) {
        direction = dir;
        if (currentAction != dir + (moving ? 4 : 0)) {
            setAction(dir + (moving ? 4 : 0), -1);
        }
    }

    public void moveBy(byte dir, short speed) {
        switch (dir) {
        case 0:
            py += speed;
            break;
        case 1:
            px -= speed;
            break;
        case 2:
            px += speed;
            break;
        case 3:
            py -= speed;
            break;
        }
    }

    /**
     * The tile column and row.
     */
    public int getX() {
        return px >> 4;
    }

    public int getY() {
        return py >> 4;
    }

    /**
     * The facing after a quarter turn, clockwise when turn is 0.
     */
    public static byte quarterTurn(byte dir, byte turn) {
        byte[] clockwise = { 1, 3, 0, 2 };
        byte[] counterClockwise = { 2, 0, 3, 1 };
        return turn == 0 ? clockwise[dir & 3] : counterClockwise[dir & 3];
    }

    /**
     * Puts s into the list that head starts, sorted by py, and returns the list's head.
     */
    public static Sprite insertByY(Sprite head, Sprite s) {
        if (s.prev != null) {
            s.prev.next = s.next;
        } else if (head == s) {
            head = s.next;
        }
        if (s.next != null) {
            s.next.prev = s.prev;
        }
        s.prev = null;
        s.next = null;
        if (head == null || s.py < head.py) {
            s.next = head;
            if (head != null) {
                head.prev = s;
            }
            return s;
        }
        Sprite at = head;
        while (at.next != null && at.next.py <= s.py) {
            at = at.next;
        }
        s.next = at.next;
        if (at.next != null) {
            at.next.prev = s;
        }
        at.next = s;
        s.prev = at;
        return head;
    }
}
