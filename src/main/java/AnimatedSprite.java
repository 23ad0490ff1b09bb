import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple animated sprite.
 * <p/>
 * All animation frames are housed in a single
 * (horizontal) image and drawn one at a time
 * using clipping.
 */
public final class AnimatedSprite {

    /**
     * The image housing all the animation
     * frames.
     */
    private Image image = null;

    /**
     * Each frame width
     */
    private int width;

    /**
     * Frame height
     */
    private int height;

    /**
     * Horizontal position
     */
    private int x;

    /**
     * Vertical position
     */
    private int y;

    /**
     * Horizontal animation offset
     * for the sprite.
     */
    private int frameOffset;

    /**
     * Number of animation frames.
     */
    private int frameCount = 3;

    /**
     * Delay or counter between frames.
     */
    private int delay;

    /**
     * Current active frame index.
     */
    private int frameIndex = 0;

    /**
     * Last animation frame index.
     */
    private int lastFrame = 0;

    /**
     * Visibility flag.
     */
    private boolean visible = false;

    /**
     * Frame offsets.
     */
    private int[] frameOffsets = null;


    /**
     * New animated sprite with frame information.
     *
     * @param image
     * @param width
     * @param height
     * @param lastFrame
     */
    public AnimatedSprite(Image image, int width, int height, int lastFrame) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.lastFrame = lastFrame;
    }

    /**
     * Set the location of the sprite
     *
     * @param x
     * @param y
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Set the animation frame to use.
     *
     * @param frame
     */
    public final void setFrame(int frame) {
        // frameOffsets must be set by setFrames before this runs, otherwise this throws a
        // NullPointerException; frame indexes frameOffsets, and the stored value counts in frame
        // widths, e.g. offset 2 with width 16 shifts the image 32 pixels left.
        this.frameOffset = this.frameOffsets[frame] * this.width;
        frameIndex = frame;
    }

    /**
     * Set the frame delay.
     *
     * @param delay
     */
    public final void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Get the frame delay.
     *
     * @return int
     */
    public final int getDelay() {
        return this.delay;
    }

    /**
     * Set sprite visibility.
     *
     * @param visible
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Check if sprite is visible.
     *
     * @return boolean
     */
    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Set the frame offsets to animate through.
     *
     * @param frameOffsets
     * @param frameCount
     */
    public final void setFrames(int[] frameOffsets, int frameCount) {
        this.frameOffsets = frameOffsets;
        this.frameCount = frameCount;
    }

    /**
     * Get the number of animation frames.
     *
     * @return int
     */
    public final int getFrameCount() {
        return this.frameCount;
    }

    /**
     * Advance to the next animation frame.
     * Use the assigned frame offsets to iterate
     * through the animation.
     */
    public final void nextFrame() {
        // frameIndex wraps to 0 after lastFrame, so frames 0 to lastFrame inclusive are used and
        // frameOffsets needs at least lastFrame + 1 entries; frameCount plays no part here.
        if (this.frameIndex >= this.lastFrame) {
            this.frameIndex = 0;
        } else {
            this.frameIndex++;
        }

        this.setFrame(this.frameIndex);
    }

    /**
     * Free up any resources (if possible)
     */
    public final void clear() {
        this.image = null;
        this.visible = false;
        // After clear, setFrame and nextFrame fail until setFrames is called again, and draw stays
        // a no-op until the sprite is made visible.
        this.frameOffsets = null;
    }

    /**
     * Draw the next frame of the sprite.
     * This is done utilizing clipping + offsets.
     *
     * @param graphics
     */
    public final void draw(Graphics graphics) {
        if (this.visible) {
            // The clip is left set on the Graphics after drawing, so later drawing on the same
            // context is limited to this rectangle until the caller resets it.
            graphics.setClip(this.x, this.y, this.width, this.height);
            // The strip is shifted left by frameOffset so that only the chosen frame falls inside
            // the clip.
            graphics.drawImage(this.image, (x - this.frameOffset), y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
