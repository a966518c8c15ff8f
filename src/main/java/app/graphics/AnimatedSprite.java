package app.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * A sprite with multiple image frames and optional clip regions for each frame.
 * 
 */
public class AnimatedSprite extends SceneObject {

	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int currentFrame;
	/**
	 * Byte entries, so a sequence can reference raw frames 0 to 127 only.
	 */
	private byte[] frameSequence;
	/**
	 * One entry per raw frame, each holding groups of four ints (x, y, width, height) relative to
	 * the frame. A null entry draws the whole frame.
	 */
	private int[][] clipRegions;

	/**
	 * Collision box relative to the sprite position. setFrameLayout resets it to the full frame.
	 */
	int boundsX, boundsY;
	int boundsWidth, boundsHeight;

	public AnimatedSprite() {
		this(null, 0, 0, null);
	}

	public AnimatedSprite(Image image, int frameWidth, int frameHeight,
			int[][] clipRegions) {
		// setFrameLayout also sets the size
		setFrameLayout(image, frameWidth, frameHeight, clipRegions);
		// initialize location to 0,0
		setPosition(0, 0);
		setVisible(true);
	}

	/**
	 * A frame size of -1 means the full image dimension. A 64x32 image with 16x16 frames gives 4 x
	 * 2 = 8 raw frames. A frame size of 0 fails with ArithmeticException at the modulo check.
	 */
	public final void setFrameLayout(Image newImage, int newFrameWidth,
			int newFrameHeight, int[][] newClipRegions) {
		if (newImage == null) {
			image = null;
			frameWidth = -1;
			frameHeight = -1;
			clipRegions = null;
			setSize(0, 0);
		} else {
			// The width and height of the image and frames must not be 0
			if (newImage.getWidth() == 0 || newImage.getHeight() == 0) {
				throw new IllegalArgumentException(
						"Image must not have a width or height equal to 0.");
			}
			image = newImage;
			if (newFrameWidth == -1) {
				newFrameWidth = image.getWidth();
			}
			if (newFrameHeight == -1) {
				newFrameHeight = image.getHeight();
			}
			// The width and height of the image must be evenly divided by the
			// width and height of the frames
			if (image.getWidth() % newFrameWidth != 0
					|| image.getHeight() % newFrameHeight != 0) {
				throw new IllegalArgumentException("Invalid frame size");
			}
			frameWidth = newFrameWidth;
			frameHeight = newFrameHeight;
			setSize(frameWidth, frameHeight);
			if (newClipRegions != null) {
				// There must be the same number of clip regions as raw frames
				if (newClipRegions.length != getRawFrameCount()) {
					throw new IllegalArgumentException(
							"Incorrect number of clip regions");
				}
				for (int i = 0; i < newClipRegions.length; ++i) {
					// clip region must contain four elements (x, y, width,
					// height)
					if (newClipRegions[i] != null
							&& newClipRegions[i].length % 4 != 0) {
						throw new IllegalArgumentException(
								"Invalid clip regions: wrong number of coordinates");
					}
				}
			}
			clipRegions = newClipRegions;
		}
		// Set default collision rectangle to the whole sprite
		boundsX = boundsY = 0;
		// Uses the size set above, so the box is 0x0 when there is no image.
		boundsWidth = getWidth();
		boundsHeight = getHeight();
	}

	private final int[] getClipRegion(int rawFrameNumber) {
		if (clipRegions == null || rawFrameNumber >= clipRegions.length) {
			return null;
		}
		return clipRegions[rawFrameNumber];
	}

	/**
	 * Raw frames are numbered row by row, left to right, top to bottom.
	 */
	private int getRawFrameCount() {
		return image.getWidth() / frameWidth
				* (image.getHeight() / frameHeight);
	}

	public final int getRawFrame() {
		if (getFrameSequence() == null) {
			return currentFrame;
		} else {
			return getFrameSequence()[currentFrame];
		}
	}

	// /Sets the current frame of this Sprite, where the first frame is specified by an index of zero.
    public final void setFrame(int sequenceIndex) {
        // With a sequence set, this is a position in the sequence, not a raw frame number.
        if (sequenceIndex < 0 || sequenceIndex >= getFrameCount()) {
            throw new IndexOutOfBoundsException("Invalid frame index");
        }
        this.currentFrame = sequenceIndex;
    }

    //Advances the animation frame of the sprite.
    public final void nextFrame() {
        // Wraps around: with 4 frames, frame 3 advances to 0.
        currentFrame = (currentFrame + 1) % getFrameCount();
    }
    
    /**
     * Gets the frame sequence for this sprite, or <code>null</code> if none has been defined.
     * @return the animation frame sequence, or <code>null</code> if no sequence has been set
     */
    public final byte[] getFrameSequence(){
        return this.frameSequence;
    }
    
    /**
     * Gets the number of frame in the frame sequence for this sprite, or the number of raw frames
     * if none has been defined.
     * @return the number of elements in the frame sequence, if defined. Otherwise the number of raw frames.
     */
    public final int getFrameCount(){
        return (getFrameSequence() == null ? getRawFrameCount() : getFrameSequence().length);
    }
    
 // Calculate the x location of a frame given its location in the sequence of image frames
    private final int getFrameX(int rawFrameIndex) {
        // With a 64-wide image and 16x16 frames, raw frame 5 is at x = 5 % 4 * 16 = 16 and y = 5 /
        // 4 * 16 = 16.
        return rawFrameIndex % (image.getWidth() / frameWidth) * frameWidth;
    }
    
    // Calculate the y location of a frame given its location in the sequence of image frames
	private final int getFrameY(int rawFrameIndex) {
		return rawFrameIndex / (image.getWidth() / frameWidth) * frameHeight;
	}
    
   
	/**
	 * null restores raw frame order. The array is stored as given, so later edits to it change the
	 * animation. The current frame always resets to 0.
	 */
	public final void setFrameSequence(byte[] newSequence) {
		if ((newSequence != null)) {
			if (newSequence.length < 1) {
				throw new IllegalArgumentException(
						"Cannot have less than one frame in the sequence");
			}
			for (int i = 0; i < newSequence.length; ++i) {
				if (newSequence[i] < 0 || newSequence[i] >= getRawFrameCount()) {
					throw new IndexOutOfBoundsException(
							"Frames indexes must be within the raw frame count.");
				}
			}
		}
		frameSequence = newSequence;
		setFrame(0);
	}

	public final int getLeft() {
		return boundsX + getX();
	}

	public final int getTop() {
		return boundsY + getY();
	}

	public final int getBoundsWidth() {
		return boundsWidth;
	}

	public final int getBoundsHeight() {
		return boundsHeight;
	}

	/**
	 * A null sprite never collides.
	 */
	public final boolean collidesWith(AnimatedSprite s) {
		if (s == null) {
			return false;
		}
		return Geometry.intersects(getLeft(), getTop(), getBoundsWidth(),
				getBoundsHeight(), s.getLeft(), s.getTop(), s
						.getBoundsWidth(), s.getBoundsHeight());
	}

	public final boolean collidesWith(int x, int y, int width, int height) {
		return Geometry.intersects(getLeft(), getTop(), getBoundsWidth(),
				getBoundsHeight(), x, y, width, height);
	}

	public final void paint(Graphics g) {
		if (!isVisible() || image == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// Relative to the parent group's origin, because Group.paint has already translated to it.
		int drawX = getX()
				- (getParent() == null ? 0 : getParent().getX());
		int drawY = getY()
				- (getParent() == null ? 0 : getParent().getY());
		
		if (!Geometry.intersects(drawX, drawY, getWidth(), getHeight(),
				clipX, clipY, clipW, clipH)) {
			// no drawable area
			return;
		}

		int drawRawFrame = getRawFrame();

		int[] clipRegion = getClipRegion(drawRawFrame);
		if (clipRegion != null) {
			// Each group of four ints is drawn as one pass. The four i++ run left to right,
			// consuming x, y, width and height in order.
			for (int i = 0; i < clipRegion.length;) {
				// Restore original clip region (because we change it below
				// to the intersection of sprite clip and original clip regions)
				g.setClip(clipX, clipY, clipW, clipH);
				g.clipRect(drawX + clipRegion[i++], drawY + clipRegion[i++],
						clipRegion[i++], clipRegion[i++]);
				// Offsets the whole sheet so the frame's top-left lands at drawX, drawY. The clip
				// hides the other frames.
				g.drawImage(image, drawX - getFrameX(drawRawFrame), drawY
						- getFrameY(drawRawFrame), Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.clipRect(drawX, drawY, getWidth(), getHeight());
			g.drawImage(image, drawX - getFrameX(drawRawFrame), drawY
					- getFrameY(drawRawFrame), Graphics.TOP | Graphics.LEFT);
		}
		// Restore original clip region
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
