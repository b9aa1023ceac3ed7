/*
 * Holds a layered animation sheet read from a binary stream and draws its frames through a static
 * table of SavedState sprites shared by all sheets. Each cell owns a run of two-short frame
 * records in cellData, starting at cellOffsets: the first short packs a step index and a duration,
 * and the second holds four flag nibbles. Callers keep playback in a two-short state array holding
 * the frame index and the tick within that frame. To draw, each layer is first mapped to its base
 * or a variant sprite id from a per-layer state word; drawCommands then walks the step's packed
 * commands and draws each sprite piece at an offset from the cell origin.
 */
package unnamed;

import compat.lcdui.Canvas;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteSheet {
  public short      layerCount;
  /**
   * The sprite id chosen per layer for the current draw. drawCellWithState writes it and
   * drawCommands reads it, so the two must run in that order.
   */
  private short[]   currentIds;
  private short[]   layerState;
  private short[]   layerBaseIds;
  private short[][] layerGroups;
  private short[][] layerVariantIds;

  private short     entryCount;
  /**
   * Each int packs a layer base id in the high 16 bits and a sprite frame in the low 16 bits.
   */
  private int[]     entries;

  private short     stepCount;
  /**
   * Two bytes per step: the index of a region in regionsA, then the index of one in regionsB.
   */
  private byte[]    stepRegionIndex;
  private byte[]    stepEntryCounts;
  /**
   * Start of each step's run in commandData; the table holds stepCount + 1 entries.
   */
  private short[]   stepEntryStarts;

  private short     commandCount;
  /**
   * Each int packs a transform in bits 28 to 30, an entry index in bits 18 to 27, and signed 9-bit
   * x and y offsets in bits 9 to 17 and 0 to 8.
   */
  private int[]     commandData;

  public short      cellCount;
  public byte[]     cellFrameCounts;
  public short[]    cellOffsets;
  /**
   * Two shorts per frame: a step index in bits 0 to 9 with a duration in bits 10 to 14, followed
   * by a flag short split into four nibbles.
   */
  public short[]    cellData;

  private byte[]    cellRegionIds;

  private short     cellDataCount;
  private short     regionCountA;
  private short     regionCountB;
  private short[]   regionsA;
  private short[]   regionsB;

  private short     tileCount;
  /**
   * Five bytes per tile; only the first byte is read, by getTileType.
   */
  private byte[]    tileInfo;

  /**
   * Scratch buffers returned by getRegion. Every call on any sheet overwrites them, so callers
   * must copy a result before the next call.
   */
  private static short[]       bufferB = new short[4];
  private static short[]       bufferA = new short[4];
  private static SavedState[] spriteTable;

  /**
   * The stream carries no tags, so the fields must be read in exactly this order; a negative count
   * read from it makes the array allocation throw.
   */
  public static SpriteSheet read(final DataInputStream dataInputStream) throws IOException {
      SpriteSheet spriteSheet = new SpriteSheet();
      spriteSheet.layerCount = dataInputStream.readShort();

      spriteSheet.layerBaseIds = new short[spriteSheet.layerCount];
      spriteSheet.currentIds = new short[spriteSheet.layerCount];
      spriteSheet.layerGroups = new short[spriteSheet.layerCount][];
      spriteSheet.layerVariantIds = new short[spriteSheet.layerCount][];

      for (int i = 0; i < spriteSheet.layerCount; i++) {
          spriteSheet.layerBaseIds[i] = dataInputStream.readShort();
          spriteSheet.currentIds[i] = spriteSheet.layerBaseIds[i];
      }
      for (int i = 0; i < spriteSheet.layerCount; i++) {
          short count = dataInputStream.readShort();
          spriteSheet.layerGroups[i] = new short[count];
          for (int j = 0; j < count; j++) {
              spriteSheet.layerGroups[i][j] = dataInputStream.readShort();
          }
      }
      for (int i = 0; i < spriteSheet.layerCount; i++) {
          // Variant counts are single signed bytes, unlike the short group counts above.
          int count = dataInputStream.readByte();
          spriteSheet.layerVariantIds[i] = new short[count];
          for (int j = 0; j < count; j++) {
              spriteSheet.layerVariantIds[i][j] = dataInputStream.readShort();
          }
      }
      spriteSheet.entryCount = dataInputStream.readShort();
      spriteSheet.entries = new int[spriteSheet.entryCount];
      for (int i = 0; i < spriteSheet.entryCount; i++) {
          spriteSheet.entries[i] = dataInputStream.readInt();
      }
      spriteSheet.stepCount = dataInputStream.readShort();
      // Two region indices per step, hence stepCount << 1 bytes.
      spriteSheet.stepRegionIndex = new byte[spriteSheet.stepCount << 1];
      dataInputStream.readFully(spriteSheet.stepRegionIndex);
      spriteSheet.stepEntryCounts = new byte[spriteSheet.stepCount];
      dataInputStream.readFully(spriteSheet.stepEntryCounts);
      spriteSheet.stepEntryStarts = new short[spriteSheet.stepCount + 1];
      for (int i = 0; i < spriteSheet.stepEntryStarts.length; i++) {
          spriteSheet.stepEntryStarts[i] = dataInputStream.readShort();
      }
      spriteSheet.commandCount = dataInputStream.readShort();
      spriteSheet.commandData = new int[spriteSheet.commandCount];
      for (int i = 0; i < spriteSheet.commandCount; i++) {
          spriteSheet.commandData[i] = dataInputStream.readInt();
      }
      spriteSheet.cellCount = dataInputStream.readShort();
      spriteSheet.cellRegionIds = new byte[spriteSheet.cellCount];
      dataInputStream.readFully(spriteSheet.cellRegionIds);
      spriteSheet.cellFrameCounts = new byte[spriteSheet.cellCount];
      dataInputStream.readFully(spriteSheet.cellFrameCounts);
      spriteSheet.cellOffsets = new short[spriteSheet.cellCount + 1];
      for (int i = 0; i < spriteSheet.cellOffsets.length; i++) {
          spriteSheet.cellOffsets[i] = dataInputStream.readShort();
      }
      spriteSheet.cellDataCount = dataInputStream.readShort();
      // cellDataCount counts frames, so the array holds two shorts per frame.
      spriteSheet.cellData = new short[spriteSheet.cellDataCount << 1];
      for (int i = 0; i < spriteSheet.cellData.length; i++) {
          spriteSheet.cellData[i] = dataInputStream.readShort();
      }
      spriteSheet.regionCountA = dataInputStream.readShort();
      spriteSheet.regionCountB = dataInputStream.readShort();
      // Four shorts per region.
      spriteSheet.regionsA = new short[spriteSheet.regionCountA << 2];
      spriteSheet.regionsB = new short[spriteSheet.regionCountB << 2];
      for (int i = 0; i < spriteSheet.regionsA.length; i++) {
          spriteSheet.regionsA[i] = dataInputStream.readShort();
      }
      for (int i = 0; i < spriteSheet.regionsB.length; i++) {
          spriteSheet.regionsB[i] = dataInputStream.readShort();
      }
      spriteSheet.tileCount = dataInputStream.readShort();
      spriteSheet.tileInfo = new byte[spriteSheet.tileCount * 5];
      dataInputStream.readFully(spriteSheet.tileInfo);
      // A new layerState is all zero, meaning every layer uses its base id with low byte 0.
      if (spriteSheet.layerState == null) {
          spriteSheet.layerState = new short[spriteSheet.layerCount];
      }
      short[] copy = new short[spriteSheet.layerCount];
      System.arraycopy(spriteSheet.layerState, 0, copy, 0, spriteSheet.layerCount);
      return spriteSheet;
  }

  public final int getCellFrameCount(int cellIndex) {
      return cellFrameCounts[cellIndex];
  }

  /**
   * Sums the durations of the frames before stateArray[0] and adds the ticks already spent in the
   * current frame. For example, durations 3 and 4 with state {2, 1} give 7 + 1 = 8.
   */
  public final int getFrameTimeOffset(int cellIndex, short[] stateArray) {
      int sum = 0;
      for (int i = 0; i < stateArray[0]; i++) {
          sum += (cellData[cellOffsets[cellIndex] + (i << 1)] >> 10) & 31;
      }
      return stateArray[1] + sum;
  }

  public final void drawCell(Canvas image, int cellIndex, int frameIndex, int x, int y, boolean isFlipMode) {
      drawCellWithState(image, cellIndex, frameIndex, x, y, isFlipMode, layerState);
  }

  /**
   * A null stateArray falls back to the sheet's own layerState; either way it needs one short per
   * layer.
   */
  public final void drawCellWithState(Canvas image, int cellIndex, int frameIndex, int x, int y, boolean isFlipMode, short[] stateArray) {
      if (stateArray == null) {
          stateArray = layerState;
      }
      for (int i = 0; i < layerCount; i++) {
          // High byte selects the variant (0 = base), low byte is passed on to the sprite
          int layerFrame = (stateArray[i] >> 8) & 255;
          int drawIdx = stateArray[i] & 255;
          short[] ids = currentIds;
          // Variant numbers start at 1. State 0x0203 picks layerVariantIds[i][1] and passes 3 on.
          short id = layerFrame == 0 ? layerBaseIds[i] : layerVariantIds[i][layerFrame - 1];
          ids[i] = id;
          // The chosen sprite is derived from the layer's base sprite, so both entries must be
          // present in spriteTable.
          spriteTable[currentIds[i]].deriveFrom(spriteTable[layerBaseIds[i]], drawIdx);
      }
      drawCommands(image, cellIndex, frameIndex, x, y, isFlipMode);
  }

  public final void drawAndAdvance(Canvas image, int cellIndex, short[] stateArray) {
      // Draws at the fixed point 240, 160, unflipped and with the sheet's layerState. stateArray
      // only supplies the frame here and is advanced afterwards.
      drawCellWithState(image, cellIndex, stateArray[0], 240, 160, false, layerState);
      advanceFrame((short) cellIndex, stateArray);
  }

  public final void advanceFrame(short cellIndex, short[] stateArray) {
      stateArray[1] = (short) (stateArray[1] + 1);
      // Moves to the next frame once the tick reaches that frame's duration and wraps to frame 0
      // after the last frame. A duration of 2 shows ticks 0 and 1 before moving on.
      if (stateArray[1] >= ((cellData[cellOffsets[cellIndex] + (stateArray[0] << 1)] >> 10) & 31)) {
          stateArray[1] = 0;
          stateArray[0] = (short) (stateArray[0] + 1);
          if (stateArray[0] >= cellFrameCounts[cellIndex]) {
              stateArray[0] = 0;
          }
      }
  }

  public final void markIdsInBitset(long[] bitset) {
      for (int i = 0; i < layerBaseIds.length; i++) {
          // Sets bit id % 64 of word id / 64; id 70 sets bit 6 of word 1, so the bitset needs
          // largestId / 64 + 1 words.
          bitset[layerBaseIds[i] / 64] = bitset[layerBaseIds[i] / 64] | (1L << (layerBaseIds[i] % 64));
          for (int i2 = 0; i2 < layerVariantIds[i].length; i2++) {
              bitset[layerVariantIds[i][i2] / 64] = bitset[layerVariantIds[i][i2] / 64] | (1L << (layerVariantIds[i][i2] % 64));
          }
      }
      return;
  }

  public final boolean hasFlagBit(int cellIndex, int frameIndex) {
      // True when any of the frame's four flag nibbles is nonzero.
      return cellData[cellOffsets[cellIndex] + ((frameIndex << 1) + 1)] != 0;
  }

  /**
   * regionTable 1 reads from regionsA and 2 from regionsB; any other value returns null.
   */
  public final short[] getRegion(byte regionTable, int cellIndex, int frameIndex) {
      int stepIndex = (cellData[cellOffsets[cellIndex] + (frameIndex << 1)] >> 0) & 1023;
      short[] result;
      switch (regionTable) {
      case 1:
          // The & 255 reads the byte as unsigned, and << 2 gives the start of the four-short
          // region; index 3 starts at 12.
          int offsetA = (stepRegionIndex[stepIndex << 1] & 255) << 2;
          System.arraycopy(regionsA, offsetA, bufferA, 0, 4);
          result = bufferA;
          break;
      case 2:
          int offsetB = (stepRegionIndex[(stepIndex << 1) + 1] & 255) << 2;
          System.arraycopy(regionsB, offsetB, bufferB, 0, 4);
          result = bufferB;
          break;
      default:
          result = null;
      }
      return result;
  }

  public final int getTileType(int regionIndex) {
      // The unsigned byte in cellRegionIds selects a five-byte record in tileInfo.
      return tileInfo[(cellRegionIds[regionIndex] & 0xff) * 5 + 0];
  }

  public final int getFlagNibble0(int cellIndex, int frameIndex) {
      return cellData[cellOffsets[cellIndex] + ((frameIndex << 1) + 1)] & 15;
  }

  /**
   * After release the sheet can no longer draw or answer frame queries. The layer id arrays,
   * cellOffsets and stepEntryStarts are kept, so markIdsInBitset still works.
   */
  public final void release() {
      entries = null;
      stepRegionIndex = null;
      stepEntryCounts = null;
      commandData = null;
      cellRegionIds = null;
      cellFrameCounts = null;
      cellData = null;
      regionsA = null;
      regionsB = null;
      tileInfo = null;
      return;
  }

  public final void drawCommands(Canvas image, int cellIndex, int frameIndex, int x, int y, boolean isFlipMode) {
      // The step index selects stepEntryCounts[step] consecutive commands, starting at
      // stepEntryStarts[step].
      int commandIndex = (cellData[cellOffsets[cellIndex] + (frameIndex << 1)] >> 0) & 1023;
      for (int cmdIdx = 0; cmdIdx < stepEntryCounts[commandIndex]; cmdIdx++) {
          int offset = stepEntryStarts[commandIndex] + cmdIdx;
          int entryIndex = (commandData[offset] >> 18) & 1023;
          int offsetX = (commandData[offset] >> 9) & 511;
          int offsetY = commandData[offset] & 511;
          int flipFlag = (commandData[offset] >> 28) & 7;
          // Sign-extend the 9-bit offsets
          if ((offsetX & 256) != 0) {
              // For example, 0x1F0 (496) becomes -16.
              offsetX |= 0xfffffe00;
          }
          if ((offsetY & 256) != 0) {
              offsetY |= 0xfffffe00;
          }
          int unitType = (entries[entryIndex] >> 16) & 65535;
          int unitFrame = entries[entryIndex] & 65535;
          int unitIdx = 0;
          // Finds the layer whose base id matches the entry. If no layer matches, unitIdx ends at
          // layerCount and the currentIds lookup below throws.
          while (unitIdx < layerCount && layerBaseIds[unitIdx] != unitType) {
              unitIdx++;
          }
          SavedState unitState = spriteTable[currentIds[unitIdx]];
          if (isFlipMode) {
              // Map each transform to its horizontally mirrored one
              if (flipFlag == 0) {
                  flipFlag = 4;
              } else if (flipFlag == 4) {
                  flipFlag = 0;
              } else if (flipFlag == 2) {
                  flipFlag = 5;
              } else if (flipFlag == 5) {
                  flipFlag = 2;
              } else if (flipFlag == 1) {
                  flipFlag = 6;
              } else if (flipFlag == 3) {
                  flipFlag = 7;
              } else if (flipFlag == 6) {
                  flipFlag = 1;
              } else if (flipFlag == 7) {
                  flipFlag = 3;
              }
              // The mirrored offset is the negated offset minus the sprite's extent: height for
              // the quarter turns 1, 3, 6 and 7, width otherwise. For example, offset 10 with
              // width 16 gives -26.
              if (flipFlag == 1 || flipFlag == 3 || flipFlag == 6 || flipFlag == 7) {
                  offsetX = -offsetX - unitState.getHeight(unitFrame);
              } else {
                  offsetX = -offsetX - unitState.getWidth(unitFrame);
              }
          }
          // Flipping changes only the transform and the x offset; y is always used as stored.
          unitState.drawFrame(image, unitFrame, x + offsetX, y + offsetY, flipFlag);
      }
      return;
  }

  /**
   * The length of one full cycle of advanceFrame in ticks; durations 3, 4 and 2 give 9.
   */
  public final int getTotalDuration(int cellIndex) {
      int total = 0;
      for (int i = 0; i < cellFrameCounts[cellIndex]; i++) {
          total += (cellData[cellOffsets[cellIndex] + (i << 1)] >> 10) & 31;
      }
      return total;
  }

  public final int getFlagNibble1(int cellIndex, int frameIndex) {
      // Bits 4 to 7 of the frame's flag short. Nibbles 2 and 3 below take bits 8 to 11 and 12 to
      // 15.
      return (cellData[cellOffsets[cellIndex] + ((frameIndex << 1) + 1)] & 240) >> 4;
  }

  public final int getFlagNibble2(int cellIndex, int frameIndex) {
      return (cellData[cellOffsets[cellIndex] + ((frameIndex << 1) + 1)] & 3840) >> 8;
  }

  public final int getFlagNibble3(int cellIndex, int frameIndex) {
      return (cellData[cellOffsets[cellIndex] + ((frameIndex << 1) + 1)] & 61440) >> 12;
  }

  public final int getFrameDuration(int cellIndex, int frameIndex) {
      return (cellData[cellOffsets[cellIndex] + (frameIndex << 1)] >> 10) & 31;
  }

  /**
   * Must be set before any drawing, since every sheet indexes this shared table with its layer
   * ids.
   */
  public static void setSpriteTable(SavedState[] spriteTableArray) {
      spriteTable = spriteTableArray;
  }

  public static SavedState[] getSpriteTable() {
      return spriteTable;
  }
}
