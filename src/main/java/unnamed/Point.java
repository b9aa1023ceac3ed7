/*
 * Holds a mutable integer position and measures Manhattan distance to another point, returning 0
 * when that point is null.
 */
package unnamed;

public final class Point {
    public int posY;
    public int posX;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final int distanceTo(Point point)
    {
        return point == null ? 0 : ResourceLoader.abs(point.posX - posX) + ResourceLoader.abs(point.posY - posY);
    }
}
