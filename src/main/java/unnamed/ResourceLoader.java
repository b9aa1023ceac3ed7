/*
 * Static helpers shared across the game: box tests on four-short arrays, rolls from one shared
 * Random, an integer square root and a 256-step angle, PNG loading from the classpath, and text
 * drawers. Each drawer sets the large UI font on the canvas and leaves its font and colour there
 * for later calls.
 */
package unnamed;

import compat.lcdui.Canvas;
import compat.lcdui.Font;
import compat.lcdui.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

// Small shared helpers: integer maths, boxes, random rolls, image loading and text drawing.
// Boxes are {x0, y0, x1, y1}.
public final class ResourceLoader {

	/**
	 * One generator serves every caller, so all rolls come from a single sequence that is never
	 * reseeded here.
	 */
	private static final Random random = new Random();
	// Glyph order of the number sprites drawn by drawSpriteText: one w x h cell each, in a row.
	private static final String spriteGlyphs = "0123456789+-";

	private ResourceLoader() {
	}

	public static int abs(int n) {
		return n < 0 ? -n : n;
	}

	// Edges count as inside.
	public static boolean containsPoint(int x, int y, short[] box) {
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	// A box with no width or no height (an empty region is all zeros) overlaps nothing.
	public static boolean rectsOverlap(short[] a, short[] b) {
		if (a[0] == a[2] || a[1] == a[3] || b[0] == b[2] || b[1] == b[3]) {
			return false;
		}
		// Comparisons are inclusive, so boxes that share only an edge overlap: {0,0,10,10} and
		// {10,5,20,15} give 0<=20, 10<=10, 0<=15 and 5<=10, hence true.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	// Moves the box in place.
	public static void offsetBox(short[] box, int x, int y) {
		box[0] += x;
		box[1] += y;
		box[2] += x;
		box[3] += y;
	}

	// True with the given percent: 0 never, 100 always.
	public static boolean chance(int percent) {
		// nextInt(100) yields 0 to 99, so a percent of 0 or less never succeeds and 100 or more
		// always does.
		return random.nextInt(100) < percent;
	}

	// 0 to n - 1; 0 when n is 0 or less.
	public static int randomInt(int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}

	// Floor of the square root; 169 gives 13, 0 or less gives 0.
	public static int isqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		int r = (int) Math.sqrt(n);
		// The double root can be one off for large n, and these loops correct it in long
		// arithmetic. For 168, Math.sqrt gives 12.96, which truncates to 12, and 13 * 13 = 169 >
		// 168 keeps 12.
		while ((long) r * r > n) {
			r--;
		}
		while ((long) (r + 1) * (r + 1) <= n) {
			r++;
		}
		return r;
	}

	// Direction of (dx, dy) in 256ths of a turn: 0 is +x, 64 is +y (down the screen), 128 is -x.
	public static int angle(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		// atan2 gives -pi to pi, which scales to -128 to 128, and & 255 wraps the negatives.
		// Straight up, (0, -1), gives -64 and is returned as 192.
		return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
	}

	// The image "/name.png" from the classpath; null (after printing the trace) when it fails.
	public static Image load(String name) {
		InputStream in = null;
		try {
			in = ResourceLoader.class.getResourceAsStream("/" + name + ".png");
			if (in == null) {
				throw new IOException("no image " + name);
			}
			return Image.createImage(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// The text in color over a 1-px outline in the outline colour.
	public static void drawOutlinedText(Canvas canvas, String s, int x, int y, int anchor, int color, int outline) {
		canvas.setFont(UiText.fontLarge);
		canvas.setColor(outline);
		// Eight copies one pixel off in each direction form the outline, and the centre copy is
		// drawn last so it sits on top.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) {
					canvas.drawString(s, x + dx, y + dy, anchor);
				}
			}
		}
		canvas.setColor(color);
		canvas.drawString(s, x, y, anchor);
	}

	// Draws s with the glyph cells (w x h each, in spriteGlyphs order) of the image. rect is
	// {id, x, y, width, height} as the layout rects; the id is not used. The text is centred
	// on the box and stands on its bottom edge. Characters with no glyph leave a gap.
	public static void drawSpriteText(Canvas canvas, Image image, String s, int[] rect, int w, int h) {
		if (image == null || s == null) {
			return;
		}
		// For a box at x 100, width 60, y 50, height 20, with s = "12", w = 10 and h = 16: x = 100
		// + (40 >> 1) = 120 and y = 54. Text wider than the box starts left of it.
		int x = rect[1] + ((rect[3] - s.length() * w) >> 1);
		int y = rect[2] + rect[4] - h;
		for (int i = 0; i < s.length(); i++) {
			int glyph = spriteGlyphs.indexOf(s.charAt(i));
			// A cell past the image's right edge is skipped and the drawn height is clipped to the
			// image. x still advances so later characters keep their places.
			if (glyph >= 0 && (glyph + 1) * w <= image.getWidth()) {
				canvas.drawRegion(image, glyph * w, 0, w, Math.min(h, image.getHeight()), 0, x, y, 20);
			}
			x += w;
		}
	}

	// Draws text in the box bounds {x, y, width, height}, starting y pixels below the box top
	// (y goes negative as the text scrolls up). '&' breaks a line and lines also wrap at the box
	// width. Only the box is drawn into. Returns the height of the whole text.
	public static int drawWrappedText(Canvas canvas, String text, int y, int[] bounds, int anchor) {
		if (text == null) {
			return 0;
		}
		Font font = UiText.fontLarge;
		canvas.setFont(font);
		int lineHeight = font.getHeight();
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipW = canvas.getClipWidth();
		int clipH = canvas.getClipHeight();
		canvas.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
		int x;
		int lineAnchor;
		// Bit 1 centres lines on the box and is checked before bit 8, which aligns them to the
		// right edge; otherwise lines start at the left edge.
		if ((anchor & 1) != 0) {
			x = bounds[0] + (bounds[2] >> 1);
			lineAnchor = 17;
		} else if ((anchor & 8) != 0) {
			x = bounds[0] + bounds[2];
			lineAnchor = 24;
		} else {
			x = bounds[0];
			lineAnchor = 20;
		}
		int top = bounds[1] + y;
		int height = 0;
		int start = 0;
		int width = 0;
		int length = text.length();
		// A '&' read one step past the end flushes the last line by the same code as an explicit
		// break.
		for (int i = 0; i <= length; i++) {
			char c = i < length ? text.charAt(i) : '&';
			int cw = c == '&' ? 0 : font.charWidth(c);
			// Requiring i > start keeps lines non-empty: a character wider than the box gets a
			// line of its own.
			boolean wrap = c != '&' && width + cw > bounds[2] && i > start;
			if (c == '&' || wrap) {
				// When nothing is left at the sentinel, as after a trailing '&' or for empty text,
				// no blank line is drawn or counted.
				if (i < length || start < length) {
					int lineY = top + height;
					// Lines outside the box are skipped but still counted. With line height 20 and
					// y = -30, the first line ends 10 px above the box and is skipped, and the
					// second is drawn.
					if (lineY + lineHeight > bounds[1] && lineY < bounds[1] + bounds[3]) {
						canvas.drawString(text.substring(start, i), x, lineY, lineAnchor);
					}
					height += lineHeight;
				}
				// A wrap carries the overflowing character to the start of the next line, while a
				// '&' is dropped.
				start = wrap ? i : i + 1;
				width = wrap ? cw : 0;
			} else {
				width += cw;
			}
		}
		canvas.setClip(clipX, clipY, clipW, clipH);
		return height;
	}

	// 0: the left soft key label at the bottom left, 1: the right one at the bottom right.
	public static void drawSoftKey(Canvas canvas, int which) {
		canvas.setFont(UiText.fontLarge);
		if (which == 0) {
			canvas.drawString(UiText.dialogButtons[0], 2, 318, 36);
		} else {
			canvas.drawString(UiText.dialogButtons[1], 478, 318, 40);
		}
	}
}
