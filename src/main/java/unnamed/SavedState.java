/*
 * A sprite made of one image plus a flat table of four shorts per frame, read from a data stream.
 * deriveFrom must run before a shifted variant is drawn, because it sets the shift that offset
 * applies to every draw and size lookup until the next call.
 */
package unnamed;

import compat.lcdui.Canvas;
import compat.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;

// A sprite: one image cut into frames of {x, y, w, h}.
public final class SavedState {

	private Image image;
	private short[] frames;
	private int frameShift;

	// Record: UTF image name, byte frame count n, then n frames of 4 shorts (x, y, w, h).
	public static SavedState read(DataInputStream in) throws IOException {
		SavedState sprite = new SavedState();
		sprite.image = ResourceLoader.load(in.readUTF());
		// The count is read unsigned, so up to 255 frames. A failed image load leaves image null,
		// and drawFrame then draws nothing.
		int count = in.readByte() & 0xff;
		sprite.frames = new short[count << 2];
		for (int i = 0; i < sprite.frames.length; i++) {
			sprite.frames[i] = in.readShort();
		}
		return sprite;
	}

	// Makes this sprite the variant of a sheet layer whose commands number the base's frames:
	// a variant with no frames of its own takes the base's frame rectangles (a copy of the
	// base's layout in its own image), one whose image failed to load draws the base image, and
	// frame f is then drawn as frame f + index (a later run of frames in the image) while that
	// frame exists. SpriteSheet calls this before every layer draw, base == this for layer state 0.
	public void deriveFrom(SavedState base, int index) {
		if (base != this && base != null) {
			if (frames == null || frames.length == 0) {
				// frames then refers to the base's own array rather than a copy.
				frames = base.frames;
			}
			if (image == null) {
				image = base.image;
			}
		}
		frameShift = index;
	}

	private int offset(int frame) {
		int shifted = frame + frameShift;
		// The shifted frame is used only when it exists, otherwise the frame itself is used. With
		// 8 frames and shift 4, frame 2 reads frame 6, but frame 5 falls back to frame 5.
		return (shifted >= 0 && (shifted << 2) < frames.length ? shifted : frame) << 2;
	}

	/** The sheets' transform codes (4 mirrors; 1, 3, 6 and 7 turn a quarter) as the canvas numbers them. */
	private static final int[] TRANSFORMS = {0, 5, 1, 6, 2, 3, 4, 7};

	public void drawFrame(Canvas canvas, int frame, int x, int y, int transform) {
		if (image == null) {
			return;
		}
		int i = offset(frame);
		// transform & 7 keeps any code within the table.
		canvas.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], TRANSFORMS[transform & 7], x, y, 20);
	}

	public int getWidth(int frame) {
		return frames[offset(frame) + 2];
	}

	public int getHeight(int frame) {
		return frames[offset(frame) + 3];
	}
}
