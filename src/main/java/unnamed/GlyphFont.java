package unnamed;

import compat.lcdui.Canvas;
import compat.lcdui.Font;
import compat.lcdui.Image;

public final class GlyphFont
{
  private static String[] labels = new String[0];
  private static String[] texts = new String[0];
  private static final char[] accentChars = "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();
  private static int[] stateStack = new int[40];
  private static int stackDepth = 0;
  public int spacing;
  private Font sheet;
  private int color;
  private boolean shadow;
  private int baseline;
  private int lineHeight;
  private int advance;
  private Image sheetTexture;
  private int glyphCount;
  private int[] codePoints;
  private int[] glyphIndices;
  private short[] offsetX;
  private short[] offsetY;
  private byte[] glyphWidths;
  private byte[] glyphHeights;
  private byte[] bearingX;
  private byte[] bearingY;
  private byte[] advanceWidths;
  private byte[] specialAdvances;
  
  // draws with a system font instead of a glyph sheet; BASELINE anchors lift y by the baseline
  public GlyphFont(Font font, int color, boolean shadow)
  {
    this.sheet = font;
    this.color = color;
    this.shadow = shadow;
    this.baseline = font.getBaselinePosition();
    this.lineHeight = font.getHeight();
    this.spacing = this.baseline;
  }
  
  private int measure(char[] chars, int length)
  {
    int i = 0;
    int width = 0;
    for (;;)
    {
      if (i < length)
      {
        width += getCharWidth(chars[i]);
      }
      else
      {
        return width;
      }
      i += 1;
    }
  }
  
  private void drawChars(Canvas canvas, char[] chars, int length, int x, int anchorY, int areaX, int areaY, int areaWidth, int areaHeight, int anchor)
  {
    // remember the caller's clip so it can be restored afterwards
    stateStack[stackDepth] = canvas.getClipX();
    stateStack[stackDepth + 1] = canvas.getClipY();
    stateStack[stackDepth + 2] = canvas.getClipWidth();
    stateStack[stackDepth + 3] = canvas.getClipHeight();
    stackDepth += 4;
    try
    {
      int y = this.baseline + anchorY;
      if (this.sheet != null)
      {
        int width = measure(chars, length);
        if ((anchor & 1) > 0) {
          x -= width >> 1;
        } else if ((anchor & 8) > 0) {
          x -= width;
        }
        if ((anchor & 0x20) > 0) {
          y -= this.lineHeight;
        }
        if ((anchor & 0x40) > 0) {
          y -= this.spacing;
        } else if ((anchor & 2) > 0) {
          y -= this.lineHeight >> 1;
        }
        canvas.setFont(this.sheet);
        if (this.shadow)
        {
          int oldColor = canvas.getColor();
          canvas.setColor(0);
          canvas.drawChars(chars, length, x + 1, y + 1);
          canvas.setColor(oldColor);
        }
        if (this.color != 16777214)
        {
          canvas.setColor(this.color);
        }
        canvas.drawChars(chars, length, x, y);
      }
      else
      {
        int width = measure(chars, length);
        if ((anchor & 1) != 0) {
          x -= width >> 1;
        } else if ((anchor & 8) != 0) {
          x -= width;
        }
        if ((anchor & 0x20) != 0) {
          y -= this.lineHeight;
        } else if ((anchor & 0x40) != 0) {
          y -= this.spacing;
        } else if ((anchor & 2) > 0) {
          y -= this.lineHeight >> 1;
        }
        for (int i = 0; i < length; i++)
        {
          if (chars[i] != '\u0001')
          {
            if (chars[i] == '\u0002')
            {
              x++;
            }
            else if (chars[i] == ' ')
            {
              x += 3;
            }
            else
            {
              int glyph = findGlyphIndex(chars[i]);
              if (glyph > 0)
              {
                int index = glyph - 1;
                byte glyphWidth = glyphWidths[index];
                byte glyphHeight = glyphHeights[index];
                byte offsetLeft = bearingX[index];
                byte offsetTop = bearingY[index];
                byte glyphAdvance = advanceWidths[index];
                int left = x + offsetLeft;
                int top = y + offsetTop;
                int clipLeft = Math.max(left, areaX);
                int clipTop = Math.max(top, areaY);
                int clipWidth = (areaWidth < 0 ? glyphWidth + left : Math.min(glyphWidth + left, areaX + areaWidth)) - clipLeft;
                int clipHeight = (areaHeight < 0 ? top + glyphHeight : Math.min(top + glyphHeight, areaY + areaHeight)) - clipTop;
                // draw only the glyph's cell of the sheet, limited to the original clip
                if (clipWidth > 0 && clipHeight > 0)
                {
                  canvas.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                  canvas.drawImage(this.sheetTexture, x + offsetLeft - offsetX[index], y + offsetTop - offsetY[index], 20);
                }
                x += this.advance + glyphAdvance;
              }
              else if (glyph < 0)
              {
                x += specialAdvances[-1 - glyph];
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException("GluFont.draw(): " + e.toString());
    }
    stackDepth -= 4;
    canvas.setClip(stateStack[stackDepth], stateStack[stackDepth + 1], stateStack[stackDepth + 2], stateStack[stackDepth + 3]);
  }
  
  // binary search of the sorted code points; 0 when the character has no glyph
  private int findGlyphIndex(char c)
  {
    int[] cps = codePoints;
    int last = glyphCount - 1;
    int high = last < 0 ? cps.length - 1 : last;
    int key = c;
    int low = 0;
    while (true)
    {
      int mid;
      if (low > high)
      {
        mid = -1;
      }
      else
      {
        mid = low + high >> 1;
        int value = cps[mid];
        if (key < value)
        {
          mid--;
          high = mid;
          continue;
        }
        if (key > value)
        {
          mid++;
          low = mid;
          continue;
        }
      }
      return mid >= 0 ? glyphIndices[mid] : 0;
    }
  }
  
  public final int getLineHeight()
  {
    return this.lineHeight;
  }
  
  public final int getCharWidth(char c)
  {
    int width = 0;
    if (this.sheet != null) {
      width = this.sheet.charWidth(c);
    } else if (c != '\u0001') {
      if (c == '\u0002') {
        width = 1;
      } else if (c == ' ') {
        width = 3;
      } else {
        int glyph = findGlyphIndex(c);
        if (glyph > 0) {
          width = this.advanceWidths[glyph - 1] + this.advance;
        } else if (glyph < 0) {
          width = this.specialAdvances[-1 - glyph];
        }
      }
    }
    return width;
  }
  
  public final void drawString(Canvas canvas, String s, int x, int y, int anchor)
  {
    drawChars(canvas, s.toCharArray(), s.length(), x, y, canvas.getClipX(), canvas.getClipY(), canvas.getClipWidth(), canvas.getClipHeight(), anchor);
  }
  
  public final void drawCharsAt(Canvas canvas, char[] chars, int x, int y)
  {
    drawChars(canvas, chars, chars.length, x, y, canvas.getClipX(), canvas.getClipY(), canvas.getClipWidth(), canvas.getClipHeight(), 20);
  }
}
