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
  
  private int measure(char[] paramArrayOfChar, int paramInt)
  {
    int k = 0 + paramInt;
    int i = 0;
    int j = i;
    for (;;)
    {
      if (i < k)
      {
        int m = getCharWidth(paramArrayOfChar[i]);
        j += m;
      }
      else
      {
        return j;
      }
      i += 1;
    }
  }
  
  private void drawChars(Canvas paramCanvas, char[] paramArrayOfChar, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    // remember the caller's clip so it can be restored afterwards
    stateStack[stackDepth + 0] = paramCanvas.getClipX();
    stateStack[stackDepth + 1] = paramCanvas.getClipY();
    stateStack[stackDepth + 2] = paramCanvas.getClipWidth();
    stateStack[stackDepth + 3] = paramCanvas.getClipHeight();
    stackDepth += 4;
    try
    {
      int y = this.baseline + 0 + paramInt3;
      if (this.sheet != null)
      {
        int width = measure(paramArrayOfChar, paramInt1);
        if ((paramInt8 & 1) > 0) {
          paramInt2 -= width >> 1;
        } else if ((paramInt8 & 8) > 0) {
          paramInt2 -= width;
        }
        if ((paramInt8 & 0x20) > 0) {
          y -= this.lineHeight;
        }
        if ((paramInt8 & 0x40) > 0) {
          y -= this.spacing;
        } else if ((paramInt8 & 2) > 0) {
          y -= this.lineHeight >> 1;
        }
        paramCanvas.setFont(this.sheet);
        if (this.shadow)
        {
          int oldColor = paramCanvas.getColor();
          paramCanvas.setColor(0);
          paramCanvas.drawChars(paramArrayOfChar, paramInt1, paramInt2 + 1, y + 1);
          paramCanvas.setColor(oldColor);
        }
        if (this.color != 16777214)
        {
          paramCanvas.setColor(this.color);
        }
        paramCanvas.drawChars(paramArrayOfChar, paramInt1, paramInt2, y);
      }
      else
      {
        int width = measure(paramArrayOfChar, paramInt1);
        if ((paramInt8 & 1) != 0) {
          paramInt2 -= width >> 1;
        } else if ((paramInt8 & 8) != 0) {
          paramInt2 -= width;
        }
        if ((paramInt8 & 0x20) != 0) {
          y -= this.lineHeight;
        } else if ((paramInt8 & 0x40) != 0) {
          y -= this.spacing;
        } else if ((paramInt8 & 2) > 0) {
          y -= this.lineHeight >> 1;
        }
        int count = paramInt1 + 0;
        for (int i = 0; i < count; i++)
        {
          if (paramArrayOfChar[i] != '\u0001')
          {
            if (paramArrayOfChar[i] == '\u0002')
            {
              paramInt2++;
            }
            else if (paramArrayOfChar[i] == ' ')
            {
              paramInt2 += 3;
            }
            else
            {
              int glyph = findGlyphIndex(paramArrayOfChar[i]);
              if (glyph > 0)
              {
                int index = glyph - 1;
                byte glyphWidth = glyphWidths[index];
                byte glyphHeight = glyphHeights[index];
                byte offsetLeft = bearingX[index];
                byte offsetTop = bearingY[index];
                byte glyphAdvance = advanceWidths[index];
                int left = paramInt2 + offsetLeft;
                int top = y + offsetTop;
                int clipLeft = Math.max(left, paramInt4);
                int clipTop = Math.max(top, paramInt5);
                int clipWidth = (paramInt6 < 0 ? glyphWidth + left : Math.min(glyphWidth + left, paramInt4 + paramInt6)) - clipLeft;
                int clipHeight = (paramInt7 < 0 ? top + glyphHeight : Math.min(top + glyphHeight, paramInt5 + paramInt7)) - clipTop;
                // draw only the glyph's cell of the sheet, limited to the original clip
                if (clipWidth > 0 && clipHeight > 0)
                {
                  paramCanvas.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                  paramCanvas.drawImage(this.sheetTexture, paramInt2 + offsetLeft - offsetX[index], y + offsetTop - offsetY[index], 20);
                }
                paramInt2 += this.advance + glyphAdvance;
              }
              else if (glyph < 0)
              {
                paramInt2 += specialAdvances[-1 - glyph];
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
    paramCanvas.setClip(stateStack[stackDepth + 0], stateStack[stackDepth + 1], stateStack[stackDepth + 2], stateStack[stackDepth + 3]);
  }
  
  // binary search of the sorted code points; 0 when the character has no glyph
  private int findGlyphIndex(char paramChar)
  {
    int[] cps = codePoints;
    int i2 = glyphCount - 1;
    int high = i2 < 0 ? cps.length - 1 : i2;
    int key = paramChar;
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
    return 0 + this.lineHeight;
  }
  
  public final int getCharWidth(char paramChar)
  {
    int i = 0;
    if (this.sheet != null) {
      i = this.sheet.charWidth(paramChar);
    } else if (paramChar != '\u0001') {
      if (paramChar == '\u0002') {
        i = 1;
      } else if (paramChar == ' ') {
        i = 3;
      } else {
        int glyph = findGlyphIndex(paramChar);
        if (glyph > 0) {
          i = this.advanceWidths[glyph - 1] + this.advance;
        } else if (glyph < 0) {
          i = this.specialAdvances[-1 - glyph];
        }
      }
    }
    return i;
  }
  
  public final void drawString(Canvas paramCanvas, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    drawChars(paramCanvas, paramString.toCharArray(), paramString.length(), paramInt1, paramInt2, paramCanvas.getClipX(), paramCanvas.getClipY(), paramCanvas.getClipWidth(), paramCanvas.getClipHeight(), paramInt3);
  }
  
  public final void drawCharsAt(Canvas paramCanvas, char[] paramArrayOfChar, int paramInt1, int paramInt2)
  {
    drawChars(paramCanvas, paramArrayOfChar, paramArrayOfChar.length, paramInt1, paramInt2, paramCanvas.getClipX(), paramCanvas.getClipY(), paramCanvas.getClipWidth(), paramCanvas.getClipHeight(), 20);
  }
}
