package ui.anim;

import javax.microedition.lcdui.Graphics;

/**
 * The playback of one action of an animation: its frame, its loops and its facing.
 */
public final class AnimationFrame {
    // Game frames that each animation frame is shown for.
    private static final int FRAME_TICKS = 3;

    private Animation animation;
    private int action;
    private int frame = 0;
    private int ticks = 0;
    private int loops;
    private boolean flipped = false;

    public AnimationFrame(Animation animation, int action, int loops) {
        this.animation = animation;
        this.action = Math.max(0, Math.min(action, animation.actions.length - 1));
        this.loops = loops;
    }

    public AnimationFrame copy() {
        AnimationFrame copy = new AnimationFrame(animation, action, loops);
        copy.frame = frame;
        copy.flipped = flipped;
        return copy;
    }

    private int frames() {
        return Math.max(1, animation.actions[action][0]);
    }

    /**
     * One game frame on; at the end of the action it loops, or stays on the last frame once its
     * loops are spent.
     */
    public void advance() {
        if (isDone() || ++ticks < FRAME_TICKS) {
            return;
        }
        ticks = 0;
        if (frame + 1 < frames()) {
            frame++;
        } else if (loops != 0) {
            if (loops > 0) {
                loops--;
            }
            frame = 0;
        } else {
            loops = -2;
        }
    }

    public boolean isDone() {
        return loops == -2;
    }

    /**
     * True while the action's hit frame is shown.
     */
    public boolean isHitFrame() {
        return frame == animation.actions[action][1] && ticks == 0;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = Math.max(0, Math.min(frame, frames() - 1));
    }

    public int getLoopCount() {
        return loops;
    }

    public void setFacing(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Draws the frame centred on x, y.
     */
    public void draw(Graphics g, int x, int y) {
        g.setColor(animation.color);
        g.fillRect(x - animation.width / 2, y - animation.height / 2, animation.width, animation.height);
    }
}
