/*
 * Static holder for five tile tables; it has no methods.
 */
package unnamed;

public final class MapData {
	static short tilesMain[][][];
	static short tilesBack[][][];
	static short tilesFront[][][];
	static short tileAttributes[][];
	static short tilesExtra[][][];
}
