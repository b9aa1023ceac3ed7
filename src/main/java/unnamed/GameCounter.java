package unnamed;

import compat.lcdui.Canvas;

/**
 * Implementers expose a count, its limit, and two text-drawing calls.
 */
public interface GameCounter {
	
	public abstract void setCount(int count);
	
	public abstract int getCount();
	
	public abstract int getLimit();
	
	public abstract void drawText(Canvas canvas, String s, int alignX, int alignY, int color);
	
	public abstract void drawTextScaled(Canvas canvas, String s, int alignX, int alignY, int color, int num, int den);

}
