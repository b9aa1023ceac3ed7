package unnamed;

import compat.lcdui.Canvas;

/**
 * Implementers draw text in a set colour or in given colours, and report the line height and the
 * width of the last text drawn.
 */
public interface GameCounter {
	
	public abstract void setColor(int color);
	
	public abstract int getLineHeight();
	
	public abstract int getTextWidth();
	
	public abstract void drawString(Canvas canvas, String s, int x, int y, int anchor);
	
	public abstract void drawTextScaled(Canvas canvas, String s, int x, int y, int fillColor, int outlineColor, int anchor);

}
