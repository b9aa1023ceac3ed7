/*
 * Stores a rectangle as 16-bit edges and size, all truncated with short casts, and tests points
 * strictly inside it: for Rect(0,0,10,10), (5,5) passes but (0,5) and (10,5) fail.
 */
package unnamed;

public final class Rect {
    short left;
    short top;
    short right;
    short bottom;

    short width;
    short height;

    public Rect(int x0, int y0, int w, int h)
    {
        left   = (short)x0;
        top    = (short)y0;
        right  = (short)(x0 + w);
        bottom = (short)(y0 + h);

        width  = (short)w;
        height = (short)h;
    }

    public final boolean contains(Point point)
    {
        return point.posX > left && point.posY > top && point.posX < right && point.posY < bottom;
    }
}
