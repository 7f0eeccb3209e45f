/*
 * Animates a ring of images around a centre picture to pick one of several labels. The constructor
 * spaces the labels evenly, starting at 270 degrees. Keys 2/6 and 4/8 shift every target angle by
 * one step, and updateAngles() moves the current angles toward their targets, accepting a choice
 * only once the first image has reached its target. paintItems() draws the ring at the current
 * angles, a fixed cursor with a pulsing border, and the centre image for the current index;
 * getLabel() returns the label at that index.
 */
package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.util.RandomUtil;
import ui.widget.Container;

public final class RotatingWheel extends Container {
    private int frame = 0;
    private Image[] images = null;
    private Image[] centerImages = null;
    private String[] labels = null;
    /**
     * Position of the current label, which also selects the centre image.
     */
    private int index = 0;
    private int[] targetAngles = null;
    private int[] angles = null;
    /**
     * Cursor position relative to the centre, computed once from the first label's start angle, so
     * the cursor stays put while the ring turns under it.
     */
    private int[] offset = new int[2];
    private boolean showRight = false;
    private boolean ready = true;
    private int radius = 0;
    private Image cursorImage = null;
    private Image selectImage = null;

    public RotatingWheel(int x, int y, int radius, Image[] images,
        Image[] centerImages, String[] labels, Image cursorImage,
        Image borderImage, boolean showLeft, boolean showRight) {
        super(x, y, radius, radius);
        this.radius = radius;

        this.images = images;
        this.centerImages = centerImages;
        this.labels = labels;
        this.showRight = showRight;

        this.ready = false;
        this.cursorImage = cursorImage;
        this.selectImage = borderImage;

        this.targetAngles = new int[labels.length];
        this.angles = new int[labels.length];

        // Spacing uses integer division: 4 labels give 90 and start angles 270, 360, 450 and 540,
        // while 7 labels give 51, leaving the ring 3 degrees short of a full turn.
        int increment = 360 / labels.length;

        for (int i = 0; i < labels.length; ++i) {
            this.targetAngles[i] = this.angles[i] = 270 + (increment * i);
        }

        // cos and sin are scaled by 1024
        this.offset[0] = (radius * RandomUtil.cos(this.angles[0])) / 1024;
        this.offset[1] = (radius * RandomUtil.sin(this.angles[0])) / 1024;
    }

    public final void paintItems(Graphics g, int x, int y) {
        for (int i = 0; i < labels.length; ++i) {
            g.drawImage(images[i],
                x +
                ((this.radius * RandomUtil.cos(this.angles[i])) / 1024),
                y +
                ((this.radius * RandomUtil.sin(this.angles[i])) / 1024),
                Graphics.HCENTER | Graphics.VCENTER);
        }

        g.drawImage(cursorImage, x + this.offset[0], y + this.offset[1],
            (Graphics.HCENTER | Graphics.VCENTER));
        
        // The border image is drawn at two opposite corners of the cursor: top right as is, and
        // bottom left through drawRegion with transform 4. For frames 0 to 6 of each 15-frame
        // cycle, both corners move 2 pixels outward, which makes the border pulse.
        g.drawImage(selectImage,
        	x + this.offset[0] + cursorImage.getWidth() / 2 + ((this.frame < 7) ? 2 : 0),
        	y + this.offset[1] - cursorImage.getHeight() / 2 + ((this.frame < 7) ? -2 : 0),
        	Graphics.TOP | Graphics.RIGHT);
        
        RandomUtil.drawRegion(g, 
        	selectImage, 0, 0, 
        	selectImage.getWidth(), selectImage.getHeight(), 
        	4,
        	x + this.offset[0] - cursorImage.getWidth() / 2 + ((this.frame < 7) ? -2 : 0),
        	y + this.offset[1] + cursorImage.getHeight() / 2 + ((this.frame < 7) ? 2 : 0),
        	Graphics.BOTTOM | Graphics.LEFT);

        g.drawImage(this.centerImages[this.index], x, y,
            (Graphics.HCENTER | Graphics.VCENTER));
    }

    public final void dispatchKey(int key, int actions) {
        switch (key) {
        // Key -7 closes with result 2 only when the right option is enabled and the wheel is
        // still, and it returns without calling finishKey.
        case -7:
            if (this.showRight && ready) {
                close(2);
                notifySelected();
            }

            return;

        case -6:
        // Keys -6 and 5 close with result 1 only while the wheel is still, but finishKey runs
        // either way.
        case Canvas.KEY_NUM5:
            if (ready) {
                close(1);
                notifySelected();
            }

            finishKey();

            break;

        // keys 2 and 6: rotate to the previous label
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM6: {
            // Wraps backward, so with 4 labels index 0 becomes 3. The targets grow by one step,
            // and since angles are not normalised here, they can pass 360.
            this.index = (this.index - 1 + this.labels.length) %
                this.labels.length;

            int increment = 360 / this.labels.length;

            for (int i = 0; i < this.angles.length; ++i) {
                this.targetAngles[i] += increment;
            }

            return;
        }

        // keys 4 and 8: rotate to the next label
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM8: {
            this.index = (this.index + 1 + this.labels.length) %
                this.labels.length;

            int increment = 360 / this.labels.length;

            for (int i = 0; i < this.angles.length; ++i) {
                this.targetAngles[i] -= increment;
            }

            return;
        }

        default:
            break;
        }
    }

    public final void handleKey(int key, int actions) {
    }

    protected final void updateAngles() {
        for (int i = 0; i < this.angles.length; ++i) {
            // stepAngle moves an angle toward its target, and angles already on target are left
            // alone.
            if (this.angles[i] != this.targetAngles[i]) {
                this.angles[i] = RandomUtil.stepAngle(this.angles[i],
                        this.targetAngles[i]);
            }
        }

        // The wheel takes a choice once it stands still.
        this.ready = this.angles[0] == this.targetAngles[0];

        // frame counts 0 to 14 and drives the border pulse in paintItems.
        this.frame = (this.frame + 1) % 15;
    }

    public final String getLabel() {
        return labels[this.index];
    }
}
