// Stand-in: a J2ME-style lcdui layer over android.graphics, written for this project.
// Font maps J2ME face/style/size onto an anti-aliased android Paint.
package compat.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class Font {

	private static final Map<Integer, Font> CACHE = new HashMap<>();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int height;
	private final int baseline;

	private Font(int face, int style, int size) {
		boolean bold = (style & 1) != 0;
		if (face == 32) {
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setFakeBoldText(bold);
		} else {
			paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
		if ((style & 2) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setUnderlineText((style & 4) != 0);
		paint.setTextSize(size == 8 ? 14 : size == 16 ? 20 : 16);
		Paint.FontMetrics fm = paint.getFontMetrics();
		baseline = (int) Math.ceil(-fm.ascent);
		height = baseline + (int) Math.ceil(fm.descent);
	}

	/** face 0/32/64, style bits 1 bold 2 italic 4 underlined, size 8 small 0 medium 16 large. */
	public static synchronized Font getFont(int face, int style, int size) {
		Integer key = (face << 16) | ((style & 7) << 8) | (size & 0xFF);
		Font f = CACHE.get(key);
		if (f == null) {
			f = new Font(face, style, size);
			CACHE.put(key, f);
		}
		return f;
	}

	public int getHeight() {
		return height;
	}

	/** The ascent: distance from the top to the baseline. */
	public int getBaselinePosition() {
		return baseline;
	}

	public int stringWidth(String s) {
		return Math.round(paint.measureText(s));
	}

	public int charWidth(char c) {
		return Math.round(paint.measureText(String.valueOf(c)));
	}

	/** The text Paint of this font; treat as read-only. */
	public Paint getPaint() {
		return paint;
	}
}
