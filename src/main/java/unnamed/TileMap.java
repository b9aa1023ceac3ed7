/*
 * Loads one tile map and the sprite data it needs from "map.bin", then draws it on a 480x320
 * screen. Background tiles are drawn once into a wrapping off-screen buffer; updateViewport
 * redraws only the columns and rows that scroll into view, and paint copies the buffer to the
 * screen in up to four slices. paint then scans the layer grids around the camera to draw palette
 * cells, actors and bullets in layers, followed by full-screen flashes. Tile size, buffer, camera
 * and draw queues are static and shared by every map, so load must run before paint and each load
 * replaces them.
 */
package unnamed;

import java.io.DataInputStream;

import compat.lcdui.Canvas;
import compat.lcdui.Image;

public final class TileMap {
    public static byte  tileSetIndex;
    /**
     * Indexed by resource cell number, and filled by load only for the cells that the map's groups
     * and palettes reference.
     */
    public static SavedState[] sprites;

    /**
     * Background tile per cell, read unsigned; 0xff marks an empty cell and other values index
     * frameIdPairs.
     */
    private byte[]      layer0;
    /**
     * Signed cell codes: -1 is empty, 0 and above index paletteFrames, and -2 down to -127 select
     * an actor cell list via index -code-2.
     */
    private byte[]      layer1;
    /**
     * A value of 1 blocks the cell in isBlocked.
     */
    private byte[]      layer2;
    /**
     * Values below -87 mark a bullet, whose pool index is the value plus 127, so -127 gives 0 and
     * -88 gives 39.
     */
    private byte[]      layer3;

    private byte        groupIndex;
    private short[]     groupIds;
    private short[][]   groupRefs;
    /**
     * Byte pairs of sprite index and frame number.
     */
    private byte[]      spriteIdPairs;
    /**
     * Byte pairs of a spriteIdPairs entry index and the last argument passed to drawFrame.
     */
    private byte[]      frameIdPairs;
    private byte        groupCount;

    private byte        paletteIndex;
    private short[]     paletteIds;
    private short[][]   paletteRefs;
    private byte[]      paletteSprites;
    /**
     * Four bytes per piece: paletteSprites pair index, last drawFrame argument, and signed x and y
     * offsets from the cell corner.
     */
    private byte[][]    paletteFrames;
    private byte        paletteCount;

    private short       mapWidth;
    private short       mapHeight;

    /**
     * Static, so the most recently loaded map sets these for all instances.
     */
    private static short mapPixelWidth;
    private static short mapPixelHeight;
    private static byte  tileWidth;
    private static byte  tileHeight;

    /**
     * Visible cell range and sub-tile scroll offsets, recomputed at the start of each paint.
     */
    private static int   startCol;
    private static int   startRow;
    private static int   endCol;
    private static int   endRow;
    private static int   offsetX;
    private static int   offsetY;
    private static byte  tilesAcross;
    private static byte  tilesDown;

    public static int    cameraX;
    public static int    cameraY;

    /**
     * Actor count of each of 121 actor cell lists; a list holds at most 5 actors.
     */
    public static byte[]  cellActorCounts = new byte[11 * 11];
    /**
     * Five actor keys per list: keys below 120 go through Game.actorIndex, higher keys select
     * Game.battleUnits[key - 120].
     */
    public static short[] cellActorIds    = new short[121 * 5];
    public static short[] tileLookup      = new short[11 * 11];

    private static short  effectCount;
    private static short  midActorCount;
    private static short  topActorCount;

    /**
     * Entries of three values each (bullet index, screen x, screen y), so room for 15 bullets;
     * counts are in values, not entries.
     */
    private static int[]  effectQueue    = new int[15 * 3];
    /**
     * Entries of three shorts (actor key, screen x, screen y), room for 40 actors each in this and
     * the top queue.
     */
    private static short[] midActorQueue = new short[40 * 3];
    private static short[] topActorQueue = new short[40 * 3];

    private static Canvas bufferGraphics;
    /**
     * Cell range already drawn into the buffer, used by updateViewport to draw only what changed.
     */
    private static int    prevStartCol;
    private static int    prevEndCol;
    private static int    prevStartRow;
    private static int    prevEndRow;
    /**
     * Set by load so the next paint draws the whole visible area into the buffer before copying
     * it.
     */
    private static boolean dirty;

    /**
     * Size of the wrapping tile buffer; map pixel positions are taken modulo these to find buffer
     * positions.
     */
    public static int    bufferWidth;
    public static int    bufferHeight;
    public static Image bufferImage;

    public static Image midBackground;
    public static short  midBgY;
    public static short  midBgX;
    /**
     * Horizontal shift of the mid background; its sign picks which side paint draws the second
     * copy on.
     */
    public static int    midBgScroll;

    public static Image[] flashImages;
    public static int    flashX;
    /**
     * Counts paint calls to cycle the flash images: image 1 for 10 frames, image 0 for 10, then
     * back.
     */
    private  static int  flashTimer;

    public static short[] levelWidths =
    {
        320, 480, 448, 320, 384, 320, 384, 320, 256, 336,
        384, 384, 256, 336, 256, 336, 384, 240*16, 384, 480,
        384, 384, 0, 0, 384, 480, 384, 480, 0, 0
    };

    public static short[] levelHeights =
    {
        144, 144, 144, 144, 144, 144, 144, 144, 144, 144,
        144, 144, 144, 0, 560, 400, 0
    };

    public static String[] midBgNames =
    {
        "midbg6", "midbg1", "midbg2", "midbg3", "midbg4",
        "midbg5", "midbg6", "midbg1", "midbg2", "midbg3",
        "midbg4", "midbg5", "midbg6", "midbg1", "midbg1",
    };

    public static short[] stageOffsets =
    {
        0, 304
    };

    public static short[] scrollOffsets =
    {
        -64, 256, 688, 1152, 1408
    };

    public TileMap()
    {
    }

    /**
     * Reads the map with the given index and everything it depends on from one sequential stream,
     * skipping unneeded sections with offsets; on any exception it prints the stack trace and
     * returns null.
     */
    public static TileMap load(int id)
    {
        try
        {
            // One bit per resource cell, 64 per long; cell 70 lands in word 1, bit 6.
            long [] tileBitmap = new long[(Game.mapCellCount / (Long.SIZE)) + 1];
            DataInputStream dis = Game.openStream("map.bin");

            // The table has count+1 entries; it is read only to move the stream past it.
            int[] spriteOffsetsOffsets = new int[dis.readByte() + 1];

            for(int i = 0; i < spriteOffsetsOffsets.length; i++)
            {
                spriteOffsetsOffsets[i] = dis.readInt();
            }

            // Each offset is counted from the end of this table, and the last entry marks the end
            // of all maps.
            int [] tileMapOffsets = new int[dis.readByte() + 1];
            
            for(int i = 0; i < tileMapOffsets.length; i++)
            {
                tileMapOffsets[i] = dis.readInt();
            }

            // Jumps straight to the start of map id within the map section.
            dis.skipBytes(tileMapOffsets[id]);

            TileMap tileMap = new TileMap();

            // Width and height are read unsigned, so values up to 255 cells each.
            tileMap.mapWidth = (short)(dis.readByte() & 0xff);
            tileMap.mapHeight = (short)(dis.readByte() & 0xff);

            // Stored in static fields, so every map shares the most recently loaded tile size.
            tileWidth  = dis.readByte();
            tileHeight = dis.readByte();

            mapPixelWidth  = (short)(tileMap.mapWidth * tileWidth);
            mapPixelHeight = (short)(tileMap.mapHeight * tileHeight);

            tileMap.groupIndex   = dis.readByte();//spriteSet
            tileMap.paletteIndex = dis.readByte();//palette

            tileMap.layer0 = new byte[tileMap.mapWidth * tileMap.mapHeight];
            dis.readFully(tileMap.layer0);

            tileMap.layer1 = new byte[tileMap.mapWidth * tileMap.mapHeight];
            dis.readFully(tileMap.layer1);

            tileMap.layer2 = new byte[tileMap.mapWidth * tileMap.mapHeight];
            dis.readFully(tileMap.layer2);

            // layer 3 is not stored in the file; it starts empty
            tileMap.layer3 = new byte[tileMap.layer2.length];

            // The stream now sits at the start of map id+1, so this skips the rest of the map
            // section.
            dis.skipBytes(tileMapOffsets[tileMapOffsets.length - 1] - tileMapOffsets[id+1]);

            int  spriteSets = dis.readByte() & 0xff;

            int [] spriteSetOffsets = new int[spriteSets + 1];

            for(int i = 0; i < spriteSetOffsets.length; i++)
            {
                spriteSetOffsets[i] = dis.readInt();
            }

            // Offsets are relative to the end of the sprite-set table, like the map offsets.
            dis.skipBytes(spriteSetOffsets[tileMap.groupIndex]);

            tileMap.groupCount = dis.readByte();

            tileMap.groupIds = new short[tileMap.groupCount];
            tileMap.groupRefs = new short[tileMap.groupCount][];

            for(int i = 0; i < tileMap.groupCount; i++)
            {
                tileMap.groupIds[i] = dis.readShort();

                // Marks the resource cell this group needs, so it is read later instead of
                // skipped.
                tileBitmap[tileMap.groupIds[i] / (Long.SIZE)] |= (1L << (tileMap.groupIds[i] % (Long.SIZE)));
            }

            for(int i = 0; i < tileMap.groupCount; i++)
            {
                short group_len = dis.readShort();
                tileMap.groupRefs[i] = new short[group_len];

                for(int j = 0; j < group_len; j++)
                {
                    tileMap.groupRefs[i][j] = dis.readShort();
                }
            }

            // The count byte is unsigned and doubled because each entry is a byte pair.
            tileMap.spriteIdPairs = new byte[(dis.readByte() & 0xff) << 1];
            dis.readFully(tileMap.spriteIdPairs);

            tileMap.frameIdPairs = new byte[(dis.readByte() & 0xff) << 1];
            dis.readFully(tileMap.frameIdPairs);

            // Skips the sprite sets that follow the chosen one, up to the palette section.
            dis.skipBytes(spriteSetOffsets[spriteSets] - spriteSetOffsets[tileMap.groupIndex + 1]);

            byte  palettes = dis.readByte();

            int [] paletteOffsets = new int[palettes + 1];

            for(int i = 0; i < paletteOffsets.length; i++)
            {
                paletteOffsets[i] = dis.readInt();
            }

            dis.skipBytes(paletteOffsets[tileMap.paletteIndex]);

            tileMap.paletteCount = dis.readByte();

            tileMap.paletteIds  = new short[tileMap.paletteCount];
            tileMap.paletteRefs = new short[tileMap.paletteCount][];

            for(int i = 0; i < tileMap.paletteCount; i++)
            {
                tileMap.paletteIds[i] = dis.readShort();

                // Palette sprites also need their resource cells loaded.
                tileBitmap[tileMap.paletteIds[i] / (Long.SIZE)] |= (1L << (tileMap.paletteIds[i] % (Long.SIZE)));
            }

            for(int i = 0; i < tileMap.paletteCount; i++)
            {
                short palette_len = dis.readShort();
                tileMap.paletteRefs[i] = new short[palette_len];

                for(int j = 0; j < palette_len; j++)
                {
                    tileMap.paletteRefs[i][j] = dis.readShort();
                }
            }

            // Pairs of sprite index and frame, referenced from the first byte of each
            // paletteFrames piece.
            tileMap.paletteSprites = new byte[(dis.readByte() & 0xff) << 1];
            dis.readFully(tileMap.paletteSprites);

            byte  paletteAnims = dis.readByte();
            tileMap.paletteFrames = new byte[paletteAnims][];

            for(int i = 0; i < paletteAnims; i++)
            {
                byte anims = dis.readByte();

                // Four bytes per piece, so the count is shifted left by 2.
                tileMap.paletteFrames[i] = new byte[anims << 2];
                dis.readFully(tileMap.paletteFrames[i]);
            }

            // Skips the remaining palettes so the stream reaches the resource cell offset table.
            dis.skipBytes(paletteOffsets[paletteOffsets.length - 1] - paletteOffsets[tileMap.paletteIndex+1]);

            // mapCellCount+1 offsets bracket each cell, so a cell's size is the difference of
            // neighbouring entries.
            int [] offsets  = new int[Game.mapCellCount+1];
            for(int j = 0; j < offsets.length; j++)
            {
                offsets[j] = dis.readInt();
            }

            for(int j = 0; j < Game.mapCellCount; j++)
            {
                // Only cells marked in the bitmap are parsed; the others are skipped by their byte
                // size.
                if ((tileBitmap[j/(Long.SIZE)] & (1L<<(j%(Long.SIZE)))) != 0)
                {
                    tileMap.sprites[j] = SavedState.read(dis);
                }
                else
                {
                    dis.skipBytes(offsets[j + 1] - offsets[j]);
                }
            }

            dis.close();

            // Number of whole tiles covering the 480-pixel width, rounded up below; with 16-pixel
            // tiles this is 30.
            tileMap.tilesAcross = (byte)((480 / tileMap.getTileWidth()));
            tileMap.tilesDown   = (byte)(320 / tileMap.getTileHeight());

            if(480 % tileMap.getTileWidth() != 0)
                tileMap.tilesAcross++;

            if(320 % tileMap.getTileHeight() != 0)
                tileMap.tilesDown++;

            // One extra column and row covers the partial tile when the view is not tile aligned:
            // 16-pixel tiles give 31 across, and 24-pixel rows give 320/24=13, rounded up to 14,
            // plus 1 = 15 down.
            tileMap.tilesAcross++;
            tileMap.tilesDown++;

            dirty  = true;

            // Clears the size first, so the buffer is always allocated again below for the new
            // tile size.
            bufferWidth = bufferHeight = 0;

            int newWidth;
            int newHeight;

            // The buffer is the screen plus at least one spare tile so incoming columns can be
            // drawn off screen; 16-pixel tiles give 496.
            if(480 % tileMap.getTileWidth() == 0)
                newWidth = 480 + tileMap.getTileWidth();
            else
                newWidth = (480 / tileMap.getTileWidth() + 2) * tileMap.getTileWidth();

            // Heights get two spare rows: 16-pixel tiles give 352, and 24-pixel tiles give
            // (13+2)*24 = 360.
            if(320 % tileMap.getTileHeight() == 0)
                newHeight = 320 + 2 * tileMap.getTileHeight();
            else
                newHeight = (320 / tileMap.getTileHeight() + 2) * tileMap.getTileHeight();

            // A new image is cleared to black so cells with no tile show black.
            if(newWidth != bufferWidth && newHeight != bufferHeight)
            {
                    bufferWidth  = newWidth;
                    bufferHeight = newHeight;

                    bufferImage = Image.createImage(bufferWidth, bufferHeight);
                    bufferGraphics = bufferImage.getGraphics();

                    bufferGraphics.setColor(0x00);
                    bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }

            return tileMap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes one cell of the chosen layer; a layer number other than 0 to 3 is ignored.
     */
    private void setLayerCell(byte layer, byte data, int pos)
    {
        switch(layer)
        {
            case 0: layer0[pos] = data; break;
            case 1: layer1[pos] = data; break;
            case 2: layer2[pos] = data; break;
            case 3: layer3[pos] = data; break;
        }
    }

    /**
     * Draws background tiles of the given inclusive cell range into the buffer at wrapped
     * positions, after clamping the range to the map.
     */
    private void drawRegion(int startCol, int startRow, int endCol, int endRow)
    {
        int yPixel = 0;
        int xPixel = 0;

        if(startCol < 0)
            startCol = 0;

        if(startRow < 0)
            startRow = 0;

        if(endCol >= mapWidth)
            endCol = mapWidth - 1;

        if(endRow >= mapHeight)
            endRow = mapHeight - 1;

        // Tiles go at their map pixel position modulo the buffer size, so the buffer acts as a
        // ring that follows the camera.
        yPixel = ((startRow * tileHeight) % bufferHeight);

        for (int currentRow = startRow; currentRow <= endRow; currentRow++)
        {
            xPixel = ((startCol * tileWidth) % bufferWidth);

            for (int currentCol = startCol; currentCol <= endCol; currentCol++)
            {
                // Read unsigned so 0xff is distinguishable from valid indexes.
                int cellData = layer0[currentRow * mapWidth + currentCol] & 0xff;

                if(cellData != 0xff)
                {
                    // Two lookups: the cell's frameIdPairs entry gives a spriteIdPairs index plus
                    // a flag, and that pair gives the sprite and frame.
                    int id = frameIdPairs[cellData << 1] & 0xff;
                    int mirrored = frameIdPairs[(cellData << 1) + 1] & 0xff;

                    sprites[(spriteIdPairs[id << 1] & 0xff)].drawFrame(bufferGraphics, spriteIdPairs[(id << 1) + 1] & 0xff, xPixel, yPixel, mirrored);
                }

                // Wraps to the buffer's left edge; with a 496-pixel buffer and 16-pixel tiles,
                // column 31 lands at x=0.
                if((xPixel += (tileWidth )) >= bufferWidth)
                    xPixel -= bufferWidth;
            }

            if((yPixel += tileHeight) >= bufferHeight)
                yPixel -= bufferHeight;
        }
    }

    /**
     * Draws every piece of palette cell cellData, each offset from the given cell corner by its
     * stored signed x and y.
     */
    private void drawPaletteCell(Canvas canvas, int tileX, int tileY, int cellData)
    {
        for(int j = 0; j < (paletteFrames[cellData].length >> 2); j++)
        {
            sprites[paletteSprites[(paletteFrames[cellData][j << 2]) << 1]].drawFrame(canvas, paletteSprites[((paletteFrames[cellData][(j << 2)]) << 1) + 1], (tileX + paletteFrames[cellData][(j << 2) + 2]), (tileY + paletteFrames[cellData][(j << 2) + 3]), paletteFrames[cellData][(j << 2) + 1]);
        }
    }

    /**
     * Copies the buffer region starting at (x,y), w by h, to screen position (dX,dY) by clipping
     * and shifting the whole image, then restores the full-screen clip.
     */
    private static void drawBufferSlice(Canvas canvas, int x, int y, int w, int h, int dX, int dY)
    {
        canvas.setClip(dX, dY, w, h);
        // anchor 20: left | top
        canvas.drawImage(bufferImage, dX-x, dY-y, 20);
        canvas.setClip(0, 0, 480, 320);
    }


    /**
     * Requires bufferImage to exist; gets a new drawing context and clears it to black.
     */
    public static void initBuffer()
    {
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0x00);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Drops the per-map arrays; afterwards paint, drawRegion and the layer accessors fail on this
     * instance, so call it only once the map is no longer used.
     */
    public void releaseLayers()
    {
        layer0 = null;
        layer1 = null;
        layer2 = null;
        layer3 = null;

        groupIds = null;
        groupRefs = null;
        spriteIdPairs = null;
        frameIdPairs = null;

        paletteIds = null;
        paletteRefs = null;
        paletteSprites = null;
        paletteFrames = null;
    }

    /**
     * Loads the mid background named for id and places its bottom at levelHeights[id]; with images
     * disabled it stays null.
     */
    public static void loadMidBackground(int id)
    {
        if(Game.isImageEnabled())
        {
            midBackground = ResourceLoader.load(midBgNames[id]);
            midBgY = levelHeights[id];
        }
        else
        {
            midBackground = null;
        }
    }

    /**
     * Forgets the buffer; the next load allocates a new one.
     */
    public static void reset()
    {
        bufferHeight = bufferWidth = 0;
        bufferGraphics = null;
        bufferImage = null;
    }

    /**
     * Brings the buffer up to date for a view at (xPixel, yPixel), drawing only cells that entered
     * the view since the last call.
     */
    public void updateViewport(int xPixel, int yPixel, boolean reset)
    {
        int newStartCol = xPixel / tileWidth;
        // Ceiling of the screen width in tiles; with 16-pixel tiles, xPixel 40 gives columns 2 to
        // 32.
        int newEndCol   = newStartCol + ((480 + tileWidth - 1) / tileWidth);
        int newStartRow = yPixel / tileHeight;
        int newEndRow   = newStartRow + (320 / tileHeight) + 1;

        if (reset)
        {
            // A full redraw, after which the previous range equals the new one so the incremental
            // branches below draw nothing.
            drawRegion(newStartCol, newStartRow, newEndCol, newEndRow);

            prevStartCol = newStartCol;
            prevStartRow = newStartRow;
            prevEndCol   = newEndCol;
            prevEndRow   = newEndRow;
        }

        if(prevStartCol != newStartCol || prevEndCol != newEndCol)
        {
            int drawStartX;
            int drawEndX;

            // Scrolling right draws only the new columns past the old end; moving from 2..32 to
            // 3..33 draws column 33.
            if(prevStartCol < newStartCol)
            {
                drawStartX = prevEndCol + 1;
                drawEndX   = newEndCol;
            }
            else
            {
                // Scrolling left draws from the new start up to the column before the old start.
                drawStartX = newStartCol;
                drawEndX   = prevStartCol - 1;
            }

            drawRegion(drawStartX, newStartRow, drawEndX, newEndRow);

            prevStartCol = newStartCol;
            prevEndCol   = newEndCol;
        }

        if(prevStartRow != newStartRow || prevEndRow != newEndRow)
        {
            int drawStartY;
            int drawEndY;

            if(prevStartRow < newStartRow)
            {
                drawStartY = prevEndRow + 1;
                drawEndY   = newEndRow;
            }
            else
            {
                drawStartY = newStartRow;
                drawEndY   = prevStartRow - 1;
            }

            // Uses the new column range, which was just stored, so only the row change remains to
            // draw.
            drawRegion(newStartCol, drawStartY, newEndCol, drawEndY);

            prevStartRow = newStartRow;
            prevEndRow   = newEndRow;
        }
    }

    /**
     * Draws the whole scene for camera (x0, y0): buffer, mid background, layered map contents,
     * queued actors and bullets, then flashes.
     */
    public final void paint(Canvas canvas, int x0, int y0)
    {
        cameraX = x0;
        cameraY = y0;

        startRow    = y0 / tileHeight;
        startCol    = x0 / tileWidth;

        endRow     = startRow + tilesDown;
        endCol     = startCol + tilesAcross;

        offsetY = -(y0 % tileHeight);
        offsetX = -(x0 % tileWidth);

        // Where the screen edges fall in the wrapping buffer; if the end is not beyond the start
        // the view wraps and needs several slices.
        int bufferStartX = x0 % bufferWidth;
        int bufferEndX   = (x0 + 480) % bufferWidth;

        int bufferStartY = y0 % bufferHeight;
        int bufferEndY   = (y0 + 320) % bufferHeight;

        // Runs only on the first paint after load, then clears the flag.
        if (dirty)
        {
            updateViewport(x0, y0, dirty);

            dirty = !dirty;
        }

        // With a 496-pixel buffer and x0=100, start is 100 and end is 580%496=84, so two slices
        // are drawn: 396 pixels from x=100, then 84 pixels from x=0 placed at screen x 396.
        if(bufferEndX > bufferStartX)
        {
            if(bufferEndY > bufferStartY)
            {
                drawBufferSlice(canvas, bufferStartX, bufferStartY, 480, 320, 0, 0);
            }
            else
            {
                drawBufferSlice(canvas, bufferStartX, bufferStartY, 480, 320 - bufferEndY, 0, 0);
                drawBufferSlice(canvas, bufferStartX, 0, 480, bufferEndY, 0, 320 - bufferEndY);
            }
        }
        else
        {
            if(bufferEndY > bufferStartY)
            {
                drawBufferSlice(canvas, bufferStartX, bufferStartY, 480 - bufferEndX, 320, 0, 0);
                drawBufferSlice(canvas, 0, bufferStartY, bufferEndX, 320, 480 - bufferEndX, 0);
            }
            else
            {
                drawBufferSlice(canvas, bufferStartX, bufferStartY, 480 - bufferEndX, 320 - bufferEndY, 0, 0);
                drawBufferSlice(canvas, bufferStartX, 0, 480 - bufferEndX, bufferEndY, 0, 320 - bufferEndY);
                drawBufferSlice(canvas, 0, bufferStartY, bufferEndX, 320 - bufferEndY, 480 - bufferEndX, 0);
                drawBufferSlice(canvas, 0, 0, bufferEndX, bufferEndY, 480 - bufferEndX, 320 - bufferEndY);
            }
        }

        if(Game.isImageEnabled())
        {
            canvas.setClip(0, 0, 480, 320);
            // anchor 36: left | bottom
            canvas.drawImage(midBackground, midBgX + midBgScroll, midBgY - cameraY, 36);

            // A second copy one image width away fills the gap that the scroll opens on the other
            // side.
            int scrollDir = midBgScroll < 0 ? -1 : 1;
            canvas.drawImage(midBackground, midBgX + midBgScroll - scrollDir*midBackground.getWidth(), midBgY - cameraY, 36);
        }

        if(SceneActor.blackout)
        {
            canvas.setColor(0x000000);
            canvas.setClip(0, 0, 480, 320);
            canvas.fillRect(0, 0, 480, 320);
        }

        // Queues are refilled on every paint.
        effectCount = midActorCount = topActorCount = 0;

        byte newStage = Game.stageId;

        int screenStartCol = startCol;
        int screenStartRow = startRow;

        // widen the scanned cell range beyond the visible area
        startRow -= 32;
        // Scans 32 cells above and left and 4 below and right of the view, so objects anchored
        // outside the screen still get drawn.
        endRow   += 4;

        startCol -= 32;
        endCol   += 4;

        // The outer variable destCol walks rows and the inner destRow walks columns.
        for(int destCol = startRow; destCol < endRow; destCol++)
        {
            if (destCol >= 0 && destCol < mapHeight)
            {
                int rowBase = destCol * mapWidth;

                for (int destRow = startCol; destRow < endCol; destRow++)
                {
                    // Columns are increasing, so past the map's width the rest of the row can be
                    // skipped.
                    if(destRow < 0)
                        continue;

                    if(destRow >= mapWidth)
                        break;

                    int  cellPos = rowBase + destRow;

                    int cellData = (layer1[cellPos]);
                    if (cellData != -1)
                    {
                        if (cellData >= 0)
                        {
                            if (!SceneActor.blackout)
                                drawPaletteCell(canvas, (destRow - screenStartCol) * tileWidth + offsetX,
                                        (destCol - screenStartRow) * tileHeight + offsetY, cellData);
                        }
                        else if (cellData > -128)
                        {
                            // Maps code -2 to list 0 and -122 to list 120, matching isBlocked.
                            byte index = (byte) -(cellData + 1);
                            index -= 1;

                            for (byte i = 0; i < cellActorCounts[index]; i++)
                            {
                                int key = cellActorIds[index * 5 + i];
                                SceneActor  actor;

                                if (key < 120)
                                {
                                    actor = Game.actors[Game.actorIndex[key]];
                                }
                                else
                                {
                                    actor = Game.battleUnits[key -= 120];
                                }

                                int spriteX = actor.attrs[8] - x0;
                                int spriteY = actor.attrs[9] - y0;

                                // attrs[4] of 0 paints at once in map order; 100 goes to the top
                                // queue and other values to the mid queue, which are painted
                                // later.
                                if (actor.attrs[4] == 0)
                                {
                                    actor.paint(canvas, spriteX, spriteY);
                                }
                                else if (actor.attrs[4] == 100)
                                {
                                    topActorQueue[topActorCount++] = actor.attrs[1];
                                    topActorQueue[topActorCount++] = (short) spriteX;
                                    topActorQueue[topActorCount++] = (short) spriteY;
                                }
                                else
                                {
                                    midActorQueue[midActorCount++] = actor.attrs[1];
                                    midActorQueue[midActorCount++] = (short) spriteX;
                                    midActorQueue[midActorCount++] = (short) spriteY;
                                }
                            }
                        }
                    }


                    cellData = layer3[cellPos];
                    // Bullets with bit 2 of state[2] set draw now, under later layers; the rest
                    // are queued to draw after all actors.
                    if (cellData < -87)
                    {
                        cellData += 127;
                        Bullet bullet = Bullet.bulletPool[cellData];
                        if ((bullet.state[2] & 2) == 2)
                        {
                            bullet.draw(canvas, Bullet.bulletPool[cellData].state[6] - x0, Bullet.bulletPool[cellData].state[7] - y0);
                        }
                        else
                        {
                            effectQueue[effectCount++] = cellData;
                            effectQueue[effectCount++] = Bullet.bulletPool[cellData].state[6] - x0;
                            effectQueue[effectCount++] = Bullet.bulletPool[cellData].state[7] - y0;
                        }
                    }
                }
            }
        }

        // Active actors paint after the map scan, above everything scanned so far.
        for (int i = 0; i < Game.activeActors.size(); i++)
        {
            SceneActor actor = (SceneActor) Game.activeActors.elementAt(i);

            actor.paint(canvas, actor.attrs[8] - x0, actor.attrs[9] - y0);
        }

        for (int i = 0; i < midActorCount; i += 3)
        {
            // A negative key is a palette cell, coded as -(cell+1), drawn at the stored position.
            if (midActorQueue[i] < 0)
            {
                drawPaletteCell(canvas, midActorQueue[i + 1], midActorQueue[i + 2], -(midActorQueue[i] + 1));
            }
            else
            {
                SceneActor actor = Game.getActor(midActorQueue[i]);

                if(actor != null)
                    actor.paint(canvas, midActorQueue[i + 1], midActorQueue[i + 2]);
            }
        }

        for (int i = 0; i < topActorCount; i += 3)
        {
            SceneActor actor = Game.getActor(topActorQueue[i]);
            if(actor != null)
                actor.paint(canvas, topActorQueue[i + 1], topActorQueue[i + 2]);
        }

        // Each pass consumes three values, advancing i twice inside the call and once in the loop
        // header.
        for (int i = 0; i < effectCount; i++)
        {
            Bullet.bulletPool[effectQueue[i++]].draw(canvas, effectQueue[i++], effectQueue[i]);
        }

        if(SceneActor.redFlash)
        {
            // Fills only on even frames, so the flash blinks.
            if ((Game.frameCounter % 2) == 0)
            {
                canvas.setColor(0xff0000);
                canvas.setClip(0, 0, 480, 320);
                canvas.fillRect(0, 0, 480, 320);
            }
        }

        if(SceneActor.whiteFlash)
        {
            if ((Game.frameCounter % 2) == 0)
            {
                canvas.setColor(0xffffff);
                canvas.setClip(0, 0, 480, 320);
                canvas.fillRect(0, 0, 480, 320);
            }
        }

        if(Game.isFlashEnabled())
        {
            // Skipped on stages 8 and 9.
            if(Game.stageId != 9 && Game.stageId != 8)
            {
                flashTimer++;
                canvas.setClip(0, 0, 480, 320);

                if(flashTimer < 10)
                {
                    canvas.drawImage(flashImages[1], flashX, -32, 20);
                }
                else if(flashTimer < 20)
                {
                    canvas.drawImage(flashImages[0], flashX, -32, 20);
                }
                else
                {
                    // At the 20th frame it draws image 1 and restarts the 30-frame cycle.
                    canvas.drawImage(flashImages[1], flashX, -32, 20);
                    flashTimer = 0;
                }

                canvas.setClip(0, 0, 480, 320);
            }
        }
    }

    /**
     * Treats any position outside the map as blocked; inside it, layer 2, then layer 1, decide.
     */
    public final boolean isBlocked(int xPixel, int yPixel)
    {
        int cellData;
        boolean result   = false;
        int  cellPosInMap = (yPixel / tileHeight) * mapWidth + (xPixel / tileWidth);

        if (xPixel >= 0 && yPixel >= 0 && xPixel < mapPixelWidth && yPixel < mapPixelHeight)
        {
            if (layer2[cellPosInMap] == 1)
            {
                result = true;
            }
            else
            {
                cellData = layer1[cellPosInMap];
                if (cellData != -1)
                {
                    // Codes -2 to -122 are actor lists; any other code except -1 blocks outright.
                    if (cellData <= -2 && -(121 + 2) < cellData)
                    {
                        cellData = -cellData;
                        cellData -= 2;
                        // A full list of 5 actors blocks without checking its members.
                        if (cellActorCounts[cellData] == 5)
                        {
                            result = true;
                        }
                        else
                        {
                            for (byte i = 0; i < cellActorCounts[cellData]; i++)
                            {
                                int key = cellActorIds[cellData * 5 + i];
                                SceneActor actor;

                                if (key < 120)
                                {
                                    actor = Game.actors[Game.actorIndex[key]];
                                }
                                else
                                {
                                    actor = Game.battleUnits[key -= 120];
                                }

                                // Stops checking at a missing actor, leaving the cell unblocked
                                // unless an earlier actor blocked it.
                                if (actor == null)
                                {
                                    break;
                                }

                                // Actors with attrs[4] of 0 or 100 do not block; any other value
                                // does.
                                if (actor.attrs[4] != 0 && actor.attrs[4] != 0x64)
                                {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns the cell value under a pixel; layer 0 is unsigned, other layers are signed, and an
     * unknown layer gives -1.
     */
    public final int getLayerAtPixel(byte layerIndex, int xPixel, int yPixel)
    {
        int  pos = (yPixel / tileHeight) * mapWidth + (xPixel / tileWidth);
        int value;

        switch(layerIndex)
        {
            case 0: value = layer0[pos] & 0xff; break;
            case 1: value = layer1[pos]; break;
            case 2: value = layer2[pos]; break;
            case 3: value = layer3[pos]; break;
            default: value = -1; break;
        }

        return value;
    }

    /**
     * Writes one layer cell under a pixel and returns its cell index; with 16-pixel tiles and a
     * 20-cell-wide map, pixel (40,20) is row 1, column 2, index 22.
     */
    public final short setLayerAtPixel(byte layerIndex, int xPixel, int yPixel, byte data)
    {
        int  pos = (yPixel / tileHeight) * mapWidth + (xPixel / tileWidth);

        setLayerCell(layerIndex, data, pos);

        return (short)pos;
    }

    /**
     * Same as setLayerAtPixel but takes cell coordinates directly.
     */
    public final short setLayerAtCell(byte layerIndex, int xCell, int yCell, byte data)
    {
        int  pos = mapWidth * yCell + xCell;

        setLayerCell(layerIndex, data, pos);

        return (short)pos;
    }

    public static final int getPixelWidth()
    {
        return mapPixelWidth;
    }

    public static final int getPixelHeight()
    {
        return mapPixelHeight;
    }

    public static final int getTileWidth()
    {
        return tileWidth;
    }

    public static final int getTileHeight()
    {
        return tileHeight;
    }

    /**
     * Allocates the two flash image slots only when flashes are enabled.
     */
    public static void loadFlashImages()
    {
        if(Game.isFlashEnabled())
        {
            flashImages = new Image[2];
            for(int i = 0; i < flashImages.length; i++)
            {
            }
        }
    }

}
