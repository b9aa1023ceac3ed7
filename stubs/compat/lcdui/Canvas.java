// Stand-in: a J2ME-style lcdui layer over android.graphics, written for this project.
// Canvas is the J2ME "Graphics" drawing context.
package compat.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class Canvas {

	private final android.graphics.Canvas target;
	private final Paint paint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint();
	private int color;
	private int clipX, clipY, clipW, clipH;
	private int clipSave = -1;
	private Font font = Font.getFont(0, 0, 0);

	public Canvas(android.graphics.Canvas target) {
		this.target = target;
		clipW = target.getWidth();
		clipH = target.getHeight();
		paint.setAntiAlias(false);
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(false);
		setColor(0);
	}

	/** Sets the colour as 0xRRGGBB (always opaque). */
	public void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | color);
	}

	public int getColor() {
		return color;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		target.drawRect(x, y, x + w, y + h, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		android.graphics.Path path = new android.graphics.Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		target.drawPath(path, paint);
	}

	/** Outline covering w+1 by h+1 pixels, as in J2ME. */
	public void drawRect(int x, int y, int w, int h) {
		if (w < 0 || h < 0) {
			return;
		}
		fillRect(x, y, w + 1, 1);
		if (h > 0) {
			fillRect(x, y + h, w + 1, 1);
			fillRect(x, y + 1, 1, h - 1);
			fillRect(x + w, y + 1, 1, h - 1);
		}
	}

	/** Line including both end points. */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (x1 == x2 || y1 == y2) {
			fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
			return;
		}
		int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
		float[] pts = new float[2 * (Math.max(dx, -dy) + 1)];
		int n = 0, err = dx + dy;
		while (true) {
			pts[n++] = x1 + 0.5f;
			pts[n++] = y1 + 0.5f;
			if (x1 == x2 && y1 == y2) {
				break;
			}
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y1 += sy;
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		target.drawPoints(pts, 0, n, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Anchor bit 2 centres the text vertically here, whereas J2ME drawString throws
	 * IllegalArgumentException for VCENTER; no anchor value is rejected in this stub.
	 */
	public void drawString(String s, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= font.stringWidth(s) / 2;
		} else if ((anchor & 8) != 0) {
			x -= font.stringWidth(s);
		}
		target.drawText(s, x, baselineY(y, anchor), textPaint());
	}

	/** Draws the first length chars; x is the left edge, y the baseline. */
	public void drawChars(char[] chars, int length, int x, int y) {
		target.drawText(chars, 0, length, x, y, textPaint());
	}

	/**
	 * Anchor 64 places the image like bottom here, whereas J2ME drawImage throws
	 * IllegalArgumentException for BASELINE.
	 */
	public void drawImage(Image img, int x, int y, int anchor) {
		Bitmap bmp = img.getBitmap();
		target.drawBitmap(bmp, anchorX(x, bmp.getWidth(), anchor), anchorY(y, bmp.getHeight(), anchor), bitmapPaint);
	}

	/** Draws a region of src with one of the 8 J2ME transforms; the anchor uses the transformed size. */
	public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int xDest, int yDest, int anchor) {
		if (w <= 0 || h <= 0) {
			return;
		}
		boolean swap = transform >= 4;
		int tw = swap ? h : w;
		int th = swap ? w : h;
		int dx = anchorX(xDest, tw, anchor);
		int dy = anchorY(yDest, th, anchor);
		Bitmap bmp = src.getBitmap();
		if (transform == 0) {
			target.drawBitmap(bmp, new Rect(xSrc, ySrc, xSrc + w, ySrc + h), new Rect(dx, dy, dx + w, dy + h), bitmapPaint);
			return;
		}
		Matrix m = new Matrix();
		m.setTranslate(-xSrc, -ySrc);
		if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
			m.postScale(-1, 1);
			m.postTranslate(w, 0);
		}
		switch (transform) {
			case 5: case 7: // rotate 90 clockwise
				m.postRotate(90);
				m.postTranslate(h, 0);
				break;
			case 1: case 3: // rotate 180
				m.postRotate(180);
				m.postTranslate(w, h);
				break;
			case 4: case 6: // rotate 270 clockwise
				m.postRotate(270);
				m.postTranslate(0, w);
				break;
			default:
				break;
		}
		m.postTranslate(dx, dy);
		int save = target.save();
		target.clipRect(dx, dy, dx + tw, dy + th);
		target.drawBitmap(bmp, m, bitmapPaint);
		target.restoreToCount(save);
	}

	/** Draws ARGB pixels (alpha blended), rows stride apart, starting at index 0. */
	public void drawRgb(int[] argb, int stride, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(argb, 0, stride, 0, 0, w, h);
		target.drawBitmap(bmp, x, y, bitmapPaint);
	}

	/** Replaces the clip; a later call may widen it again. */
	public void setClip(int x, int y, int w, int h) {
		if (clipSave >= 0) {
			target.restoreToCount(clipSave);
		}
		clipX = x;
		clipY = y;
		clipW = Math.max(w, 0);
		clipH = Math.max(h, 0);
		clipSave = target.save();
		target.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void setFont(Font f) {
		font = f != null ? f : Font.getFont(0, 0, 0);
	}

	public Font getFont() {
		return font;
	}

	private Paint textPaint() {
		textPaint.set(font.getPaint());
		textPaint.setColor(0xFF000000 | color);
		return textPaint;
	}

	private int baselineY(int y, int anchor) {
		if ((anchor & 32) != 0) {
			return y - (font.getHeight() - font.getBaselinePosition());
		}
		if ((anchor & 2) != 0) {
			return y - font.getHeight() / 2 + font.getBaselinePosition();
		}
		if ((anchor & 64) != 0) {
			return y;
		}
		return y + font.getBaselinePosition();
	}

	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & 1) != 0) {
			return x - w / 2;
		}
		if ((anchor & 8) != 0) {
			return x - w;
		}
		return x;
	}

	private static int anchorY(int y, int h, int anchor) {
		if ((anchor & 2) != 0) {
			return y - h / 2;
		}
		if ((anchor & (32 | 64)) != 0) {
			return y - h;
		}
		return y;
	}
}
