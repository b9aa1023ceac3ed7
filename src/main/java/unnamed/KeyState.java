/*
 * Tracks the keypad as bitmasks once per frame. update takes the next sample from the six-slot
 * ring keyBuffer, or rawKeys when no sample waits. It compares that sample with the previous one
 * to get held, newly pressed and released keys, plus a one-frame double-tap mask. keyToMask turns
 * key codes into the bits these masks use.
 */
package unnamed;

public final class KeyState
{
  public static int rawKeys = 0;
  private static int heldKeys = 0;
  private static int pressedKeys = 0;
  private static int releasedKeys = 0;
  private static int tapKeys = 0;
  private static int lastPressed = 0;
  private static int holdFrames = 0;
  private static int sampleCount = 0;
  private static int readIndex = 0;
  private static int[] keyBuffer = new int[6];
  
  public static void reset()
  {
    heldKeys = 0;
    pressedKeys = 0;
    releasedKeys = 0;
    tapKeys = 0;
    lastPressed = 0;
    holdFrames = 0;
    rawKeys = 0;
    int i = 0;
    while (i < 6)
    {
      keyBuffer[i] = 0;
      i += 1;
    }
    readIndex = 0;
    sampleCount = 0;
  }
  
  public static boolean isMaskSet(int mask)
  {
    return (heldKeys & mask) != 0;
  }
  
  public static void update()
  {
    int keys;
    // use the next buffered sample if there is one, else the live keys
    if (sampleCount == readIndex)
    {
      keys = rawKeys;
    }
    else
    {
      keys = keyBuffer[readIndex];
      readIndex = (readIndex + 1) % 6;
    }
    int previous = heldKeys;
    // With previous 0101 and keys 0110, pressed is 0010 and released is 0001.
    pressedKeys = (~previous & keys);
    releasedKeys = (previous & ~keys);
    heldKeys = keys;
    holdFrames += 1;
    if (pressedKeys != 0)
    {
      // the same keys pressed again within four frames count as a double tap
      if ((lastPressed != 0) && (holdFrames < 4) && (lastPressed == pressedKeys))
      {
        tapKeys = pressedKeys;
        lastPressed = 0;
      }
      else
      {
        // A new press restarts the frame count and becomes the candidate for a double tap.
        holdFrames = 0;
        tapKeys = 0;
        lastPressed = pressedKeys;
      }
    }
    else if (tapKeys != 0)
    {
      // tapKeys stays set for one update only.
      tapKeys = 0;
    }
  }
  
  public static boolean isPressed(int mask)
  {
    // A zero mask asks whether nothing was newly pressed.
    if (((mask == 0) && (pressedKeys == 0)) || ((pressedKeys & mask) != 0)) {
      return true;
    }
    return false;
  }
  
  public static int keyToMask(int paramInt)
  {
    // Codes 1 to 5 share masks with the characters '2', '8', '4', '6' and '5'; other digits, '*'
    // and '#' have their own bits, and unknown codes give 0.
    switch (paramInt)
    {
    case -1: 
      paramInt = 524288;
      break;
    case 1: 
    case 50: 
      paramInt = 1;
      break;
    case 2: 
    case 56: 
      paramInt = 2;
      break;
    case 3: 
    case 52: 
      paramInt = 4;
      break;
    case 4: 
    case 54: 
      paramInt = 8;
      break;
    case 5: 
    case 53: 
      paramInt = 262144;
      break;
    case 6: 
      paramInt = 65536;
      break;
    case 7: 
      paramInt = 131072;
      break;
    case 35: 
      paramInt = 32768;
      break;
    case 42: 
      paramInt = 16384;
      break;
    case 48: 
      paramInt = 16;
      break;
    case 49: 
      paramInt = 32;
      break;
    case 51: 
      paramInt = 128;
      break;
    case 55: 
      paramInt = 2048;
      break;
    case 57: 
      paramInt = 8192;
      break;
    default: 
      paramInt = 0;
      break;
    }
    return paramInt;
  }
}
