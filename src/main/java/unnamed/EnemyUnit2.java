/*
 * Runs one kind of enemy actor. Each updateState tick does one of two things: while stats[42] is 0
 * it walks a scripted waypoint path built in setAttributes, and otherwise it runs the fight logic.
 * The fight logic picks a behaviour from seven cooldown counters and chance rolls, turns that
 * choice into an animState code, and then steps the state machine held in attrs[3]. In this class
 * attrs[3] is written only by setState, which resets stateTick and attackPending and reloads the
 * animation through refreshState and frameIndexTable. Hits arrive through canCollideWith, which
 * lowers life and stamina and may switch to state 12 or state 15. paint draws the sprite, overlays
 * and health bar, and initialize allocates the stats array that setAttributes and every later call
 * read.
 */
package unnamed;

import compat.lcdui.Canvas;

final public class EnemyUnit2 extends SceneActor {

    /**
     * Indexed by state (attrs[3]) in refreshState, which uses the first entry of the row as the
     * animation index. States 0 and 1 both give 0 because new short[1] is zero-filled. Most states
     * map to their own number minus one, but 16 gives 17, 17 gives 15, 18 gives 16 and 26 gives
     * 24. The rows cover states 0 to 26; state 100 never reads the table.
     */
    public static final short[][] frameIndexTable = new short[][]{new short[1], new short[1], new short[]{1}, new short[]{2}, new short[]{3}, new short[]{4}, new short[]{5}, new short[]{6}, new short[]{7}, new short[]{8}, new short[]{9}, new short[0], new short[]{11}, new short[]{12}, new short[]{13}, new short[]{14}, new short[]{17}, new short[]{15}, new short[]{16}, new short[]{17}, new short[]{18}, new short[0], new short[]{20}, new short[]{21}, new short[]{22}, new short[]{24}, new short[]{24}};

    /**
     * The behaviour chosen this tick by updateState, reset to 0 at the start of each fight tick. 0
     * means stand, 1 to 8 and 9 to 16 are two sets of eight directions, 17 leads to state 8, 18
     * leads to state 4 plus idleTicks, and 19 leads to state 24 (0x18). The switch after the
     * branch chain turns 1..16 back into a facing in animFlag.
     */
    private int animState;

    /**
     * isBlocking turns hits away while this is above 0. updateState lowers it by one every tick,
     * path mode included.
     */
    private int hitCooldown = 0;
    /**
     * Cleared after the status display has been drawn once
     * for one of the states checked in paint
     */
    public static boolean healthBarPending = true;
    /**
     * True when the direction chosen this tick is the opposite of the current facing attrs[15], by
     * the pairs 0/1, 2/3, 4/7 and 5/6. States 2 and 3 then drop back to state 1 instead of moving,
     * so the turn starts from a standing state.
     */
    private boolean aligned = false;

    /**
     * Random value from ResourceLoader.randomInt(3), set whenever animState becomes 18; state 1
     * then enters state 4 plus this value. setState clears it on leaving state 1, but only after
     * the target state has already been computed from it.
     */
    private int idleTicks = 0;

    /**
     * The seven cooldowns select the behaviour in updateState, and -1 means off. Every branch sets
     * the other six to -1, so at most one is 0 or more after a fight tick. A running counter keeps
     * its branch chosen until it falls below 0, unless the off-screen case or a hand-over
     * intervenes. For example, a counter started at 15 is lowered through 14..0 to -1, so its
     * branch runs 17 ticks in a row.
     */
    public int cooldownLeft = -1;
    public int cooldownUp = -1;
    public int cooldownDown = -1;
    public int cooldownRight = -1;
    public int cooldownSide = -1;
    public int cooldownDiagonal = -1;
    public int cooldownBack = -1;
    private static int attackAt = 0;
    private static int defendAt = 0;

    /**
     * One row per path segment, built in setAttributes from MapData.tilesExtra. [0] is a row index
     * into MapData.tileAttributes, [1] how many times the segment repeats, [2] the repeats done so
     * far, [3] the current step (starting at 1), and [4] the animation shown during the segment.
     * stats[40] holds the current row.
     */
    private short[][] waypoints;

    /**
     * Counts fight ticks since the last hit. canCollideWith refills stamina to its maximum when
     * more than 5 ticks have passed, then resets this to 0.
     */
    public int stuckCount = 0;

    short pathStep = 0;
    /**
     * Number of extra passes made over the whole waypoint list. With stats[41] at 3: after pass
     * one, 3 > 1 restarts and rebase becomes 1; after pass two, 3 > 2 restarts and it becomes 2;
     * after pass three, 3 > 3 fails and the path ends. So the list runs three times in total.
     */
    int rebase = 0;
    short pathStepLimit = 0;
    int lastAlertTick = 0;

    int resetCounter = 0;

    /**
     * Direction kept for the cooldownDown branch. It is refreshed only while cooldownDown is above
     * 10, which covers the first five ticks of a run started at 15 (15, 14, 13, 12, 11), and is
     * then held for the rest of the run. At -1 no case matches and animState stays 0.
     */
    int lastDirection = -1;

    /**
     * Set by tryAttackPlayer when a blow on the player lands, and cleared by setState and at the
     * start of the next tryAttackPlayer. While it is set, updateState does not add to
     * animCounter[1].
     */
    boolean attackPending = false;

    @Override
    public final void paint(Canvas g, int sx, int sy) {
        // Without a sprite sheet nothing is drawn at all, including the health bar and the effect.
        SpriteSheet anim = getSpriteSheet();
        if (anim != null) {
            // attrs[7] selects the animation and animCounter[0] the frame. The last argument is
            // true when attrs[16] is 0, the same test Bullet.fire receives for its direction in
            // state 24.
            anim.drawCommands(g, attrs[7], animCounter[0], sx, sy, attrs[16] == 0);

            // if the object is hidden the calls below are skipped
            if (!hasFlags(0x2000)) {

                drawFloatingTexts(g, sx, sy);

                if (attrs[3] != 0xC && !hasClassFlag(8)) {
                    hasClassFlag(0x10);
                }

                // The pending item is drawn 50 pixels above the actor's screen position, and
                // playAttackSound receives a point 55 pixels above it.
                drawPendingItem(g, sx, sy - 50);
                playAttackSound(g, sx, sy - 55);

            }

            // The threshold doubles in hard mode together with life (see initialize), so the same
            // data value qualifies in both modes. Below it, the display appears once for all
            // instances, because healthBarPending is static.
            if ((stats[5] >= 2500 && !Game.hardMode) || (stats[5] >= 5000 && Game.hardMode)) {
                // Boss-sized enemies redraw the bar on every paint. attrs[0] is the first
                // argument, and the last argument becomes true once life is 0 or below.
                Game.drawHealthBar(g, attrs[0], stats[4], stats[5], stats[4] <= 0);
            } else if ((attrs[3] == 0xD || attrs[3] == 0xE || attrs[3] == 0xF || attrs[3] == 0x10 || attrs[3] == 0x9 || attrs[3] == 0xC || attrs[3] == 0x11 || attrs[3] == 0x12 || attrs[3] == 0x14)
                    && healthBarPending) {
                    // The listed states are 9, 12 to 18 and 20. This class never sets the flag
                    // back to true.
                    healthBarPending = false;
                Game.drawHealthBar(g, attrs[0], stats[4], stats[5], stats[4] <= 0);
            }

            // effects[0] is the slot that setEffect(0, ...) fills in updateState and setState
            // according to the tile layer under the actor. It is drawn even while the actor is
            // hidden.
            effects[0].draw(g, sx, sy);

        }
    }

    @Override
    final public byte[][] getFrameTable() {
        // This actor returns no frame table of its own; refreshState picks its animations from
        // frameIndexTable instead.
        return null;
    }

    @Override
    public final void refreshState() {
        // State 100 (the walk in onState100) keeps whatever animation is already running, so it
        // never reads frameIndexTable.
        final int moveState = 100;
        if (attrs[3] == moveState) {
            return;
        }

        if (attrs[3] == 0x18) {
            System.out.println();
        }


        // Any other state must lie in 0..26 and have a non-empty row; for example, state 16 loads
        // animation 17. setState calls this after writing attrs[3], so the lookup always uses the
        // new state.
        super.setAnimIndex(frameIndexTable[attrs[3]][0]);
    }

    @Override
    final public void initialize() {

        // Layout of stats in this class: [2] the move amount taken from the animation length,
        // [4]/[5] current and maximum life, [8] damage dealt, [19]/[20] maximum and current
        // stamina, [21]..[32] six width/height pairs, [33]..[38] chance values, [39] the follow-up
        // chance in state 9, [40] the current waypoint row, [41] the path repeat setting, [42] 0
        // while following a path, [43] the default state, and [44]/[45] the drop item and drop
        // chance. A fresh array starts at 0 everywhere, so stats[40] starts on row 0.
        stats = new short[46];

        // init animation controlling flags
        animFlag = attrs[15];
        // The AI facing and the flip value both start from the data: attrs[15] and attrs[16].
        flipFlag = attrs[16];

        stats[8] /* DAMAGE */ = attrs[26];

        // Hard mode doubles life and stamina, with current and maximum starting equal. For
        // example, attrs[25] of 1200 gives 2400 life. The product is cast to short, so data values
        // above 16383 would wrap.
        if (Game.hardMode) {
            stats[4] = stats[5] = (short) (attrs[25] * 2);
            stats[20] = stats[19] = (short) (attrs[28] * 2);
        } else {
            stats[4] = stats[5] = /* LIFE */ attrs[25];
            stats[20] = stats[19] = /* STAMINA */ attrs[28];
        }
        // Each pair is the width and height of a rectangle centred on the actor. updateState uses
        // the pairs 21/22 through 31/32 for its six range branches, in that order.
        stats[21] = /* RANGE W */ attrs[29];
        stats[22] = /* RANGE H */ attrs[30];

        stats[23] = /* RANGE W */ attrs[31];
        stats[24] = /* RANGE H */ attrs[32];

        stats[25] = /* RANGE W */ attrs[33];
        stats[26] = /* RANGE H */ attrs[34];

        stats[27] = /* RANGE W */ attrs[35];
        stats[28] = /* RANGE H */ attrs[36];

        stats[29] = /* RANGE W */ attrs[37];
        stats[30] = /* RANGE H */ attrs[38];

        stats[31] = /* RANGE W */ attrs[39];
        stats[32] = /* RANGE H */ attrs[40];

        // The chance values go with the rectangles: 33 for the first, 36 the second, 37 the third,
        // 34 the fourth, 35 the fifth and 38 the sixth. State 9 also checks that 37 and 34 are
        // non-zero before choosing a follow-up.
        stats[33] = /* CHANCE */ attrs[41];
        stats[36] = /* CHANCE */ attrs[44];
        stats[37] = /* CHANCE */ attrs[45];
        stats[34] = /* CHANCE */ attrs[42];
        stats[35] = /* CHANCE */ attrs[43];
        stats[18] = attrs[27];
        stats[38] = /* CHANCE */ attrs[46];
        stats[39] = /* HIT FOLLOW CHANCE */ attrs[47];
        stats[43] = /* DEFAULT STATE */ attrs[48];

        stats[44] = /* ITEM ID TO DROP */ attrs[21];
        stats[45] /* ITEM ID DROP CHANCE */ = attrs[22];

        // init cooldowns
        cooldownLeft = -1;
        cooldownUp = -1;
        cooldownDown = -1;
        cooldownRight = -1;
        cooldownSide = -1;
        cooldownBack = -1;
        cooldownDiagonal = -1;

        // Gives the actor the shared effect sheet as its pending item, which paint draws above the
        // actor.
        setPendingItem(Game.effectSheet);

    }

    @Override
    public final void setAttributes(short[] attrs) {
        // This method writes stats[42] and may call setState, so stats must already exist from
        // initialize.
        super.setAttributes(attrs);

        // attrs[23] of -1 means no path. Any other value picks a row of MapData.tilesExtra whose
        // entries each give a path index, a repeat count and an animation.
        if (attrs[23] != -1) {
            waypoints = new short[MapData.tilesExtra[attrs[23]].length][5];

            for (int i = 0; i < waypoints.length; i++) {

                for (int j = 0; j < waypoints[0].length; j++) {

                    waypoints[i][0] = MapData.tilesExtra[attrs[23]][i][0];
                    waypoints[i][1] = MapData.tilesExtra[attrs[23]][i][1];
                    // Each segment starts with no repeats done and at step 1, so pair 0 of a path
                    // row is never used as an offset.
                    waypoints[i][2] = 0;
                    waypoints[i][3] = 1;
                    waypoints[i][4] = MapData.tilesExtra[attrs[23]][i][2];

                }
            }

            // Path mode shows the first segment's animation and returns without setState, so the
            // actor does not enter stats[43] until updateState finishes the path.
            setAnimIndex(waypoints[0][4]);

            stats[42] = 0;
            return;
        } else {
            stats[42] = 1;
        }

        // Without a path, the actor starts straight in its default state.
        setState(stats[43]);

    }

    @Override
    final public boolean updateState() {

        // This runs before the path check, so the cooldown also counts down while a path is
        // followed.
        if (hitCooldown > 0) {
            hitCooldown--;
        }

        // Path mode: each tick moves by one (dx, dy) pair of the current segment's path row and
        // returns false without running any fight logic.
        if (stats[42] == 0) {
            short[][] data = MapData.tileAttributes;
            short pathIndex = waypoints[stats[40]][0];
            short step = waypoints[stats[40]][3];

            // The pair at index step is added to the current position, so path rows hold per-tick
            // offsets. For example, at (100, 40) with the pair (3, -2) the actor goes to (103,
            // 38).
            int pathX = attrs[8] + data[pathIndex][step << 1];
            int pathY = data[pathIndex][(step << 1) + 1] + attrs[9];

            // Keeps the actor inside the map. A result of 0 or less becomes half a tile, and one
            // at or past the map edge becomes the map size less half a tile. With 16-pixel tiles
            // and a 320-pixel-wide map, -3 becomes 8 and 325 becomes 312.
            if (pathX <= 0) {
                pathX = Game.tileMap.getTileWidth() >> 1;
            } else if (pathX >= Game.tileMap.getPixelWidth()) {
                pathX = Game.tileMap.getPixelWidth() - (Game.tileMap.getTileWidth() >> 1);
            }
            if (pathY <= 0) {
                pathY = Game.tileMap.getTileHeight() >> 1;
            } else if (pathY >= Game.tileMap.getPixelHeight()) {
                pathY = Game.tileMap.getPixelHeight() - (Game.tileMap.getTileHeight() >> 1);
            }

            setPosition((short) pathX, (short) pathY);

            waypoints[stats[40]][3]++;

            // A path row of length n holds n/2 pairs, and once the step reaches n/2 the segment
            // counts one repeat. For example, length 8 gives 4 pairs; steps 1, 2 and 3 are used,
            // so each repeat takes 3 ticks.
            if (waypoints[stats[40]][3] >= data[waypoints[stats[40]][0]].length / 2) {
                waypoints[stats[40]][2]++;
                // If repeats are left, the segment restarts at step 1. Otherwise the actor moves
                // to the next row, whose step was left at 1 by setAttributes or by the last reset.
                if (waypoints[stats[40]][2] < waypoints[stats[40]][1]) {
                    waypoints[stats[40]][3] = 1;
                } else {
                    stats[40]++;
                    if (stats[40] < waypoints.length) {
                        waypoints[stats[40]][2] = 0;
                        setAnimIndex(waypoints[stats[40]][4]);
                    } else if (stats[41] == -1) {
                        // stats[41] of -1 loops the whole list forever, resetting every row's
                        // repeat count and step.
                        stats[40] = 0;

                        for (int i = 0; i < waypoints.length; i++) {

                            for (int j = 0; j < waypoints[0].length; j++) {
                                waypoints[i][2] = 0;
                                waypoints[i][3] = 1;

                            }
                        }

                    } else if (stats[41] > rebase + 1) {
                        // The list is looped again while stats[41] is above rebase + 1; the rebase
                        // field shows a worked count.
                        stats[40] = 0;

                        for (int i = 0; i < waypoints.length; i++) {

                            for (int j = 0; j < waypoints[0].length; j++) {
                                waypoints[i][2] = 0;
                                waypoints[i][3] = 1;

                            }
                        }
                        rebase++;
                        return false;
                    } else {
                        // The path is finished, so the actor switches to fight mode and enters its
                        // default state.
                        stats[42] = 1;
                        setState(stats[43]);
                    }
                }
            }

            return false;

        } else if (tryRemove()) {
            // When tryRemove returns true, the tick ends before any fight logic runs.
            return false;
        }

        // stateTick is counted here for every state, and onStunned adds one more per tick in
        // states 12 and 26.
        stateTick++;
        stuckCount++;

        // animState is rebuilt each tick by the branch chain below, tested in this order: off
        // screen, then the six ranges in stats pair order, then the close-range and default cases.
        animState = 0;

        // Straight-line distance to the player through an integer square root; for example, dx 12
        // and dy 5 give 13. Close range below means a distance of at most 16 and a vertical gap of
        // at most 4.
        int distance = ResourceLoader.isqrt(Math.abs((attrs[8] - Game.player.attrs[8]) * /* squaring */(attrs[8] - Game.player.attrs[8])
                + (attrs[9] - Game.player.attrs[9]) * /* squaring */(attrs[9] - Game.player.attrs[9])));
        int xdiff = Math.abs(attrs[8] - Game.player.attrs[8]), ydiff = Math.abs(attrs[9] - Game.player.attrs[9]);

        // Off-screen test against the screen bounds widened by 10 pixels on entries 0 and 2 only.
        // Outside them the actor heads for the player while keeping cooldownUp running.
        if (!ResourceLoader.containsPoint(attrs[8], attrs[9],
                new short[]{(short) (Game.screenBounds[0] - 10), Game.screenBounds[1],
                    (short) (Game.screenBounds[2] + 10), Game.screenBounds[3]})) {

            cooldownLeft = -1;
            cooldownDown = -1;
            cooldownRight = -1;
            cooldownSide = -1;
            cooldownDiagonal = -1;
            cooldownBack = -1;
            if (cooldownUp < 0) {
                cooldownUp = 15;
            } else if (cooldownUp >= 0) {
                cooldownUp--;
            }

            short dir = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
            // Two chance(80) rolls give three outcomes: if the first passes, the 9..16 set is
            // used; if the first fails and the second passes, 1..8 is used; if both fail,
            // animState is 18.
            if (ResourceLoader.chance(80)) {
                if (Game.tileMap.isBlocked(attrs[8] + 16, attrs[9]) || Game.tileMap.isBlocked(attrs[8] - 16, attrs[9])) {
                    animState = 2;
                }
                // Direction 0 gives 11, 1 gives 12, 2 gives 9, 3 gives 10, and 4 to 7 give 13 to
                // 16. The facing switch after the chain maps each of these back to the same
                // direction.
                switch (dir) {
                    case 0:
                        animState = 11;
                        break;
                    case 1:
                        animState = 12;
                        break;
                    case 2:
                        animState = 9;
                        break;
                    case 3:
                        animState = 10;
                        break;
                    case 4:
                        animState = 13;
                        break;
                    case 5:
                        animState = 14;
                        break;
                    case 6:
                        animState = 15;
                        break;
                    case 7:
                        animState = 16;
                        break;
                }
            } else if (ResourceLoader.chance(80)) {
                switch (dir) {
                    case 0:
                        animState = 3;
                        break;
                    case 1:
                        animState = 4;
                        break;
                    case 2:
                        animState = 1;
                        break;
                    case 3:
                        animState = 2;
                        break;
                    case 4:
                        animState = 5;
                        break;
                    case 5:
                        animState = 6;
                        break;
                    case 6:
                        animState = 7;
                        break;
                    case 7:
                        animState = 8;
                        break;
                }
            } else {
                animState = 0x12;
            }

        } else if ((cooldownUp >= 0 && cooldownLeft < 0 && cooldownDown < 0 && cooldownRight < 0 && cooldownSide < 0
                && cooldownDiagonal < 0 && cooldownBack < 0)
                || (ResourceLoader.rectsOverlap(
                        new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5),
                            Game.player.attrs[9]},
                        new short[]{(short) (attrs[8] - stats[21] / 2), (short) (attrs[9] - stats[22] / 2),
                            (short) (attrs[8] + stats[21] / 2), (short) (attrs[9] + stats[22] / 2)}) && ResourceLoader.chance(stats[33]) && cooldownLeft < 0
                && cooldownDown < 0 && cooldownRight < 0 && cooldownSide < 0 && cooldownDiagonal < 0 && cooldownBack < 0)) {
            // First range branch. It is entered while cooldownUp runs alone, or when no counter
            // runs, chance(stats[33]) passes, and the player's 10-by-20 box above their feet
            // overlaps the stats[21] by stats[22] rectangle centred on the actor. For example, an
            // actor at (100, 50) with 60 by 20 covers x 70..130 and y 40..60.
            if (distance <= 16 && ydiff <= 4) {
                cooldownUp = -1;
                cooldownLeft = -1;
                cooldownDown = -1;
                cooldownRight = -1;
                cooldownBack = -1;
                cooldownDiagonal = -1;
                // Starting cooldownSide at 1 hands the next tick to the third branch. There, close
                // range starts cooldownLeft, while a longer range keeps animState at 18.
                if (cooldownSide < 0) {
                    cooldownSide = 1;
                } else if (cooldownSide >= 0) {
                    cooldownSide--;
                }
                animState = 0x12;
                // idleTicks decides which state from 4 upward state 1 will enter for this
                // animState 18.
                idleTicks = ResourceLoader.randomInt(3);
            } else {
                cooldownLeft = -1;
                cooldownDown = -1;
                cooldownRight = -1;
                cooldownSide = -1;
                cooldownBack = -1;
                cooldownDiagonal = -1;
                if (cooldownUp < 0) {
                    cooldownUp = 15;
                } else if (cooldownUp >= 0) {
                    cooldownUp--;
                }
                // Away from close range, the actor chases with the 1..8 set for up to 17 ticks.
                switch (directionTo(Game.player.attrs[8], Game.player.attrs[9])) {
                    case 0:
                        animState = 3;
                        break;
                    case 1:
                        animState = 4;
                        break;
                    case 2:
                        animState = 1;
                        break;
                    case 3:
                        animState = 2;
                        break;
                    case 4:
                        animState = 5;
                        break;
                    case 5:
                        animState = 6;
                        break;
                    case 6:
                        animState = 7;
                        break;
                    case 7:
                        animState = 8;
                        break;
                }
            }

        } else if ((cooldownLeft >= 0 && cooldownUp < 0 && cooldownDown < 0 && cooldownRight < 0 && cooldownSide < 0
                && cooldownDiagonal < 0 && cooldownBack < 0)
                || (ResourceLoader.rectsOverlap(
                        new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5),
                            Game.player.attrs[9]},
                        new short[]{(short) (attrs[8] - stats[23] / 2), (short) (attrs[9] - stats[24] / 2),
                            (short) (attrs[8] + stats[23] / 2), (short) (attrs[9] + stats[24] / 2)}) && ResourceLoader.chance(stats[36]) && cooldownUp < 0
                && cooldownDown < 0 && cooldownRight < 0 && cooldownSide < 0 && cooldownDiagonal < 0 && cooldownBack < 0)) {
            // Second branch, using stats[23]/[24] with chance stats[36]. It faces away from the
            // player: direction 0 gives animState 4, whose facing is 1, and direction 2 gives
            // animState 2, whose facing is 3, so each main direction is swapped with its opposite.
            // Directions 4 to 7 leave rz at -1 and animState at 0.
            cooldownUp = -1;
            cooldownDown = -1;
            cooldownRight = -1;
            cooldownSide = -1;
            cooldownBack = -1;
            cooldownDiagonal = -1;
            if (cooldownLeft < 0) {
                resetCounter = 0;
                cooldownLeft = 15;
            } else if (cooldownLeft >= 0) {
                cooldownLeft--;
            }

            int rz;
            switch (directionTo(Game.player.attrs[8], Game.player.attrs[9])) {
                case 0:
                    rz = 1;
                    break;
                case 1:
                    rz = 0;
                    break;
                case 2:
                    rz = 3;
                    break;
                case 3:
                    rz = 2;
                    break;
                default:
                    rz = -1;
                    break;
            }
            switch (rz) {
                case 0:
                    animState = 3;
                    break;
                case 1:
                    animState = 4;
                    break;
                case 2:
                    animState = 1;
                    break;
                case 3:
                    animState = 2;
                    break;
            }

        } else if ((cooldownSide >= 0 && cooldownLeft < 0 && cooldownDown < 0 && cooldownRight < 0 && cooldownUp < 0
                && cooldownDiagonal < 0 && cooldownBack < 0)
                || (ResourceLoader.rectsOverlap(
                        new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5),
                            Game.player.attrs[9]},
                        new short[]{(short) (attrs[8] - stats[25] / 2), (short) (attrs[9] - stats[26] / 2),
                            (short) (attrs[8] + stats[25] / 2), (short) (attrs[9] + stats[26] / 2)}) && ResourceLoader.chance(stats[37]) && cooldownLeft < 0
                && cooldownDown < 0 && cooldownRight < 0 && cooldownUp < 0 && cooldownDiagonal < 0 && cooldownBack < 0)) {
            // Third branch, using stats[25]/[26] with chance stats[37]. Close to the player it
            // starts cooldownLeft, so the next ticks face away; further off it holds animState 18
            // for up to 7 ticks, with cooldownSide started at 5.
            if (distance <= 16 && ydiff <= 4) {
                cooldownUp = -1;
                cooldownDown = -1;
                cooldownRight = -1;
                cooldownSide = -1;
                cooldownBack = -1;
                cooldownDiagonal = -1;
                if (cooldownLeft < 0) {
                    resetCounter = 0;
                    cooldownLeft = 15;
                } else if (cooldownLeft >= 0) {
                    cooldownLeft--;
                }
            } else {
                cooldownUp = -1;
                cooldownLeft = -1;
                cooldownDown = -1;
                cooldownRight = -1;
                cooldownBack = -1;
                cooldownDiagonal = -1;
                if (cooldownSide < 0) {
                    cooldownSide = 5;
                } else if (cooldownSide >= 0) {
                    cooldownSide--;
                }
                animState = 0x12;
                idleTicks = ResourceLoader.randomInt(3);
            }

        } else if ((cooldownRight >= 0 && cooldownLeft < 0 && cooldownDown < 0 && cooldownSide < 0 && cooldownUp < 0
                && cooldownDiagonal < 0 && cooldownBack < 0)
                || (ResourceLoader.rectsOverlap(
                        new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5),
                            Game.player.attrs[9]},
                        new short[]{(short) (attrs[8] - stats[27] / 2), (short) (attrs[9] - stats[28] / 2),
                            (short) (attrs[8] + stats[27] / 2), (short) (attrs[9] + stats[28] / 2)}) && ResourceLoader.chance(stats[34]) && cooldownLeft < 0
                && cooldownDown < 0 && cooldownSide < 0 && cooldownUp < 0 && cooldownDiagonal < 0 && cooldownBack < 0)) {
            // Fourth branch, using stats[27]/[28] with chance stats[34]; animState 17 leads from
            // state 1 to state 8. The facing is aimed at the player only when the counter starts
            // and is not touched by the facing switch, so it stays fixed for the whole 7-tick run.
            cooldownUp = -1;
            cooldownLeft = -1;
            cooldownDown = -1;
            cooldownSide = -1;
            cooldownBack = -1;
            cooldownDiagonal = -1;
            if (cooldownRight < 0) {
                animFlag = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
                cooldownRight = 5;
            } else if (cooldownRight >= 0) {
                cooldownRight--;
            }
            animState = 17;

        } else if ((cooldownDown >= 0 && cooldownLeft < 0 && cooldownRight < 0 && cooldownSide < 0 && cooldownUp < 0
                && cooldownDiagonal < 0 && cooldownBack < 0)
                || (ResourceLoader.rectsOverlap(
                        new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5),
                            Game.player.attrs[9]},
                        new short[]{(short) (attrs[8] - stats[29] / 2), (short) (attrs[9] - stats[30] / 2),
                            (short) (attrs[8] + stats[29] / 2), (short) (attrs[9] + stats[30] / 2)}) && ResourceLoader.chance(stats[35]) && cooldownLeft < 0
                && cooldownRight < 0 && cooldownSide < 0 && cooldownUp < 0 && cooldownDiagonal < 0 && cooldownBack < 0)) {
            // Fifth branch, using stats[29]/[30] with chance stats[35]. Close up it acts like the
            // first branch's close case; otherwise it runs the 9..16 set toward lastDirection for
            // up to 17 ticks.
            if (distance <= 16 && ydiff <= 4) {
                cooldownUp = -1;
                cooldownBack = -1;
                cooldownDown = -1;
                cooldownRight = -1;
                cooldownDiagonal = -1;
                cooldownLeft = -1;
                if (cooldownSide < 0) {
                    cooldownSide = 1;
                } else if (cooldownSide >= 0) {
                    cooldownSide--;
                }
                animState = 0x12;
                idleTicks = ResourceLoader.randomInt(3);
            } else {
                cooldownUp = -1;
                cooldownLeft = -1;
                cooldownSide = -1;
                cooldownRight = -1;
                cooldownDiagonal = -1;
                cooldownBack = -1;
                if (cooldownDown < 0) {
                    cooldownDown = 15;
                } else if (cooldownDown >= 0) {
                    cooldownDown--;
                }
                if (cooldownDown > 10) {
                    lastDirection = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
                }
                switch (lastDirection) {
                    case 0:
                        animState = 11;
                        break;
                    case 1:
                        animState = 12;
                        break;
                    case 2:
                        animState = 9;
                        break;
                    case 3:
                        animState = 10;
                        break;
                    case 4:
                        animState = 13;
                        break;
                    case 5:
                        animState = 14;
                        break;
                    case 6:
                        animState = 15;
                        break;
                    case 7:
                        animState = 16;
                        break;
                }
            }
        } else if ((cooldownDiagonal >= 0 && cooldownLeft < 0 && cooldownDown < 0 && cooldownSide < 0 && cooldownUp < 0
                && cooldownRight < 0 && cooldownBack < 0)
                || (ResourceLoader.rectsOverlap(
                        new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5),
                            Game.player.attrs[9]},
                        new short[]{(short) (attrs[8] - stats[31] / 2), (short) (attrs[9] - stats[32] / 2),
                            (short) (attrs[8] + stats[31] / 2), (short) (attrs[9] + stats[32] / 2)}) && ResourceLoader.chance(stats[38]) && cooldownLeft < 0
                && cooldownDown < 0 && cooldownSide < 0 && cooldownUp < 0 && cooldownRight < 0 && cooldownBack < 0)) {
            // Sixth branch, using stats[31]/[32] with chance stats[38]. animState 19 leads to
            // state 24, and animFlag is re-aimed at the player on every tick of the 7-tick run.
            cooldownUp = -1;
            cooldownLeft = -1;
            cooldownDown = -1;
            cooldownSide = -1;
            cooldownBack = -1;
            cooldownRight = -1;
            if (cooldownDiagonal < 0) {
                cooldownDiagonal = 5;
            } else if (cooldownDiagonal >= 0) {
                cooldownDiagonal--;
            }

            animFlag = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
            animState = 19;
        } else if (distance <= 16 && ydiff <= 4) {
            cooldownUp = -1;
            cooldownDown = -1;
            cooldownRight = -1;
            cooldownSide = -1;
            cooldownBack = -1;
            cooldownDiagonal = -1;
            if (cooldownLeft < 0) {
                resetCounter = 0;
                cooldownLeft = 15;
            } else if (cooldownLeft >= 0) {
                cooldownLeft--;
            }
        } else {
            // Nothing in range: the actor stands for a 4-tick run with cooldownBack started at 2.
            // Every range branch requires cooldownBack below 0, so only the off-screen and
            // close-range cases can interrupt this run.
            cooldownUp = -1;
            cooldownLeft = -1;
            cooldownDown = -1;
            cooldownSide = -1;
            cooldownDiagonal = -1;
            cooldownRight = -1;
            if (cooldownBack < 0) {
                cooldownBack = 2;
            } else if (cooldownBack >= 0) {
                cooldownBack--;
            }
            animState = 0;
        }

        // aligned is recomputed every fight tick from the new animFlag.
        aligned = false;
        // flipFlag is refreshed from the direction to the player on every fight tick, whatever
        // branch was chosen.
        flipFlag = isMovingType(directionTo(Game.player.attrs[8], Game.player.attrs[9]));
        // This table is the inverse of the direction-to-animState switches: 1..8 and 9..16 both
        // give animFlag equal to the direction from directionTo. Changing one side alone
        // makes the actor face a different way than it decided to move.
        switch (animState) {
            case 0:
                break;
            case  1:
            case 9:
                animFlag = 2;
                break;
            case  2:
            case 10:
                animFlag = 3;
                break;
            case  3:
            case 11:
                animFlag = 0;
                break;
            case  4:
            case 12:
                animFlag = 1;
                break;
            case  5:
            case 13:
                animFlag = 4;
                break;
            case  6:
            case 14:
                animFlag = 5;
                break;
            case  7:
            case 15:
                animFlag = 6;
                break;
            case  8:
            case 16:
                animFlag = 7;
                break;
        }
        // These are the directions whose angle bands in directionTo lie 128 units apart, for
        // example 0 (the band around 128) and 1 (the band around 0).
        if (animFlag == 2 && attrs[15] == 3) {
            aligned = true;
        } else if (animFlag == 3 && attrs[15] == 2) {
            aligned = true;
        } else if (animFlag == 0 && attrs[15] == 1) {
            aligned = true;
        } else if (animFlag == 1 && attrs[15] == 0) {
            aligned = true;
        } else if (animFlag == 4 && attrs[15] == 7) {
            aligned = true;
        } else if (animFlag == 7 && attrs[15] == 4) {
            aligned = true;
        } else if (animFlag == 5 && attrs[15] == 6) {
            aligned = true;
        } else if (animFlag == 6 && attrs[15] == 5) {
            aligned = true;
        }

        // dealDamage runs on every tick where isAnimComplete is true, before the state switch.
        if (isAnimComplete()) {
            dealDamage();
        }

        // The state switch: attrs[3] decides what this tick does with animState. Most states leave
        // when isAnimIdle is true or after a stateTick count.
        switch (attrs[3]) {
            case 0:
                // stateTick must exceed 40, so state 0 enters state 1 on its 41st tick.
                if (stateTick > 40) {
                    setState((short) 1);
                }
                break;
            case 1:
                switch (animState) {
                    case 0:
                        if (stateTick > 40) {
                            // A standing actor picks state 2 or state 23 after 40 ticks; state 23
                            // waits another 40 ticks and then returns to 1.
                            if (ResourceLoader.chance(70)) {
                                setState((short) 2);
                            } else {
                                setState((short) 0x17);
                            }
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // State 1 turns with applyFlip and applyAnimFlag on this tick, and enters
                        // state 2 only on a tick where attrs[15] already equals animFlag.
                        if (attrs[15] != animFlag) {
                            applyFlip();
                            applyAnimFlag();
                        } else {
                            setState((short) 2);
                        }
                        break;
                    case 9:
                    case 0xA:
                    case 0xB:
                    case 0xC:
                    case 0xD:
                    case 0xE:
                    case 0xF:
                    case 0x10:
                        setState((short) 3);
                        break;
                    case 0x11:
                        setState((short) 8);
                        break;
                    case 0x12:
                        // The argument is read before setState clears idleTicks on leaving state
                        // 1.
                        setState((short) (idleTicks + 4));
                        break;
                    case 0x13:
                        setState((short) 0x18);
                        break;

                }
                break;
            case 2:
                // State 2 is handled by onState1, which matches state 3 except that it sends 9..16
                // to state 3 and 18 to state 4 plus idleTicks.
                onState1();
                break;
            case 3:
                // moves in the direction held in params[15]
                if (aligned) {
                    setState((short) 1);
                } else {
                    switch (animState) {
                        case 0:
                            setState((short) 1);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (attrs[15] != animFlag) {
                                applyFlip();
                                applyAnimFlag();
                            }
                            // For attrs[0] of 10 or 60, attrs[16] follows the horizontal facing:
                            // direction 0 sets it to 0 and direction 1 sets it to 1.
                            if (attrs[0] == 10 || attrs[0] == 60) {
                                if (attrs[15] == 0) {
                                    attrs[16] = 0;
                                } else if (attrs[15] == 1) {
                                    attrs[16] = 1;
                                }
                            }
                            // stats[2] holds the animation length stored by setState and is passed
                            // as both movement arguments.
                            moveWithCollision(attrs[15], stats[2], stats[2]);
                            break;
                        case 9:
                        case 0xA:
                        case 0xB:
                        case 0xC:
                        case 0xD:
                        case 0xE:
                        case 0xF:
                        case 0x10:
                            if (attrs[15] != animFlag) {
                                applyFlip();
                                applyAnimFlag();
                            }
                            moveWithCollision(attrs[15], stats[2], stats[2]);
                            break;
                        case 0x11:
                            setState((short) 8);
                            break;
                        // Unlike state 1, state 3 sends animState 18 to state 7.
                        case 0x12:
                            setState((short) 7);
                            break;
                        case 0x13:
                            setState((short) 0x18);
                            break;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                // States 4 to 6 take their facing from attrs[16] through flagOf, then move, close
                // in through alignWithPlayer, and land blows on complete frames.
                animFlag = flagOf(attrs[16]);
                applyAnimFlag();
                moveWithCollision(attrs[15], stats[2], stats[2]);
                alignWithPlayer();
                if (isAnimComplete()) {
                    tryAttackPlayer();
                }
                switch (animState) {
                    case 0:
                        if (isAnimIdle()) {
                            setState((short) 1);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (isAnimIdle()) {
                            setState((short) 2);
                        }
                        if (attrs[15] != animFlag) {
                            applyFlip();
                            applyAnimFlag();
                        }
                        break;
                    case 9:
                    case 0xA:
                    case 0xB:
                    case 0xC:
                    case 0xD:
                    case 0xE:
                    case 0xF:
                    case 0x10:
                        if (isAnimIdle()) {
                            setState((short) (3));
                        }
                        if (attrs[15] != animFlag) {
                            applyFlip();
                            applyAnimFlag();
                        }
                        break;
                    case 0x11:
                        setState((short) 8);
                        break;
                    case 0x12:
                        if (isAnimIdle()) {
                            setState((short) (1));
                        }
                        break;
                    case 0x13:
                        setState((short) 0x18);
                        break;
                }
                break;
            case 7:
                if (isAnimIdle()) {
                    setState((short) (1));
                }
                moveWithCollision(attrs[15], stats[2], stats[2]);
                if (isAnimComplete()) {
                    tryAttackPlayer();
                }

                break;
            case 8:
                if (isAnimIdle()) {
                    setState((short) (1));
                }
                moveWithCollision(attrs[15], stats[2], stats[2]);
                alignWithPlayer();
                if (isAnimComplete()) {
                    tryAttackPlayer();
                }
                break;
            case 9:
                // State 9 faces the player on the 0/1 pair only: facing 1 when isMovingType of the
                // player direction is 0, and facing 0 otherwise.
                animFlag = (isMovingType(directionTo(Game.player.attrs[8], Game.player.attrs[9])) == 0 ? (short) 1 : (short) 0);
                applyAnimFlag();
                if (isAnimIdle()) {
                    // When the animation ends, a stats[39] roll decides whether a follow-up comes.
                    // The three chance(30) tries are tested in order; if all fail, no state is set
                    // this tick and the test repeats while isAnimIdle stays true.
                    if (ResourceLoader.chance(stats[39])) {
                        if (ResourceLoader.chance(30) && stats[37] != 0) {
                            setState((short) 4);
                        } else if (ResourceLoader.chance(30) && stats[37] != 0) {
                            setState((short) 5);
                        } else if (ResourceLoader.chance(30) && stats[34] != 0) {
                            setState((short) 8);
                        }

                    } else {
                        setState((short) (1));
                    }
                }
                moveWithCollision(attrs[15], stats[2], stats[2]);
                break;
            case 10:
                // The player is held until 31 ticks pass or the player's targetIndex becomes -1,
                // and then both are released: this actor to state 1 and the player to state 0.
                if (stateTick > 30 || Game.player.targetIndex == -1) {
                    setState((short) 1);
                    Game.player.setState((short) 0);
                }
                break;
            case 0xC:
            case 0x1A:
                // State 12, entered on a kill, and state 26 share onStunned, which hides the actor
                // once its animation ends.
                onStunned();
                break;
            case 0xD:
                if (isAnimIdle()) {
                    setState((short) 1);
                }
                moveWithCollision(attrs[15], stats[2], stats[2]);
                break;
            case 0xE:
                if (isAnimIdle()) {
                    setState((short) 1);
                }
                moveWithCollision(attrs[15], stats[2], stats[2]);
                break;
            case 0xF:
                if (isAnimIdle()) {
                    setState((short) 0x16);
                }
                // States 15 and 16 strike other enemies instead of the player while they play,
                // then go to state 22.
                attackNearbyUnits();
                moveWithCollision(attrs[15], stats[2], stats[2]);
                break;
            case 0x10:
                if (isAnimIdle()) {
                    setState((short) 0x16);
                }
                attackNearbyUnits();
                moveWithCollision(attrs[15], stats[2], stats[2]);
                break;
            case 0x11:
            case 0x12:
                if (isAnimIdle()) {
                    // States 17 and 18 lead to state 10 when their animation ends.
                    setState((short) 0xA);
                }
                break;
            case 0x13:
                if (isAnimIdle()) {
                    setState((short) (0x16));
                }
                moveWithCollision(attrs[15], stats[2], stats[2]);
                if (isAnimComplete()) {
                    attackNearbyUnits();
                }
                break;
            case 0x14:
                if (isAnimIdle()) {
                    // State 20 settles a kill only when its animation ends. canCollideWith skips
                    // state 12 for it, so a fatal hit here becomes state 26 with flag 0x4000.
                    if (stats[4] <= 0) {
                        setState((short) 0x1A);
                        setFlags(0x4000);
                    } else {
                        setState((short) 0x16);
                    }
                }
                attackNearbyUnits();
                moveWithCollision(attrs[15], stats[2], stats[2]);
                break;
            case 0x16:
                if (isAnimIdle()) {
                    setState((short) 1);
                }
                break;
            case 0x17:
                if (stateTick > 40) {
                    setState((short) 1);
                }
                break;
            case 0x18:
                // shoot
                if (isAnimComplete()) {
                    // attrs[24] of 0 or more is a bullet id; a negative value makes the attack a
                    // melee blow through tryAttackPlayer instead.
                    if (attrs[24] >= 0) {
                        short hitX = getHitBox()[0];
                        short hitY = getHitBox()[1];
                        // The bullet starts at the hit box's x and the actor's y and takes its
                        // direction from attrs[16] being 0. It also gets the vertical gap between
                        // the hit box's second entry and the actor's y.
                        Bullet.fire("Enemy " + attrs[1] + ": bulletID=" + attrs[24], attrs[24],
                                attrs[16] == 0,
                                hitX, attrs[9], Math.abs(hitY - attrs[9]), this);

                    } else {
                        tryAttackPlayer();
                    }
                }
                if (isAnimIdle()) {
                    setState((short) 1);
                }
                break;
            case 100:
                // move to target
                onState100();
                break;
        }

        // The frame timer is advanced only on ticks where isAnimComplete is true and no blow on
        // the player is pending, so a landed blow delays this addition until attackPending is
        // cleared.
        if (!isAnimComplete()) {
        } else {
            if (!attackPending) {
                animCounter[1] += getFrameDelay();
            }
        }

        // On the first tick where layer 2 reads 3 under the actor, paused and grounded are set and
        // effect 6 is started with -1 as its last argument. Away from that layer the flags are
        // cleared and effect 6 is set with 0 on every tick.
        if (Game.tileMap.getLayerAtPixel((byte) 2, attrs[8], attrs[9]) == 3) {
            if (!grounded) {
                paused = true;
                grounded = true;
                setEffect(0, Game.effectSheet, (short) 6, attrs[8], attrs[9], (byte) -1);
            }
        } else {
            paused = false;
            grounded = false;
            setEffect(0, Game.effectSheet, (short) 6, attrs[8], attrs[9], (byte) 0);
        }

        return false;
    }

    private void tryAttackPlayer() {
        // Acts only on a complete frame whose checkTrigger passes, since several states call this
        // on every tick.
        if (!isAnimComplete() || !checkTrigger()) {
            return;
        }

        attackPending = false;
        // A true isBlocking means the player can be hit. The blow lands only when isCloseY holds
        // and the hit box overlaps the player's body box.
        if (Game.player != null && Game.player.isBlocking()) {
            if (isCloseY(Game.player) && ResourceLoader.rectsOverlap(getHitBox(), Game.player.getBodyBox())) {
                Game.player.animFlag = isGreater(Game.player.attrs[8], attrs[8]);
                Game.player.flipFlag = attrs[16] == 0 ? (short) 1 : (short) 0;
                // The player's reaction state is 23 plus this attack's frame length.
                Game.player.setState((short) (getFrameLength() + 23));
                int time = Game.spriteSheets[attrs[6]].getFrameDuration(attrs[7], animCounter[0]);
                // The extra damage is (duration - 1) * 20: a frame duration of 3 adds 40 and a
                // duration of 1 adds nothing. Durations above 2 also set screenShake to 6.
                Game.player.canCollideWith(this, (time - 1) * 20);
                if (time > 2) {
                    Game.screenShake = 6;
                }
                // While attackPending is true, the frame timer at the end of updateState is not
                // advanced. The next call, or a change of state, clears it.
                attackPending = true;
            }
        }

        // Props are struck whether or not the player was hit.
        hitNearbyProps();
    }

    // maps the angle towards the target point to one of eight directions
    private short directionTo(int dstX, int dstY) {

        // The angle is compared in bands 32 wide between 16 and 240; anything else, including
        // values around 0, gives direction 1. For example, angle 128 gives 0 and angle 64 gives 3.
        int angle = ResourceLoader.angle(dstX - attrs[8], dstY - attrs[9]);
        if (16 < angle && angle <= 48) {
            return 7;
        } else if (48 < angle && angle <= 80) {
            return 3;
        } else if (80 < angle && angle <= 112) {
            return 6;
        } else if (112 < angle && angle <= 144) {
            return 0;
        } else if (144 < angle && angle <= 176) {
            return 4;
        } else if (176 < angle && angle <= 208) {
            return 2;
        } else if (208 < angle && angle <= 240) {
            return 5;
        } else {
            return 1;
        }
    }

    // step towards the player's position
    private void alignWithPlayer() {
        // This applies only to attrs[0] 10 or 0x17 in states 6 or 8. x moves 5 per tick; y moves
        // 1 per tick, and only on frames 11 to 13.
        if ((attrs[0] == 10 || attrs[0] == 0x17) && (attrs[3] == 6 || attrs[3] == 8)) {
            if (attrs[8] > Game.player.attrs[8]) {

                attrs[8] -= 5;

            } else if (attrs[8] < Game.player.attrs[8]) {

                attrs[8] += 5;

            }

            if (isAnimAt((short) 11) || isAnimAt((short) 12) || isAnimAt((short) 13)) {
                if (attrs[9] > Game.player.attrs[9]) {

                    attrs[9]--;

                } else if (attrs[9] < Game.player.attrs[9]) {

                    attrs[9]++;

                }

            }

        }
    }

    /**
     * Each prop whose body the hit box overlaps receives canCollideWith with extra damage 0.
     */
    private void hitNearbyProps() {
        for (int i = 0; i < Game.propCount; i++) {
            // propIds maps prop slots into Game.actors, and empty slots are skipped. For a prop
            // whose canCollideWith subtracts the attacker's stats[8] plus the extra amount, the
            // loss is exactly this actor's damage.
            SceneActor actor = Game.actors[Game.propIds[i]];
            if (actor != null) {
                if (isCloseY(actor)) {
                    if (actor.isBlocking()) {
                        if (ResourceLoader.rectsOverlap(getHitBox(), actor.getBodyBox())) {
                            actor.canCollideWith(this, 0);
                        }
                    }
                }
            }
        }
    }

    private void attackNearbyUnits() {
        // Same guard as tryAttackPlayer: only a complete frame with a passing checkTrigger
        // strikes.
        if (!isAnimComplete() || !checkTrigger()) {
            return;
        }

        for (int i = 0; i < Game.enemyCount; i++) {
            SceneActor actor = Game.actors[Game.enemyIds[i]];
            // Every other enemy in Game.enemyIds is tested; the actor never hits itself.
            if (actor != null && actor != this) {
                if (isCloseY(actor)) {
                    if (actor.isDamaged()) {
                        if (actor.isBlocking()) {
                            if (ResourceLoader.rectsOverlap(getHitBox(), actor.getBodyBox())) {
                                actor.animFlag = isGreater(actor.attrs[8], attrs[8]);
                                // Victims enter state 13 plus the frame length and turn by
                                // comparing the x positions through isGreater.
                                actor.setState((short) (getFrameLength() + 13));
                                // The extra amount cuts the damage down to 5. With stats[8] of 12,
                                // dmg is -7, so a target using this class's formula loses 12 - 7 =
                                // 5 life, while its stamina still drops by 12.
                                actor.canCollideWith(this, -(stats[8] - 5));
                            }
                        }
                    }
                }
            }
        }

        hitNearbyProps();
    }

    /**
     * tryAttackPlayer, hitNearbyProps and attackNearbyUnits call this on their targets, so it
     * decides whether a hit may land at all. onStunned makes it false by setting 0x2000 and
     * clearing 16 and 8.
     */
    @Override
    final public boolean isBlocking() {
        // The actor can be hit only when: life is not exactly -1, hitCooldown is 0 or less,
        // flags 16 and 8 are set, the hidden flag 0x2000 is clear, and the state is not 12, 20, 22
        // or 26. States 13..16 qualify only while getFrameCount() - getFrameRange() is below 8.
        return ((stats == null || stats[4] != -1) && hitCooldown <= 0 && hasFlags(16) && hasFlags(8)
                && !hasFlags(8192) && attrs[3] != 12 && (attrs[3] != 13 || getFrameCount() - getFrameRange() < 8)
                && (attrs[3] != 14 || getFrameCount() - getFrameRange() < 8) && (attrs[3] != 15 || getFrameCount() - getFrameRange() < 8)
                && (attrs[3] != 16 || getFrameCount() - getFrameRange() < 8) && attrs[3] != 22 && attrs[3] != 26) && attrs[3] != 20;
    }

    @Override
    final public void setState(short state) {
        // states 13-15 stay at 15 while already in state 15
        boolean hitState = (state == 13 || state == 14 || state == 15);
        // A hit of kind 13 or 14 during state 15 becomes 15 again, which still resets stateTick
        // and reloads the animation.
        if (hitState && attrs[3] == 15) {
            state = 15;
        }

        // savedState keeps the previous state, and the switch below reads it to clear idleTicks
        // when the actor leaves state 1.
        savedState = attrs[3];
        attrs[3] = state;
        stateTick = 0;
        // Clearing attackPending here lets the frame timer in updateState run again in the new
        // state.
        attackPending = false;

        applyFlip();
        applyAnimFlag();

        switch (savedState) {
            case 1:
                idleTicks = 0;
                break;
        }

        switch (attrs[3]) {
            case 10:
                // State 10 ends path mode, as a hit does in canCollideWith.
                stats[42] = 1;
                break;
        }

        refreshState();
        // refreshState must run first, because stats[2] takes the length of the animation it has
        // just selected. The moving states then pass this value as both movement arguments.
        stats[2] = ((short) getAnimLength());

        // While grounded, states 1 and 2 show effect 6 and every other state shows effect 7.
        if (grounded) {
            boolean x;
            switch (attrs[3]) {
                case 1:
                case 2:
                    x = true;
                    break;
                default:
                    x = false;
                    break;
            }
            if (x) {
                setEffect(0, Game.effectSheet, (short) 6, attrs[8], attrs[9], (byte) -1);
            } else {
                setEffect(0, Game.effectSheet, (short) 7, attrs[8], attrs[9], (byte) -1);
            }
        }

    }

    private int hitCount = 0;

    @Override
    final public boolean canCollideWith(SceneActor a2, int dmg) {

        // A hidden actor takes no damage and returns false; every other call returns true.
        if (hasFlags(0x2000)) {
            return false;
        }

        // Any hit ends path mode without a state change of its own.
        if (stats[42] == 0) {
            stats[42] = 1;
        }

        // The life loss is the attacker's stats[8] plus dmg, and dmg can be negative, as in
        // attackNearbyUnits.
        stats[4] -= (a2.stats[8] + dmg);

        BattleUnit.enemyHit = true;

        // A kill raises the shared BattleUnit counters, rolls the drop from stats[45] and
        // stats[44], and enters state 12 unless state 20 is running.
        if (stats[4] > 0) {
        } else {
            BattleUnit.enemyKilled = true;
            BattleUnit.killCount++;

            if (ResourceLoader.chance(stats[45])) {
                SceneActor x = Game.getActor(stats[44]);
                // Only an ItemPickup template is cloned through Game.createPickup and placed at
                // the actor's position; any other actor id drops nothing.
                if (x instanceof ItemPickup) {
                    x = Game.createPickup(x);
                    ItemPickup p = (ItemPickup) x;
                    p.setPosition(attrs[8], attrs[9]);
                }
            }

            if (attrs[3] != 20) {
                setState((short) 0xC);
                this.setFlags(0x4000);
            }

        }

        // Stamina refills when more than 5 fight ticks have passed since the last hit. For
        // example, with a maximum of 30 and attacker damage 12 on consecutive ticks, stamina goes
        // 30 to 18, 18 to 6 and 6 to -6, and the third hit staggers the actor into state 15.
        if (stuckCount > 5) {
            stats[20] = stats[19];
        }
        stuckCount = 0;

        stats[20] -= a2.stats[8];

        // The stagger is skipped in states 12, 17, 18 and 20. A kill that has just set state 12
        // is therefore not replaced by the stagger state 15.
        if (stats[20] > 0 || attrs[3] == 12 || attrs[3] == 17 || attrs[3] == 18 || attrs[3] == 20) {
        } else {
            setState((short) 0xF);
        }

        return true;

    }

    @Override
    public final void onStunned() {
        stateTick++;

        // The drop roll happens once, on the first stunned tick, where updateState's count and
        // this one make 2. It uses params[21] and params[22], the same values initialize copies
        // into stats[44] and stats[45].
        if (stateTick == 2) {
            if (ResourceLoader.chance(attrs[22])) {
                SceneActor x = Game.getActor(attrs[21]);
                if (x instanceof ItemPickup) {
                    x = Game.createPickup(x);
                    ItemPickup p = (ItemPickup) x;
                    p.setPosition(attrs[8], attrs[9]);
                }

            }
        }

        // When the animation ends, the actor hides and clears flags 16 and 8, which makes
        // isBlocking false and makes canCollideWith ignore further hits.
        if (isAnimIdle()) {
            setFlags(0x2000);
            clearFlags(16);
            clearFlags(8);
        }
        // The actor keeps moving by stats[2] along attrs[15] while the animation plays.
        moveWithCollision(attrs[15], stats[2], stats[2]);
    }

    @Override
    public final void onState1() {
        // Called for state 2: a turn to the opposite facing goes back to state 1 first.
        if (aligned) {
            setState((short) 1);
            return;
        }
        switch (animState) {
            case 0:
                setState((short) 1);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (attrs[15] != animFlag) {
                    applyFlip();
                    applyAnimFlag();
                }

                if (attrs[0] == 10 || attrs[0] == 60) {
                    if (attrs[15] == 0) {
                        attrs[16] = 0;
                    } else if (attrs[15] == 1) {
                        attrs[16] = 1;
                    }
                }

                moveWithCollision(attrs[15], stats[2], stats[2]);
                break;
            case 9:
            case 0xA:
            case 0xB:
            case 0xC:
            case 0xD:
            case 0xE:
            case 0xF:
            case 0x10:
                // Animations 9..16 belong to state 3, so the actor switches to it instead of
                // moving here.
                setState((short) 3);
                break;
            case 0x11:
                setState((short) 8);
                break;
            case 0x12:
                setState((short) (idleTicks + 4));
                break;
            case 0x13:
                setState((short) 0x18);
                break;
        }
    }

    @Override
    public final void onState100() {
        int direction;
        // Chooses one axis at a time, x before y: direction 1 for a larger target x, 0 for a
        // smaller one, then 3 for a larger y and 2 for a smaller one. When both coordinates match,
        // direction stays 1 and the end test below fires.
        if (attrs[8] < targetX) {
            direction = 1;
        } else if (attrs[8] > targetX) {
            direction = 0;
        } else if (attrs[9] < targetY) {
            direction = 3;
        } else if (attrs[9] > targetY) {
            direction = 2;
        } else {
            direction = 1;
        }
        // The facing and flip are reapplied only when the direction changes.
        if (direction != attrs[15]) {
            setDirection((short) direction);
            flipFlag = isMovingType((short) direction);
            applyFlip();
        }

        // age rises on each tick where moveWithCollision returns false, and at 4 the walk ends
        // without reaching the target.
        if (!moveWithCollision(attrs[15], 0, 0)) {
            age++;
        }

        // nextX and nextY hold the position after the move, and passing the target snaps the
        // coordinate onto it. For example, heading in direction 1 with targetX 100, a nextX of 104
        // sets attrs[8] to 100.
        switch (attrs[15]) {
            case 0:
                if (nextX < targetX) {
                    attrs[8] = targetX;
                }
                break;
            case 1:
                if (nextX > targetX) {
                    attrs[8] = targetX;
                }
                break;
            case 2:
                if (nextY < targetY) {
                    attrs[9] = targetY;
                }
                break;
            case 3:
                if (nextY > targetY) {
                    attrs[9] = targetY;
                }
                break;
        }
        // On arrival, or after the failed moves, the actor enters state 1 facing the spawnDelay
        // direction. An actor carrying flag 0x800 clears it and lowers spawnCounter by one, so the
        // decrement happens once per flagged arrival.
        if (age >= 4 || (attrs[8] == targetX && attrs[9] == targetY)) {
            setState((short) 1);
            setDirection(spawnDelay);
            flipFlag = isMovingType(spawnDelay);
            applyFlip();
            if (hasFlags(0x800)) {
                clearFlags(0x800);
                spawnCounter--;
            }

        }

    }
}
