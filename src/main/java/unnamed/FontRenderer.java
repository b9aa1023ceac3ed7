/*
 * Draws strings with a bitmap font read once from font.bin into static tables shared by every
 * instance. Each draw measures the string, offsets the start point by the flag bits, and paints
 * set glyph bits into a fresh ARGB array in one of four modes. It then blits that array with
 * Canvas.drawRgb. Characters below 127 take half the glyph height in width and all others the full
 * height. The pixel buffer and the measured width are static, so every render replaces the
 * previous buffer and getTextWidth reports the last string any instance measured.
 */
package unnamed;

import compat.lcdui.Canvas;
import java.io.DataInputStream;

public final class FontRenderer implements GameCounter {
    /**
     * Rows per glyph, read as the first byte of font.bin; also the width of a full-width glyph,
     * with half of it used for characters below 127.
     */
    public static byte glyphHeight;
    /**
     * Bytes per stored glyph row, the height rounded up to whole bytes: a height of 12 gives ((11
     * >> 3) + 1) = 2.
     */
    public static byte bytesPerRow;
    /**
     * Character codes in the order their bitmaps are stored; findIndex binary-searches them, so
     * they must be ascending as signed shorts.
     */
    private static short[] glyphCodes;
    /**
     * One bitmap per code, each row packed most significant bit first, so bit 0x80 of a row's
     * first byte is its leftmost pixel.
     */
    private static byte[] glyphData;
    private static int[] pixels;
    private static int textLength;
    private static int textWidth;
    /**
     * Mode 2 indexes this by glyph row, so it covers glyphs up to 12 rows tall.
     */
    private static final int[] palette = {-4456704, -5570799, -6684894, -7798989, -8913084, -10027179, -11141274, -12255369, -13369464, -14483559, -15597654, -16711749};
    private int offset;
    /**
     * drawString passes this as the render mode; it is set to 0 here.
     */
    private byte style;
    private int fontColor;
    private int borderColor;
    /**
     * Alpha byte that withAlpha puts on every colour handed to resetBuffer; 255 makes them opaque.
     */
    private int alpha;

    public FontRenderer() {
        if (pixels == null) {
            loadFont();
        }
        this.offset = 0;
        this.style = (byte) 0;
        this.fontColor = 16711680;
        this.borderColor = 16777215;
        this.alpha = 255;
    }

    /**
     * Binary search that returns the matching index, or the last midpoint probed when the code is
     * absent, so a missing character draws a neighbouring glyph. With codes {65, 66, 67}, a search
     * for 66 returns 1, while 68 probes 1 then 2 and returns 2. An empty table returns -1.
     */
    private static final int findIndex(short s) {
        int lo = 0;
        int hi = glyphCodes.length - 1;
        int i = -1;
        while (lo <= hi) {
            i = (lo + hi) >> 1;
            if (glyphCodes[i] == s) {
                break;
            }
            if (glyphCodes[i] > s) {
                hi = i - 1;
            } else if (glyphCodes[i] < s) {
                lo = i + 1;
            }
        }
        return i;
    }

    /**
     * Zero-filled cells mark pixels no glyph has touched. This also stores the alpha-stamped
     * colours back into the instance, so drawTextScaled changes the colours later drawString calls
     * use.
     */
    private final void resetBuffer(int size, int fontColorIn, int borderColorIn) {
        pixels = null;
        pixels = new int[size];
        this.fontColor = withAlpha(fontColorIn);
        this.borderColor = withAlpha(borderColorIn);
    }

    // mode 0: plain, 1: outlined, 2: palette colored per row, 3: filled background
    private void renderText(Canvas canvas, String text, int x, int y, int flags, int fillColor, int outlineColor, byte mode) {
        // An empty string draws nothing and leaves textWidth from the previous call.
        if ((textLength = text.length()) != 0) {
            short width = 0;
            // With glyphHeight 12, "Ab" plus one character at or above 127 measures 6 + 6 + 12 =
            // 24.
            for (int idx = text.length() - 1; idx >= 0; idx--) {
                if (text.charAt(idx) < '\u007f') {
                    width = (short) (width + (glyphHeight >> 1));
                } else {
                    width = (short) (width + glyphHeight);
                }
            }
            textWidth = width;
            int shiftX = textWidth;
            // Flag 1 centres the text on x and flag 8 ends it at x; otherwise x is the left edge.
            // With textWidth 24 and flag 1, x = 100 starts drawing at 88.
            if ((flags & 1) != 0) {
                shiftX >>= 1;
            } else if ((flags & 8) == 0) {
                shiftX = 0;
            }
            int startX = x - shiftX;
            // Flags 2 or 0x40 move the text up half a glyph and flag 32 moves it up a full glyph;
            // otherwise y is the top. Mode 1's two padding rows are not counted here.
            int shiftY = glyphHeight;
            if ((flags & 2) != 0) {
                shiftY >>= 1;
            } else if ((flags & 32) == 0) {
                if ((flags & 0x40) != 0) {
                    shiftY >>= 1;
                } else {
                    shiftY = 0;
                }
            }
            int startY = y - shiftY;
            int penX;
            int charIndex;
            char ch;
            int glyphIndex;
            int glyphWidth;
            int row;
            int col;
            int dataIndex;
            switch (mode) {
                case 0 /*0*/:
                    // Only set bits are written; every other cell keeps 0.
                    resetBuffer(textWidth * glyphHeight, fillColor, -1);
                    penX = 0;
                    for (charIndex = 0; charIndex < textLength; charIndex++) {
                        ch = text.charAt(charIndex);
                        glyphIndex = findIndex((short) ch);
                        if (ch < '\u007f') {
                            glyphWidth = glyphHeight >> 1;
                        } else {
                            glyphWidth = glyphHeight;
                        }
                        for (row = glyphHeight - 1; row >= 0; row--) {
                            for (col = glyphWidth - 1; col >= 0; col--) {
                                // Each glyph is taken as 2 * glyphHeight bytes and each row as
                                // bytesPerRow, which matches loadFont's layout when bytesPerRow is
                                // 2, that is, heights 9 to 16. With height 12, glyph 3, row 5 and
                                // column 9, this reads byte 72 + 10 + 1 = 83 and tests mask 128 >>
                                // 1.
                                dataIndex = ((glyphHeight << 1) * glyphIndex) + (bytesPerRow * row) + (col >> 3);
                                byte glyphBits = glyphData[dataIndex];
                                byte bitIndex = (byte) (col & 7);
                                byte bitMask = (byte) (128 >> bitIndex);
                                byte maskedBits = (byte) (glyphBits & bitMask);
                                byte noBits = (byte) 0;
                                if (maskedBits != noBits) {
                                    // The buffer is row-major with stride textWidth; penX shifts
                                    // each glyph right past the ones before it.
                                    pixels[(textWidth * row) + col + penX] = this.fontColor;
                                }
                            }
                        }
                        penX += glyphWidth;
                    }
                    drawPixels(canvas, pixels, textWidth, startX, startY, textWidth, glyphHeight);
                    return;
                case 1 /*1*/:
                    // Two extra rows leave room for the outline above the top row and below the
                    // bottom row; starting penX at textWidth moves every glyph down one row.
                    resetBuffer(textWidth * (glyphHeight + 2), fillColor, outlineColor);
                    penX = textWidth;
                    for (charIndex = 0; charIndex < textLength; charIndex++) {
                        ch = text.charAt(charIndex);
                        glyphIndex = findIndex((short) ch);
                        if (ch < '\u007f') {
                            glyphWidth = glyphHeight >> 1;
                        } else {
                            glyphWidth = glyphHeight;
                        }
                        for (row = glyphHeight - 1; row >= 0; row--) {
                            for (col = glyphWidth - 1; col >= 0; col--) {
                                dataIndex = ((glyphHeight << 1) * glyphIndex) + (bytesPerRow * row) + (col >> 3);
                                byte glyphBits = glyphData[dataIndex];
                                byte bitIndex = (byte) (col & 7);
                                byte bitMask = (byte) (128 >> bitIndex);
                                byte maskedBits = (byte) (glyphBits & bitMask);
                                byte noBits = (byte) 0;
                                if (maskedBits != noBits) {
                                    int pixelIndex = (textWidth * row) + col + penX;
                                    pixels[pixelIndex] = this.fontColor;
                                    // The left and right outline stops at the glyph's own cell
                                    // edges, while the padding rows keep the up and down
                                    // neighbours in range. Only cells still 0 take the outline
                                    // colour, so it never covers glyph pixels already drawn, and
                                    // later glyph pixels overwrite it.
                                    if (col > 0 && pixels[pixelIndex - 1] == 0) {
                                        pixels[pixelIndex - 1] = this.borderColor;
                                    }
                                    if (col < glyphWidth - 1 && pixels[pixelIndex + 1] == 0) {
                                        pixels[pixelIndex + 1] = this.borderColor;
                                    }
                                    if (pixels[pixelIndex - textWidth] == 0) {
                                        pixels[pixelIndex - textWidth] = this.borderColor;
                                    }
                                    if (pixels[pixelIndex + textWidth] == 0) {
                                        pixels[pixelIndex + textWidth] = this.borderColor;
                                    }
                                }
                            }
                        }
                        penX += glyphWidth;
                    }
                    drawPixels(canvas, pixels, textWidth, startX, startY, textWidth, glyphHeight + 2);
                    return;
                case 2 /*2*/:
                    // The palette supplies the colours, but resetBuffer still sets both instance
                    // colours to the alpha over 0xFFFFFF.
                    resetBuffer(textWidth * glyphHeight, -1, -1);
                    penX = 0;
                    for (charIndex = 0; charIndex < textLength; charIndex++) {
                        ch = text.charAt(charIndex);
                        glyphIndex = findIndex((short) ch);
                        if (ch < '\u007f') {
                            glyphWidth = glyphHeight >> 1;
                        } else {
                            glyphWidth = glyphHeight;
                        }
                        for (row = glyphHeight - 1; row >= 0; row--) {
                            for (col = glyphWidth - 1; col >= 0; col--) {
                                dataIndex = ((glyphHeight << 1) * glyphIndex) + (bytesPerRow * row) + (col >> 3);
                                byte glyphBits = glyphData[dataIndex];
                                byte bitIndex = (byte) (col & 7);
                                byte bitMask = (byte) (128 >> bitIndex);
                                byte maskedBits = (byte) (glyphBits & bitMask);
                                byte noBits = (byte) 0;
                                if (maskedBits != noBits) {
                                    pixels[(textWidth * row) + col + penX] = palette[row];
                                }
                            }
                        }
                        penX += glyphWidth;
                    }
                    drawPixels(canvas, pixels, textWidth, startX, startY, textWidth, glyphHeight);
                    return;
                case 3 /*3*/:
                    resetBuffer(textWidth * glyphHeight, fillColor, outlineColor);
                    penX = 0;
                    for (charIndex = 0; charIndex < textLength; charIndex++) {
                        ch = text.charAt(charIndex);
                        glyphIndex = findIndex((short) ch);
                        if (ch < '\u007f') {
                            glyphWidth = glyphHeight >> 1;
                        } else {
                            glyphWidth = glyphHeight;
                        }
                        for (row = glyphHeight - 1; row >= 0; row--) {
                            for (col = glyphWidth - 1; col >= 0; col--) {
                                dataIndex = ((glyphHeight << 1) * glyphIndex) + (bytesPerRow * row) + (col >> 3);
                                byte glyphBits = glyphData[dataIndex];
                                byte bitIndex = (byte) (col & 7);
                                byte bitMask = (byte) (128 >> bitIndex);
                                byte maskedBits = (byte) (glyphBits & bitMask);
                                byte noBits = (byte) 0;
                                if (maskedBits != noBits) {
                                    // Every cell of the glyph box is written, so the string
                                    // appears on a solid box in the outline colour.
                                    pixels[(textWidth * row) + col + penX] = this.fontColor;
                                } else {
                                    pixels[(textWidth * row) + col + penX] = this.borderColor;
                                }
                            }
                        }
                        penX += glyphWidth;
                    }
                    drawPixels(canvas, pixels, textWidth, startX, startY, textWidth, glyphHeight);
                    return;
                // Any other mode draws nothing, though the width and length above are already
                // updated.
                default:
                    return;
            }
        }
    }

    private static final void drawPixels(Canvas canvas, int[] pixels, int stride, int x, int y, int width, int height) {
        canvas.drawRgb(pixels, stride, x, y, width, height);
    }

    private final int withAlpha(int color) {
        int alpha = this.alpha;
        // Replaces the top byte with alpha: alpha 255 and 0x123456 give 0xFF123456.
        return (this.alpha << 24) | (0xffffff & color);
    }

    /**
     * Reads a height byte, a count short, that many code shorts, then that many bitmaps of
     * glyphHeight * bytesPerRow bytes each. A read failure is only printed, leaving any tables not
     * yet filled as they were.
     */
    private static void loadFont() {
        try {
            DataInputStream stream = Game.openStream("font.bin");
            bytesPerRow = (byte) (((glyphHeight = stream.readByte()) - 1 >> 3) + 1);
            short count = stream.readShort();
            glyphCodes = new short[count];
            for (int i = 0; i < count; i++) {
                glyphCodes[i] = stream.readShort();
            }
            glyphData = new byte[glyphHeight * bytesPerRow * count];
            for (int index = 0; index < count; index++) {
                byte[] data = glyphData;
                stream.readFully(data, index * glyphHeight * bytesPerRow, glyphHeight * bytesPerRow);
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("字库初始化失败！");
        }
    }

    @Override
    public final int getLineHeight() {
        // Mode 1 draws two rows more than this.
        return glyphHeight;
    }

    @Override
    public final void setColor(int color) {
        // Stored without alpha; drawString's call to resetBuffer adds it.
        this.fontColor = color;
    }

    @Override
    public final void drawString(Canvas canvas, String text, int x, int y, int flags) {
        renderText(canvas, text, x, y, flags, this.fontColor, this.borderColor, this.style);
    }

    @Override
    public final void drawTextScaled(Canvas canvas, String text, int x, int y, int fillColor, int outlineColor, int flags) {
        // Always uses mode 1 at normal size, drawing outlined text in the given colours; those
        // colours then stay as the instance colours.
        renderText(canvas, text, x, y, flags, fillColor, outlineColor, (byte) 1);
    }

    @Override
    public final int getTextWidth() {
        // Width of the last string measured by any instance, since textWidth is static.
        return textWidth;
    }
}
