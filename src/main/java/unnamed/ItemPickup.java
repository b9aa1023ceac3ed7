/*
 * Makes a map item that a battle unit can pick up, configured from attrs values that initialize
 * copies into stats. When a unit touches it, applyEffect either uses it at once, changing the
 * unit's stats or experience, or attaches it to the unit through the two-way link
 * target/unit.owner. A carried item spends uses in fire until it is thrown or dropped, and
 * releaseTarget breaks the link. updateState runs a lifetime countdown and moves between the state
 * numbers 0 to 3, and paint and refreshState branch on attrs[3] with cases that match those
 * numbers.
 */
package unnamed;

import compat.lcdui.Canvas;

public final class ItemPickup
  extends SceneActor
{
  /**
   * Indexed by stats[11]: -1 does nothing, 100 grants experience, 19, 4 and 6 have their own
   * cases, and any other code adds stats[12] to unit.stats at that index, so index 1 adds
   * stats[12] to unit.stats[20].
   */
  public static final byte[] actionCodes = { -1, 20, 4, 5, 100, 19, 6 };
  /**
   * Carrying unit; while set, target.owner is this item, and releaseTarget clears both sides.
   */
  BattleUnit target;
  
  public static int getKind()
  {
    return 4;
  }
  
  /**
   * Does nothing to the link when target is already null, but always sets flag 16 and returns to
   * state 1.
   */
  void releaseTarget()
  {
    if (target != null)
    {
      target.owner = null;
      target = null;
    }
    setFlags(16);
    super.setState((short)1);
  }
  
  public final void applyEffect(BattleUnit unit)
  {
    // Touch limit in stats[2]: -1 never runs out, a positive value drops by one per touch, and 0
    // or any other negative makes the call do nothing.
    if ((stats[2] == -1) || (stats[2] > 0))
    {
      if (stats[2] > 0) {
        stats[2]--;
      }
      // stats[0] == 0 uses the item on touch; any other value makes the unit carry it.
      if (stats[0] == 0)
      {
        byte b = actionCodes[stats[11]];
        switch (b)
        {
        case -1: 
          break;
        case 19: 
          // If the unit carries an item whose stats[8] is 1, clear unit.stats[19] and refill that
          // item's remaining uses from its starting count; otherwise set unit.stats[19] to 1.
          if ((unit.owner != null) && (unit.owner.stats[8] == 1))
          {
            unit.stats[19] = 0;
            unit.owner.stats[15] = unit.owner.stats[3];
            break;
          }
          unit.stats[19] = 1;
          break;
        case 100: 
          BattleUnit.experience += stats[12];
          Game.showMessage(0, ":" + stats[12]);
          break;
        default: 
          if (b == 4)
          {
            // At full health the heal turns into ten times as much experience, so amount 5 gives
            // 50.
            if (unit.stats[4] >= unit.stats[5])
            {
              BattleUnit.experience += stats[12] * 10;
              Game.showMessage(0, ":" + stats[12] * 10);
              break;
            }
            unit.addHealth(stats[12]);
            Game.showMessage(3, ":" + stats[12]);
            break;
          }
          if (b == 6)
          {
            // At full energy nothing is added, but the item is still used up below.
            if (unit.stats[6] < unit.stats[7])
            {
              unit.addEnergy(stats[12]);
              Game.showMessage(5, ":" + stats[12]);
            }
            break;
          }
          unit.stats[b] += stats[12];
          break;
        }
        // Same flag change that fire and state 2 use when the item is spent.
        clearFlags(16);
        clearFlags(8);
        setFlags(8192);
      }
      else
      {
        // Drops whatever the unit already carries, so a unit holds one item at a time.
        if (unit.owner != null)
        {
          unit.owner.releaseTarget();
        }
        unit.owner = this;
        target = unit;
        // -1 stops the lifetime countdown in updateState and hides the countdown label in paint.
        stats[14] = -1;
        // unit.owner is now this item, so its own stats[8] decides whether to clear unit.stats[19]
        // and refill the uses.
        if ((unit.owner != null) && (unit.owner.stats[8] == 1) && (unit.stats[19] > 0))
        {
          unit.stats[19] = 0;
          unit.owner.stats[15] = unit.owner.stats[3];
        }
        clearFlags(16);
        super.setState((short)3);
      }
    }
  }
  
  @Override
  public final void paint(Canvas canvas, int x, int y)
  {
    switch (attrs[3])
    {
    case 0: 
      super.paint(canvas, x, y);
      if (stats[14] >= 0)
      {
        canvas.setColor(16711680);
        // Turns the remaining ticks back into stats[1] units, rounding down: stats[1] = 3 gives 42
        // ticks, shown first as 2.
        canvas.drawString(String.valueOf(stats[14] * 70 / 1000), x, y - 10, 33);
      }
      short classId = attrs[0];
      // Name label sits 25 pixels above the countdown line.
      int nameY = y - 10 - 25;
      if (Game.textMode)
      {
        // Font 2 is fetched only when the cached font is missing or different.
        if ((Game.currentFont == null) || (Game.currentFont != Game.getFont(2))) {
          Game.currentFont = Game.getFont(2);
        }
        // Only class ids 34 to 40 get a name label.
        switch (classId)
        {
        case 34: 
          Game.currentFont.drawString(canvas, "钱", x, nameY, 17);
          break;
        case 35: 
          Game.currentFont.drawString(canvas, "超级飞鞋", x, nameY, 17);
          break;
        case 36: 
          Game.currentFont.drawString(canvas, "小药瓶", x, nameY, 17);
          break;
        case 37: 
          Game.currentFont.drawString(canvas, "紫色药剂", x, nameY, 17);
          break;
        case 38: 
          Game.currentFont.drawString(canvas, "蓝色药剂", x, nameY, 17);
          break;
        case 39: 
          Game.currentFont.drawString(canvas, "大药瓶", x, nameY, 17);
          break;
        case 40: 
          Game.currentFont.drawString(canvas, "压缩口粮", x, nameY, 17);
          break;
        default: 
          break;
        }
      }
      else
      {
        switch (classId)
        {
        case 34: 
          ResourceLoader.drawOutlinedText(canvas, "钱", x, nameY, 17, 16777215, 12854786);
          break;
        case 35: 
          ResourceLoader.drawOutlinedText(canvas, "超级飞鞋", x, nameY, 17, 16777215, 12854786);
          break;
        case 36: 
          ResourceLoader.drawOutlinedText(canvas, "小药瓶", x, nameY, 17, 16777215, 12854786);
          break;
        case 37: 
          ResourceLoader.drawOutlinedText(canvas, "紫色药剂", x, nameY, 17, 16777215, 12854786);
          break;
        case 38: 
          ResourceLoader.drawOutlinedText(canvas, "蓝色药剂", x, nameY, 17, 16777215, 12854786);
          break;
        case 39: 
          ResourceLoader.drawOutlinedText(canvas, "大药瓶", x, nameY, 17, 16777215, 12854786);
          break;
        case 40: 
          ResourceLoader.drawOutlinedText(canvas, "压缩口粮", x, nameY, 17, 16777215, 12854786);
          break;
        default: 
          break;
        }
      }
      break;
    case 1: 
      super.paint(canvas, x, y);
      break;
    case 2: 
      // blink while disappearing
      if (stateTick % 3 == 0) {
        super.paint(canvas, x, y);
      }
      break;
    case 3: 
      // A carried item shows its remaining uses against its starting count instead of its sprite.
      Game.drawItemUses(canvas, attrs[0], stats[15], stats[3], false);
      break;
    default: 
      break;
    }
    // Effect slot 0 is drawn in every state, after the sprite.
    effects[0].draw(canvas, x, y);
  }
  
  @Override
  public final void setState(short state)
  {
    super.setState(state);
  }
  
  @Override
  public final void setPosition(short x, short y)
  {
    // Clamps into the map: with 16-pixel tiles, x = -5 becomes 8.
    if (x < 0) {
      x = (short)(Game.tileMap.getTileWidth() >> 1);
    }
    if (x > Game.tileMap.getPixelWidth()) {
      x = (short)(Game.tileMap.getPixelWidth() - (Game.tileMap.getTileWidth() >> 1));
    }
    if (y < 0) {
      y = (short)(Game.tileMap.getTileHeight() >> 1);
    }
    if (y > Game.tileMap.getPixelHeight()) {
      y = (short)(Game.tileMap.getPixelHeight() - (Game.tileMap.getTileHeight() >> 1));
    }
    int tileWidth = Game.tileMap.getTileWidth();
    int tileHeight = Game.tileMap.getTileHeight();
    // keep the item off the left and right screen edges
    if ((x <= TileMap.cameraX) && (x > TileMap.cameraX - (tileWidth << 1))) {
      // With cameraX 100 and 16-pixel tiles, x from 69 to 100 moves to 108; on the right, x from
      // 580 to 611 moves to 572.
      x = (short)(TileMap.cameraX + (tileWidth >> 1));
    } else if ((x >= TileMap.cameraX + 480) && (x < TileMap.cameraX + 480 + (tileWidth << 1))) {
      x = (short)(TileMap.cameraX + 480 - (tileWidth >> 1));
    }
    // on a blocked spot, try the eight surrounding tiles
    if (Game.tileMap.isBlocked(x, y))
    {
      // Search starts one tile right and below, scans each row right to left and rows bottom to
      // top, skips the centre, and stops at the first free tile.
      x += tileWidth;
      y += tileHeight;
      short rowStart = x;
      boolean found = false;
      for (int row = 0; row < 3; row++)
      {
        x = rowStart;
        for (int col = 0; col < 3; col++)
        {
          if (((row != 1) || (col != 1)) && (!Game.tileMap.isBlocked(x, y)))
          {
            found = true;
            break;
          }
          x -= tileWidth;
        }
        if (found) {
          break;
        }
        y -= tileHeight;
      }
    }
    super.setPosition(x, y);
    setFlags(8);
    setFlags(16);
    // Any carrier link is dropped, so a repositioned item ends in state 1.
    releaseTarget();
  }
  
  public final void fire(boolean flip, int x, int y, int sourceHeight)
  {
    // stats[15] holds the remaining uses, and -1 means unlimited; at exactly 0 with stats[9] == 1
    // the item throws itself and is spent.
    if ((stats[15] <= 0) && (stats[15] != -1))
    {
      if ((stats[15] == 0) && (stats[9] == 1))
      {
        if (stats[10] == 0) {
          // flip picks between 57 and 25 and flips the sign of the horizontal speed.
          Bullet.spawn("selfBullet", flip ? 57 : 25, attrs[6], 3, -1, x, y, sourceHeight, flip ? -10 : 10, 0, 0, -1, target, 100);
        } else {
          Bullet.spawn("grenade", flip ? 57 : 25, attrs[6], 3, -1, x, y, sourceHeight, flip ? -7 : 7, 0, 18, stats[12], target, 100);
        }
        if (target != null)
        {
          target.owner = null;
          target = null;
        }
        clearFlags(16);
        clearFlags(8);
        setFlags(8192);
      }
    }
    else
    {
      // stats[13] chooses the bullet fired per use, and a negative value fires nothing.
      if (stats[13] >= 0) {
        Bullet.fire("bulletName", stats[13], flip, x, y, sourceHeight, target);
      }
      if (stats[15] > 0)
      {
        stats[15]--;
        if (stats[15] <= 0)
        {
          // On the last use, stats[7] == 1 also ends touch uses, and stats[6] == 1 drops the item,
          // moving it to state 2 when no touches remain.
          if (stats[7] == 1) {
            stats[2] = 0;
          }
          if (stats[6] == 1)
          {
            short[] arrayOfShort;
            if (stats[2] == 0)
            {
              arrayOfShort = target.attrs;
              releaseTarget();
              super.setState((short)2);
            }
            else
            {
              arrayOfShort = target.attrs;
              releaseTarget();
            }
          }
        }
      }
    }
  }
  
  @Override
  public final boolean isBlocking()
  {
    return false;
  }
  
  public final boolean isHitting(SceneActor actor)
  {
    // Hits only in state 0, when the actor's position point attrs[8], attrs[9] lies inside this
    // item's body box.
    return (attrs[3] == 0) && (ResourceLoader.containsPoint(actor.attrs[8], actor.attrs[9], getBodyBox()));
  }
  
  public final void onTrigger()
  {
    // stats[4] == 1 drops the item from its carrier, and stats[5] == 1 ends its touch uses.
    if (stats[4] == 1)
    {
      short[] arrayOfShort = target.attrs;
      releaseTarget();
    }
    if (stats[5] == 1) {
      stats[2] = 0;
    }
  }
  
  @Override
  public final byte[][] getFrameTable()
  {
    return null;
  }
  
  @Override
  public final void initialize()
  {
    // Copies config from attrs into stats in a mapping that is not in order; the other methods
    // read these values.
    stats = new short[17];
    stats[0] = attrs[21];
    stats[1] = attrs[22];
    stats[2] = attrs[23];
    stats[3] = attrs[24];
    stats[4] = attrs[29];
    stats[5] = attrs[30];
    stats[6] = attrs[25];
    stats[7] = attrs[26];
    stats[8] = attrs[28];
    stats[9] = attrs[27];
    stats[10] = attrs[31];
    stats[11] = attrs[33];
    stats[12] = attrs[34];
    stats[13] = attrs[32];
    if (stats[1] >= 0) {
      // Lifetime in ticks, so stats[1] = 7 gives 100; a negative stats[1] gives no lifetime limit.
      stats[14] = ((short)(stats[1] * 1000 / 70));
    } else {
      stats[14] = -1;
    }
    stats[15] = stats[3];
    attrs[4] = 0;
    setPendingItem(Game.effectSheet);
  }
  
  @Override
  public final void refreshState()
  {
    int i;
    switch (attrs[3])
    {
    case 0: 
      i = 0;
      break;
    case 1: 
      i = 1;
      break;
    case 2: 
      i = 2;
      break;
    default: 
      return;
    }
    if (3 != attrs[3]) {
      setAnimIndex((short)i);
    }
  }
  
  @Override
  public final boolean updateState()
  {
    // Counts only while positive, so -1 (no limit or carried) never expires; reaching 0 starts
    // state 2.
    if (stats[14] > 0)
    {
      stats[14]--;
      if (stats[14] <= 0) {
        super.setState((short)2);
      }
    }
    switch (attrs[3])
    {
    case 1: 
      // State 1 waits for its animation, then goes to state 2 if no touches remain, or else back
      // to 0.
      if (isAnimIdle())
      {
        if (stats[2] == 0)
        {
          super.setState((short)2);
          break;
        }
        super.setState((short)0);
      }
      break;
    case 2: 
      // stateTick grows each frame, which also drives the blink in paint; the item is spent after
      // more than 10 ticks once its animation is idle.
      if ((stateTick++ > 10) && (isAnimIdle()))
      {
        clearFlags(16);
        clearFlags(8);
        setFlags(8192);
      }
      break;
    case 3: 
      // follow the carrier
      attrs[8] = target.attrs[8];
      attrs[9] = target.attrs[9];
      break;
    default: 
      break;
    }
    // On a layer-2 value of 3 the effect and the paused flag are set once, guarded by grounded;
    // off it they are reset every frame.
    if (Game.tileMap.getLayerAtPixel((byte)2, attrs[8], attrs[9]) == 3)
    {
      if (!grounded)
      {
        paused = true;
        grounded = true;
        setEffect(0, Game.effectSheet, (short)6, attrs[8], attrs[9], (byte)-1);
      }
    }
    else
    {
      paused = false;
      grounded = false;
      setEffect(0, Game.effectSheet, (short)6, attrs[8], attrs[9], (byte)0);
    }
    return false;
  }
}
