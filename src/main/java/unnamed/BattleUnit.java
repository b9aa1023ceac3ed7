/*
 * Runs a player-controlled fighter. Each tick, updateState turns KeyState masks and finished
 * key-sequence slots into a numeric pattern, then runs a state machine on attrs[3] that walks,
 * attacks in combos, grabs and throws enemies, picks up items and switches sprite sheets. setState
 * is the single way to change state: it resets per-state fields, spends energy (stats[6]) on
 * special moves and reloads the animation from stateFrames. Attacks scan Game.actors through
 * enemyIds and propIds, damage every target whose body box overlaps this unit's hit box, and award
 * experience that raises the level. When owner is set, animation, boxes and triggers come from the
 * owner's sprite sheet, offset by owner.getKind(); experience, level and cooldown are static, so
 * every instance shares them, and initialize resets them.
 */
package unnamed;

import media.audio.SoundManager;
import compat.lcdui.Canvas;
import java.util.Vector;

public final class BattleUnit extends SceneActor {

    /**
     * Indexed by state (attrs[3]), and refreshState uses element 0 of the row as the animation
     * index, so setState should only be given states whose row is non-empty (state 100 is skipped
     * there). States 12 and 13 swap animations: state 12 plays animation 13 and state 13 plays
     * animation 12.
     */
    public static final short[][] stateFrames = {
        new short[1], {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11},
        {13}, {12}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {27},
        new short[0], new short[0], new short[0], {31}, new short[0], new short[0],
        new short[0], {34}, {34}, new short[0], {20}, {36}, {37}, {38}, {39}, {40}
    };
    public static int reserveCount = 0;
    public static int experience = 0;
    public static int level = 0;
    /**
     * Ticks of invulnerability and flicker; -1 means inactive. States 20, 33 and 34 set it,
     * updateState lowers it each tick while it is 0 or more, and isBlocking returns false while it
     * is above 0.
     */
    public static int cooldown = -1;
    /**
     * True while the player is browsing levelSequences with the cursor; every setState call clears
     * it.
     */
    public static boolean moving = false;
    /**
     * Holds decimal strings, one per distinct value passed to recordValue.
     */
    public static Vector recordedValues = new Vector();
    static boolean paused2 = false;
    static boolean finished = false;
    // set by EnemyUnit2.canCollideWith when an enemy is hit or killed
    static boolean enemyHit = false;
    static boolean enemyKilled = false;
    static int killCount = 0;
    // column indices into each row of slots
    public static int stateColumn = 0;
    /**
     * When more than one slot completes in the same tick, the one with the higher value here
     * decides the pattern.
     */
    public static int priorityColumn = 1;
    /**
     * Ticks since the last correct key; updateStates zeroes it on each step.
     */
    public static int counterColumn = 2;
    /**
     * 1 keeps a completed slot armed while the last key of its sequence stays held; any other
     * value makes it fire once.
     */
    public static int flagColumn = 3;
    /**
     * Pattern value that a completed slot writes into pattern.
     */
    public static int valueColumn = 4;
    /**
     * The slot restarts when its counter reaches a multiple of this, so this is the number of
     * ticks allowed between keys.
     */
    public static int periodColumn = 5;
    /**
     * Rebuilt on every updateState call: 0 means no input, 1-8 come from direction keys and their
     * diagonals, and larger values come only from completed slots.
     */
    public int pattern;
    /**
     * When non-null, animation data, boxes and damage nibbles are read from this pickup's sprite
     * sheet, and attacks in states 5-7 may become owner.fire calls.
     */
    public ItemPickup owner;
    /**
     * Set when the requested direction is the exact opposite of the current one (attrs[15]);
     * states 1 and 2 then drop back to state 0 instead of turning.
     */
    private boolean aligned = false;
    /**
     * Position 0-2 in the three-hit chain of states 5, 6 and 7.
     */
    private int comboStep = 0;
    /**
     * Hit-chain counter: each hit adds stepSize and rounds down to a multiple of it, and each tick
     * adds 1, so progress / stepSize is the number of chained hits, and the chain ends when 19
     * ticks pass without a hit.
     */
    public int progress = 0;
    public final int stepSize = 20;
    public final int speedFactor = 2;
    /**
     * Experience needed per level: the next level-up happens at (level + 1) * levelStep.
     */
    public final int levelStep = 10000;
    /**
     * Set when the latest attackNearby or attackSecondary struck something; it decides the hit
     * sound and whether a combo may continue.
     */
    boolean acted;
    /**
     * FIRE presses queued during a combo animation; each press that continues the chain uses one.
     */
    int pending;
    /**
     * One row per slot giving the KeyState masks to press in order; slot 0 is empty and disabled.
     */
    public int[][] masks;
    /**
     * Rows follow the column constants above; slot 0 starts at -2, so updateStates and resetSlot
     * never touch it.
     */
    public int[][] slots;
    /**
     * Game.actors index of the enemy currently held by a grab, or -1 when none is held.
     */
    int targetIndex;
    /**
     * Per level, the sprite sheet indices that the cursor selects and that are written into
     * attrs[6].
     */
    short[][] levelSequences;
    short[][] alternateSequences;
    int cursor;
    /**
     * Last confirmed cursor value; setState copies it back into cursor, so unconfirmed browsing is
     * dropped on any state change.
     */
    int savedCursor;
    /**
     * True between the first and second pattern-28 inputs, while an alternate sheet from
     * alternateSequences is in use.
     */
    boolean waiting;

    public BattleUnit() {
        acted = false;
        pending = 0;
        // Rows 1-4 need the same key twice (a double tap), and rows 5-9 need one key.
        masks = new int[][]{new int[0], {65, 65}, {4098, 4098}, {260, 260}, {1032, 1032}, {262656}, {32}, {128}, {2048}, {8192}};
        // Example: row 1 waits for mask 65 twice within 6 ticks and then yields pattern 9; row 5
        // yields 18 with priority 2; rows 6-9 yield 19-22 with priority 5, which beats every other
        // row.
        slots = new int[][]{{-2, -1, 0, 1, 0, 1}, {0, 1, 0, 0, 9, 6}, {0, 1, 0, 0, 10, 6}, {0, 1, 0, 0, 11, 6}, {0, 1, 0, 0, 12, 6}, {0, 2, 0, 0, 18, 1}, {0, 5, 0, 0, 19, 5}, {0, 5, 0, 0, 20, 5}, {0, 5, 0, 0, 21, 5}, {0, 5, 0, 0, 22, 5}};
        targetIndex = -1;
        levelSequences = new short[][]{};
        alternateSequences = new short[][]{};
        cursor = 0;
        savedCursor = 0;
        waiting = false;
    }

    /**
     * Strikes enemies and props on the animation's trigger frame only; on any other tick it
     * returns at once and leaves acted unchanged.
     */
    private void attackNearby() {
        if (!isAnimComplete()) {
            return;
        } else if (!checkTrigger()) {
            return;
        }
        acted = false;
        for (int i = 0; i < Game.enemyCount; i++) {
            SceneActor sp = Game.actors[Game.enemyIds[i]];
            // Enemies are only struck when isDamaged and isBlocking both hold; isBlocking already
            // rules out enemies that are mid-stun or invulnerable.
            if (sp == null || !sp.isDamaged() || !sp.isBlocking()) {
                continue;
            }
            // When cheatMode is set, the overlap test is skipped and every eligible enemy is
            // struck.
            if (!cheatMode && !ResourceLoader.rectsOverlap(getHitBox(), sp.getBodyBox())) {
                continue;
            }
            // && binds tighter than ||, so this is two alternatives. Enemies in states 4-8 roll
            // ResourceLoader.chance at a third of stats[18], and all others at the full value. Both
            // are skipped while Game.player is in state 12. On a roll that succeeds the enemy is
            // put in state 9 and is not struck.
            if ((sp.attrs[3] == 4 || sp.attrs[3] == 5 || sp.attrs[3] == 6 || sp.attrs[3] == 7 || sp.attrs[3] == 8) && ResourceLoader.chance(sp.stats[18] / 3) && Game.player.attrs[3] != 12 || (sp.attrs[3] != 4 && sp.attrs[3] != 5 && sp.attrs[3] != 6 && sp.attrs[3] != 7 && sp.attrs[3] != 8) && ResourceLoader.chance(sp.stats[18]) && Game.player.attrs[3] != 12) {
                sp.setState((short) 9);
                continue;
            }
            // The struck enemy turns according to which of the two x positions (attrs[8]) is
            // greater, and the hit state adds the current frame length to 13.
            sp.animFlag = isGreater(sp.attrs[8], attrs[8]);
            sp.setState((short) (13 + getFrameLength()));
            int v1 = 0;
            if (owner == null) {
                // The third nibble of the current frame's flags scales damage: with a nibble of 3,
                // (3 - 1) * 30 adds 60 to the attacker's stats[8], and a nibble above 3 also
                // shakes the screen.
                v1 = Game.spriteSheets[attrs[6]].getFlagNibble3(attrs[7], animCounter[0]);
            } else {
                v1 = Game.spriteSheets[owner.attrs[6]].getFlagNibble3(attrs[7] + owner.getKind(), animCounter[0]);
            }
            sp.canCollideWith(this, (v1 - 1) * 30);
            if (v1 > 3) {
                Game.screenShake = 6;
            }
            acted = true;
            // The add-then-floor keeps progress on a multiple of stepSize even if ticks had added
            // up to 19 since the last hit; for example, 47 becomes 67 and then 60, which is three
            // hits.
            progress += stepSize;
            progress = progress / stepSize * stepSize;
            // Fires on every tenth chained hit with a bonus of n * n * 100 for n = hits / 10: the
            // tenth hit gives 100 and the twentieth gives 400.
            if ((progress / stepSize) / (10) > 0 && ((progress / stepSize) % (10)) == 0 && (progress % 10) == 0) {
                BattleUnit.addExperience((progress / stepSize) / (10) * ((progress / stepSize) / (10)) * 100);
                Game.showMessage(4, ":" + (progress / stepSize) / (10) * ((progress / stepSize) / (10)) * 100);
            }
            // Attack states 5-13 earn hits * 2 + 2 per hit (the third chained hit gives 8), and
            // state 37 earns a flat 500 per hit.
            switch (attrs[3]) {
                case 5:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 6:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 7:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 8:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 9:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 10:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 11:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 12:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 13:
                    BattleUnit.addExperience((progress / stepSize) * 2 + 2);
                    break;
                case 37:
                    BattleUnit.addExperience(500);
                    break;
            }
            // Energy is refunded only by moves that do not cost energy; the special moves 9, 11,
            // 12 and 13 are excluded.
            if (attrs[3] != 11 && attrs[3] != 12 && attrs[3] != 13 && attrs[3] != 9) {
                addEnergy(60);
            }
        }
        // Props are checked after enemies on the same trigger frame, so acted, and with it the
        // sound choice below, counts hits on either kind.
        attackSecondary();
        // With no owner, a hit plays one of two hit sounds at random and a miss plays the whiff
        // sound; with an owner, no sound is played here.
        final int v = ResourceLoader.randomInt(2);
        if (owner == null) {
            if (acted) {
                if (v == 0) {
                    SoundManager.getInstance().play(9);
                } else {
                    SoundManager.getInstance().play(8);
                }
            } else {
                SoundManager.getInstance().play(7);
            }
        }
    }

    /**
     * Hits props on the same frame as attackNearby, but needs only vertical closeness, isBlocking
     * and box overlap (no isDamaged check), and its damage scale is 20 per nibble step instead of
     * 30.
     */
    private void attackSecondary() {
        for (int i = 0; i < Game.propCount; i++) {
            SceneActor sp = Game.actors[Game.propIds[i]];
            if (sp == null) {
                continue;
            }
            if (!isCloseVertically(sp) || !sp.isBlocking()) {
                continue;
            }
            if (!ResourceLoader.rectsOverlap(getHitBox(), sp.getBodyBox())) {
                continue;
            }
            int v = owner == null ? Game.spriteSheets[attrs[6]].getFlagNibble3(attrs[7], animCounter[0]) : Game.spriteSheets[owner.attrs[6]].getFlagNibble3(attrs[7] + owner.getKind(), animCounter[0]);
            sp.canCollideWith(this, (v - 1) * 20);
            acted = true;
        }
    }

    /**
     * Steps forward and wraps to 0: with a sequence of length 3, the cursor goes 2, then 3, which
     * wraps to 0; with an empty sequence it stays at 0.
     */
    private void advanceCursor() {
        if (cursor < levelSequences[Game.levelIndex].length) {
            cursor++;
        }
        if (cursor >= levelSequences[Game.levelIndex].length) {
            cursor = 0;
        }
    }

    /**
     * Vector.contains compares the strings with equals, so recordValue(7) twice leaves a single
     * "7".
     */
    public final static void recordValue(int n) {
        if (!recordedValues.contains(String.valueOf(n))) {
            recordedValues.addElement(String.valueOf(n));
        }
    }

    /**
     * No cap and no level check here; updateState compares the total against (level + 1) *
     * levelStep each tick.
     */
    public static void addExperience(int v) {
        experience += v;
    }

    /**
     * Passing -1 restarts every slot; in either form, slots marked -2 are left disabled.
     */
    private void resetSlot(int slot) {
        if (slot == -1) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i][stateColumn] != -2) {
                    slots[i][stateColumn] = 0;
                    slots[i][counterColumn] = 0;
                }
            }
            return;
        } else if (slots[slot][stateColumn] != -2) {
            slots[slot][stateColumn] = 0;
            slots[slot][counterColumn] = 0;
        }
    }

    @Override
    public final void paint(Canvas g, int x, int y) {
        // A missing sprite sheet returns before the overlays below, so nothing of this unit is
        // drawn that tick.
        if (owner == null) {
            SpriteSheet sprite = getSpriteSheet();
            if (sprite == null) {
                return;
            } else if (hasClassFlag(4)) {
                // Visible when cooldown is negative or a positive even number, so during a
                // cooldown the sprite flickers every other tick.
                if (cooldown < 0 || cooldown > 0 && (cooldown % 2 == 0)) {
                    sprite.drawCellWithState(g, attrs[7], animCounter[0], x, y, attrs[16] == 0, clipRect);
                }
            } else if ((cooldown < 0 || cooldown > 0 && (cooldown % 2 == 0)) || attrs[3] == 38 || attrs[3] == 20) {
                sprite.drawCommands(g, attrs[7], animCounter[0], x, y, attrs[16] == 0);
            }
        }
        if (owner != null) {
            if (cooldown < 0 || cooldown > 0 && (cooldown % 2 == 0)) {
                // The owner's sheet is drawn at animation attrs[7] + owner.getKind(), and the
                // owner then paints itself on top at the same point.
                owner.getSpriteSheet().drawCommands(g, owner.getKind() + attrs[7], animCounter[0], x, y, attrs[16] == 0);
            }
            owner.paint(g, x, y);
        }
        // While flag 8192 is set, floating texts, the pending item and the attack-sound overlay
        // are all skipped.
        if (!hasFlags(8192)) {
            drawFloatingTexts(g, x, y);
            if (attrs[3] != 8 && !hasClassFlag(8)) {
                hasClassFlag(16);
            }
            drawPendingItem(g, x, y - 50);
            playAttackSound(g, x, y - 55);
        }
        // Effect slot 8 holds the ground effect that setState and updateState place while
        // grounded.
        effects[8].draw(g, x, y);
    }

    @Override
    public final void setState(short state) {
        // Any state change discards cursor browsing (cursor goes back to savedCursor) and leaves
        // moving mode.
        clearEvents();
        moving = false;
        cursor = savedCursor;
        savedState = attrs[3];
        attrs[3] = state;
        stateTick = 0;
        applyFlip();
        applyAnimFlag();
        // Leaving idle state 0 restarts the combo chain.
        switch (savedState) {
            case 0:
                comboStep = 0;
                break;
        }
        switch (attrs[3]) {
            case 1:
                targetIndex = -1;
                break;
            // Entering 5, 6 or 7 sets comboStep to match, so the combo logic in updateState
            // resumes at the right hit, and drops any held target.
            case 5:
                pending = 0;
                comboStep = 0;
                targetIndex = -1;
                break;
            case 6:
                pending = 0;
                comboStep = 1;
                targetIndex = -1;
                break;
            case 7:
                pending = 0;
                comboStep = 2;
                targetIndex = -1;
                break;
            case 9:
                animFlag = flagOf(attrs[16]);
                applyAnimFlag();
                // Special moves need energy of at least a fifth of stats[7]: with stats[7] = 1000
                // and stats[6] = 400, state 9 passes and costs 333, leaving 67, and states 11-13
                // would cost 250.
                if ((stats[6] - stats[7] / 5) < 0) {
                    if (hasFlags(8)) {
                        Game.cooldowns[3] = 0;
                        Game.showMessage(8, "");
                        // not enough energy: fall back to the previous state
                        setState(savedState);
                    }
                    // Returns before refreshState, so a refused move leaves the animation and
                    // stats[2] unchanged unless the fallback setState has already reloaded them.
                    return;
                } else {
                    stats[6] -= stats[7] / 3;
                }
                break;
            case 11:
                animFlag = flagOf(attrs[16]);
                applyAnimFlag();
                if ((stats[6] - stats[7] / 5) < 0) {
                    if (hasFlags(8)) {
                        Game.cooldowns[0] = 0;
                        Game.showMessage(8, "");
                        setState(savedState);
                    }
                    return;
                } else {
                    stats[6] -= stats[7] / 4;
                }
                break;
            case 12:
                animFlag = flagOf(attrs[16]);
                applyAnimFlag();
                if ((stats[6] - stats[7] / 5) < 0) {
                    if (hasFlags(8)) {
                        Game.cooldowns[1] = 0;
                        Game.showMessage(8, "");
                        setState(savedState);
                    }
                    return;
                } else {
                    stats[6] -= stats[7] / 4;
                }
                break;
            case 13:
                animFlag = flagOf(attrs[16]);
                applyAnimFlag();
                if ((stats[6] - stats[7] / 5) < 0) {
                    if (hasFlags(8)) {
                        Game.cooldowns[2] = 0;
                        Game.showMessage(8, "");
                        setState(savedState);
                    }
                    return;
                } else {
                    stats[6] -= stats[7] / 4;
                }
                break;
            case 20:
                // Level-up state 20 starts 40 ticks of flicker and invulnerability, and death
                // states 33 and 34 start 60.
                cooldown = 40;
                break;
            case 25:
                if (owner != null) {
                    owner.onTrigger();
                }
                break;
            case 33:
                cooldown = 60;
                break;
            case 34:
                cooldown = 60;
                break;
        }
        // Must run after the switch so that stateFrames is read for the new state; stats[2] then
        // holds the animation length, which updateState also passes as both step amounts to
        // moveWithCollision.
        refreshState();
        stats[2] = (short) getAnimLength();
        // On the tiles that set grounded, idle and walking states (0 and 1) use ground effect
        // animation 6, and every other state uses 7.
        if (grounded) {
            boolean standing = false;
            switch (attrs[3]) {
                case 0:
                case 1:
                    standing = true;
                    break;
            }
            if (standing) {
                setEffect(8, Game.effectSheet, (short) 6, attrs[8], attrs[9], (byte) -1);
            } else {
                setEffect(8, Game.effectSheet, (short) 7, attrs[8], attrs[9], (byte) -1);
            }
        }
    }

    @Override
    public final boolean isBlocking() {
        // Blocking here means the unit can be hit: it needs flags 16 and 8, no flag 8192, no
        // cooldown, and a state outside the list of grab, throw, death, respawn and scripted
        // states.
        return (stats == null || stats[4] != -1) && hasFlags(16) && hasFlags(8) && !hasFlags(8192) && attrs[3] != 33 && attrs[3] != 20 && attrs[3] != 34 && attrs[3] != 23 && attrs[3] != 25 && attrs[3] != 11 && attrs[3] != 22 && attrs[3] != 37 && attrs[3] != 39 && attrs[3] != 40 && attrs[3] != 41 && attrs[3] != 38 && cooldown <= 0;
    }

    @Override
    public final boolean canCollideWith(SceneActor collider, int extraDamage) {
        // Returns false, and applies no damage, only while flag 8192 is set.
        boolean result = true;
        if (hasFlags(8192)) {
            result = false;
        } else {
            // Damage is the collider's stats[8] plus the extra amount; when health (stats[4])
            // reaches 0 or below, death state 33 starts and flag 16384 is set.
            stats[4] -= (collider.stats[8] + extraDamage);
            if (stats[4] <= 0) {
                setState((short) 33);
                setFlags(16384);
            }
            // Taking a hit releases any grabbed enemy by putting it back in state 1.
            if (targetIndex != -1) {
                Game.actors[targetIndex].setState((short) 1);
                targetIndex = -1;
            }
        }
        return result;
    }

    @Override
    public final byte[][] getFrameTable() {
        return null;
    }

    @Override
    public final void initialize() {
        level = 0;
        // Stat slots as used in this class: 2 move amount, 4 and 5 current and full health, 6 and
        // 7 energy and its maximum, 8 attack, 20 lives.
        stats = new short[22];
        animFlag = attrs[15];
        flipFlag = attrs[16];
        stats[8] = attrs[22];
        stats[4] = stats[5] = attrs[21];
        stats[6] = 0;
        stats[7] = attrs[21];
        stats[21] = attrs[24];
        cooldown = -1;
        savedCursor = 0;
        cursor = 0;
        waiting = false;
        // Nine pending items are queued from the effect sheet, and drawPendingItem in paint draws
        // them above the unit.
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        setPendingItem(Game.effectSheet);
        // Experience and lives carry over from Game only when bonus mode is on and levelIndex is
        // below 7; otherwise the run restarts with 0 experience and 5 lives.
        if (Game.bonusEnabled != 0 && Game.levelIndex < 7) {
            experience = Game.bonusExperience;
            stats[20] = Game.bonusLives;
        } else {
            experience = 0;
            stats[20] = 5;
        }
        // The level is rebuilt from carried experience: 25000 gives level 2, so the next level-up
        // comes at 30000.
        if (experience > 0) {
            level = experience / levelStep;
        }
    }

    @Override
    public final void refreshState() {
        if (attrs[3] != 100) {
            super.setAnimIndex(stateFrames[attrs[3]][0]);
        }
    }

    @Override
    public final boolean updateState() {
        pattern = 0;
        // Combined masks are checked before single ones, so a diagonal is never read as its two
        // parts: 65 with 260 gives 5, while 65 alone gives 1.
        if (KeyState.isMaskSet(65) && KeyState.isMaskSet(260)) {
            pattern = 5;
        } else if (KeyState.isMaskSet(65) && KeyState.isMaskSet(1032)) {
            pattern = 6;
        } else if (KeyState.isMaskSet(4098) && KeyState.isMaskSet(260)) {
            pattern = 7;
        } else if (KeyState.isMaskSet(4098) && KeyState.isMaskSet(1032)) {
            pattern = 8;
        } else if (KeyState.isMaskSet(65)) {
            pattern = 1;
        } else if (KeyState.isMaskSet(4098)) {
            pattern = 2;
        } else if (KeyState.isMaskSet(260)) {
            pattern = 3;
        } else if (KeyState.isMaskSet(1032)) {
            pattern = 4;
        }
        // target starts at slot 0, whose priority is -1, so any completed slot overrides a
        // direction pattern, and resetSlot(0) on that path does nothing because slot 0 stays at
        // -2.
        int target = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot][stateColumn] == -1) {
                if (pattern == 0) {
                    pattern = slots[slot][valueColumn];
                    // A completed slot is consumed at once unless its flag column is 1 and its
                    // last key is still held.
                    if (slots[slot][flagColumn] != 1 || !KeyState.isMaskSet(masks[slot][masks[slot].length - 1])) {
                        resetSlot(slot);
                    }
                    target = slot;
                } else if (slots[slot][priorityColumn] > slots[target][priorityColumn]) {
                    resetSlot(target);
                    pattern = slots[slot][valueColumn];
                    if (slots[slot][flagColumn] != 1 || !KeyState.isMaskSet(masks[slot][masks[slot].length - 1])) {
                        resetSlot(slot);
                    }
                    target = slot;
                }
            } else {
                // Slots partway through a sequence time out: with period 6, the slot restarts once
                // 6 ticks pass without the next key.
                if (slots[slot][stateColumn] >= 0) {
                    slots[slot][counterColumn]++;
                    if (slots[slot][counterColumn] % slots[slot][periodColumn] == 0) {
                        resetSlot(slot);
                    }
                }
            }
        }
        aligned = false;
        // Odd patterns in these groups face flipFlag 0 and even ones face 1; patterns 1, 2, 9, 10
        // and any others leave the facing unchanged.
        switch (pattern) {
            case 3:
            case 5:
            case 7:
            case 11:
            case 13:
            case 15:
                flipFlag = 0;
                break;
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
            case 16:
                flipFlag = 1;
                break;
        }
        switch (pattern) {
            case 1:
            case 9:
                animFlag = 2;
                break;
            case 2:
            case 10:
                animFlag = 3;
                break;
            case 3:
            case 11:
                animFlag = 0;
                break;
            case 4:
            case 12:
                animFlag = 1;
                break;
            case 5:
            case 13:
                animFlag = 4;
                break;
            case 6:
            case 14:
                animFlag = 5;
                break;
            case 7:
            case 15:
                animFlag = 6;
                break;
            case 8:
            case 16:
                animFlag = 7;
                break;
        }
        // Each pair is a direction and its reverse (2 and 3, 0 and 1, 4 and 7, 5 and 6), so
        // aligned means the input points back against attrs[15].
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
        if (attrs[3] != 20 && !muteSound) {
            progress++;
        }
        // After 19 ticks without a hit (progress at k * 20 + 19), the chain of k hits is offered
        // to Game.bestProgress and progress resets; for example, 79 records 3.
        if (progress % stepSize == (stepSize - 1)) {
            if (progress / stepSize > Game.bestProgress) {
                Game.bestProgress = progress / stepSize;
            }
            progress = 0;
        }
        // A level-up waits for the current animation to finish and takes the whole tick: one life
        // is added, state 20 starts unless the unit is in 37, and the else branch is skipped.
        if (experience >= (level + 1) * levelStep && isAnimIdle()) {
            stats[20]++;
            level++;
            if (attrs[3] != 37) {
                setState((short) 20);
            }
            Game.showMessage(1, ":1");
        } else {
            // dealDamage runs on each trigger frame before the state logic, whatever the current
            // state.
            if (isAnimComplete()) {
                dealDamage();
            }
            if (cooldown >= 0) {
                cooldown--;
            }
            // Pattern 27 enters sheet browsing, but only when the level has more than one sheet
            // and energy is full; otherwise message 8 (not enough energy) or message 6 (nothing to
            // browse) is shown.
            if (pattern == 27) {
                boolean v = levelSequences[Game.levelIndex].length > 1;
                if (v) {
                    if (stats[6] < stats[7]) {
                        Game.showMessage(8, "");
                    } else {
                        moving = true;
                        advanceCursor();
                    }
                } else {
                    Game.showMessage(6, "");
                }
            }
            // Pattern 28 toggles the level's alternate sheet: the first input loads it into
            // attrs[6] and starts state 40, and the second starts state 41, which restores the
            // chosen sheet when its animation ends.
            if (!moving && pattern == 28) {
                boolean v = alternateSequences[Game.levelIndex].length != 0;
                if (v) {
                    if (waiting) {
                        setState((short) 41);
                        return false;
                    } else {
                        attrs[6] = alternateSequences[Game.levelIndex][cursor];
                        waiting = true;
                        setState((short) 40);
                        return false;
                    }
                } else {
                    Game.showMessage(5, "");
                }
            }
            // While browsing, left and right patterns move the cursor with wraparound, and pattern
            // 18 confirms; all other state handling is skipped for the tick.
            if (moving) {
                if (pattern == 3 || pattern == 11) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = levelSequences[Game.levelIndex].length - 1;
                    }
                }
                if (pattern == 4 || pattern == 12) {
                    advanceCursor();
                }
                if (pattern == 18) {
                    boolean cursorChanged = true;
                    // savedCursor must be updated before setState(39), because setState copies
                    // savedCursor back into cursor; confirming costs all energy, and confirming
                    // the same sheet only leaves browsing.
                    if (savedCursor != cursor) {
                        savedCursor = cursor;
                        attrs[6] = levelSequences[Game.levelIndex][cursor];
                    } else {
                        cursorChanged = false;
                    }
                    if (cursorChanged) {
                        stats[6] = 0;
                        setState((short) 39);
                        waiting = false;
                    } else {
                        moving = false;
                    }
                }
            } else {
                switch (attrs[3]) {
                    case 1:
                        onState1();
                        break;
                    case 2:
                        // Walking or running against the current direction stops to idle instead
                        // of turning.
                        if (aligned) {
                            setState((short) 0);
                            break;
                        }
                        switch (pattern) {
                            case 0:
                                // With no input, stateTick counts down from -1 and the unit stops
                                // once it drops below -stepSize / 4; that is -6, about six idle
                                // ticks, while still moving meanwhile.
                                if (stateTick > 0) {
                                    stateTick = -1;
                                } else {
                                    stateTick--;
                                }
                                if (stateTick < -stepSize / 4) {
                                    setState((short) 0);
                                }
                                moveWithCollision(attrs[15], stats[2], stats[2]);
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
                                moveWithCollision(attrs[15], stats[2], stats[2]);
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                if (attrs[15] != animFlag) {
                                    applyFlip();
                                    applyAnimFlag();
                                }
                                moveWithCollision(attrs[15], stats[2], stats[2]);
                                break;
                            case 17:
                                setState((short) 4);
                                break;
                            case 18:
                                // FIRE over an item picks it up (state 19) instead of attacking;
                                // only the first overlapping item is applied, to Game.player.
                                boolean picked = false;
                                for (int i = 0; i < Game.itemCount; i++) {
                                    ItemPickup pi = (ItemPickup) Game.getActor(Game.itemIds[i]);
                                    if (pi != null && pi.isHitting(this)) {
                                        pi.applyEffect(Game.player);
                                        picked = true;
                                        break;
                                    }
                                }
                                if (!picked) {
                                    setState((short) 5);
                                } else {
                                    setState((short) 19);
                                }
                                break;
                            case 19:
                                setState((short) 11);
                                break;
                            case 20:
                                setState((short) 12);
                                break;
                            case 21:
                                setState((short) 13);
                                break;
                            case 22:
                                setState((short) 9);
                                break;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        if (isAnimComplete()) {
                            // On the trigger frame, a melee strike happens unless the owner has
                            // stats[13] of 0 or more; in that case the owner fires from the hit
                            // box x position, with the vertical distance between hit box and unit
                            // as the last argument.
                            if (owner == null || owner.stats[13] < 0) {
                                attackNearby();
                            } else {
                                if (owner != null && checkTrigger()) {
                                    short hitX = getHitBox()[0];
                                    short hitY = getHitBox()[1];
                                    owner.fire(attrs[16] == 0, hitX, attrs[9], Math.abs(hitY - attrs[9]));
                                }
                            }
                            animFlag = flagOf(attrs[16]);
                            applyAnimFlag();
                        }
                        switch (pattern) {
                            case 0:
                                // When a combo animation ends with no input, the chain continues
                                // only if this hit landed and a press is queued; after the third
                                // hit (comboStep above 2) it returns to idle.
                                if (isAnimIdle()) {
                                    if (acted && pending > 0) {
                                        pending--;
                                        comboStep++;
                                        if (comboStep > 2) {
                                            comboStep = 0;
                                            setState((short) 0);
                                        } else {
                                            setState((short) (5 + (comboStep)));
                                        }
                                    } else {
                                        setState((short) 0);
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
                                if (isAnimIdle()) {
                                    setState((short) 1);
                                }
                                if (attrs[15] != animFlag) {
                                    applyFlip();
                                    applyAnimFlag();
                                }
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                if (isAnimIdle()) {
                                    setState((short) 2);
                                }
                                if (attrs[15] != animFlag) {
                                    applyFlip();
                                    applyAnimFlag();
                                }
                                break;
                            case 17:
                                setState((short) 3);
                                break;
                            case 18:
                                // Each tick with FIRE adds to the queue; at animation end a landed
                                // hit moves to the next combo state, and a miss or empty queue
                                // restarts at state 5. From state 7, the chain wraps to 5.
                                pending++;
                                if (isAnimIdle()) {
                                    if (acted && pending > 0) {
                                        pending--;
                                        comboStep++;
                                    } else {
                                        comboStep = 0;
                                    }
                                    if (comboStep > 2) {
                                        comboStep = 0;
                                        setState((short) (5 + (comboStep)));
                                    } else {
                                        setState((short) (5 + (comboStep)));
                                    }
                                }
                                break;
                            case 19:
                                setState((short) 11);
                                break;
                            case 20:
                                setState((short) 12);
                                break;
                            case 21:
                                setState((short) 13);
                                break;
                            case 22:
                                setState((short) 9);
                                break;
                        }
                        break;
                    case 9:
                        // Special moves call attackNearby every tick, but it acts only on trigger
                        // frames, so damage comes at the frames the sheet marks.
                        stateTick++;
                        attackNearby();
                        switch (pattern) {
                            case 0:
                                if (isAnimIdle()) {
                                    setState((short) 0);
                                }
                                moveWithCollision(attrs[15], stats[2], stats[2]);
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
                                moveWithCollision(attrs[15], stats[2], stats[2]);
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                if (isAnimIdle()) {
                                    setState((short) 2);
                                }
                                if (attrs[15] != animFlag) {
                                    applyFlip();
                                    applyAnimFlag();
                                }
                                moveWithCollision(attrs[15], stats[2], stats[2]);
                                break;
                            case 17:
                                if (isAnimIdle()) {
                                    setState((short) 0);
                                }
                                break;
                            case 18:
                                if (isAnimIdle()) {
                                    setState((short) 0);
                                }
                                break;
                            case 19:
                                if (isAnimIdle()) {
                                    setState((short) 0);
                                }
                                break;
                            case 20:
                                if (isAnimIdle()) {
                                    setState((short) 0);
                                }
                                break;
                            case 21:
                                if (isAnimIdle()) {
                                    setState((short) 0);
                                }
                                break;
                        }
                        break;
                    case 11:
                        stateTick++;
                        switch (pattern) {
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
                                break;
                        }
                        attackNearby();
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 12:
                        stateTick++;
                        switch (pattern) {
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
                                break;
                        }
                        // Screen shake and blackout are tied to animation frames 2 and 8 of this
                        // move.
                        if (isAnimAt((short) 2)) {
                            Game.screenShake = 6;
                        }
                        if (isAnimAt((short) 8)) {
                            blackout = true;
                        }
                        attackNearby();
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 13:
                        stateTick++;
                        switch (pattern) {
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
                                break;
                        }
                        attackNearby();
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 14:
                        // Holding a grabbed enemy: FIRE throws it.
                        if (pattern == 18) {
                            setState((short) 18);
                        }
                        break;
                    case 18:
                        // On the throw's trigger frame, the held enemy is placed one pixel in
                        // front and one above, faces the same way, enters state 20 and takes
                        // damage at 20 per nibble step.
                        if (isAnimComplete() && targetIndex != -1) {
                            Game.actors[targetIndex].animFlag = flagOf(attrs[16]);
                            Game.actors[targetIndex].flipFlag = (short) attrs[16];
                            if (attrs[16] == 0) {
                                Game.actors[targetIndex].attrs[8] = (short) (attrs[8] - 1);
                            } else {
                                Game.actors[targetIndex].attrs[8] = (short) (attrs[8] + 1);
                            }
                            Game.actors[targetIndex].attrs[9] = (short) (attrs[9] - 1);
                            Game.actors[targetIndex].setState((short) 20);
                            int v1;
                            if (owner == null) {
                                v1 = Game.spriteSheets[attrs[6]].getFlagNibble3(attrs[7], animCounter[0]);
                            } else {
                                v1 = Game.spriteSheets[owner.attrs[6]].getFlagNibble3(attrs[7] + owner.getKind(), animCounter[0]);
                            }
                            Game.actors[targetIndex].canCollideWith(this, (v1 - 1) * 20);
                        }
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        switch (pattern) {
                            case 20:
                                setState((short) 12);
                                break;
                        }
                        break;
                    case 19:
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        break;
                    case 20:
                        attackNearby();
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        break;
                    case 21:
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        // Any input, including a direction, ends the idle animation at once.
                        if (pattern > 0) {
                            setState((short) 0);
                        }
                        break;
                    case 22:
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        attackNearby();
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 23:
                    case 24:
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 25:
                        if (isAnimIdle()) {
                            setState((short) 22);
                        }
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 0:
                        switch (pattern) {
                            case 0:
                                stateTick++;
                                // After more than stepSize * 2 (40) ticks without input, idle
                                // changes to the idle animation state 21.
                                if (stateTick > stepSize * 2) {
                                    setState((short) 21);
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
                                if (attrs[15] != animFlag) {
                                    applyFlip();
                                    applyAnimFlag();
                                    setState((short) 1);
                                    break;
                                }
                                setState((short) 1);
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                setState((short) 2);
                                break;
                            case 17:
                                setState((short) 3);
                                break;
                            case 18:
                                boolean pickedUp = false;
                                for (int i = 0; i < Game.itemCount; i++) {
                                    ItemPickup pi = (ItemPickup) Game.getActor(Game.itemIds[i]);
                                    if (pi != null && pi.isHitting(this)) {
                                        pi.applyEffect(Game.player);
                                        pickedUp = true;
                                        break;
                                    }
                                }
                                if (!pickedUp) {
                                    setState((short) 5);
                                } else {
                                    setState((short) 19);
                                }
                                break;
                            case 19:
                                setState((short) 11);
                                break;
                            case 20:
                                setState((short) 12);
                                break;
                            case 21:
                                setState((short) 13);
                                break;
                            case 22:
                                setState((short) 9);
                                break;
                        }
                        break;
                    case 29:
                        if (isAnimIdle()) {
                            setState((short) 22);
                        }
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 33:
                    case 34:
                        onStunned();
                        break;
                    case 36:
                        // Sets attack to the base value plus 5000 and lives to 10 for as long as
                        // this state runs.
                        stats[8] = (short) (attrs[22] + 5000);
                        stats[20] = 10;
                        attackNearby();
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        break;
                    case 37:
                        // Every input forces move amount 12 and one of three facings (5, 1 or 7),
                        // so this state keeps moving and attacking whatever the input.
                        switch (pattern) {
                            case 1:
                            case 6:
                            case 9:
                            case 14:
                                stats[2] = 12;
                                animFlag = 5;
                                applyAnimFlag();
                                break;
                            case 0:
                                stats[2] = 12;
                                animFlag = 1;
                                applyAnimFlag();
                                break;
                            case 2:
                            case 8:
                            case 10:
                            case 16:
                                stats[2] = 12;
                                animFlag = 7;
                                applyAnimFlag();
                                break;
                            case 4:
                            case 12:
                                stats[2] = 12;
                                animFlag = 1;
                                applyAnimFlag();
                                break;
                            case 3:
                            case 11:
                                stats[2] = 12;
                                animFlag = 1;
                                applyAnimFlag();
                                break;
                            case 7:
                            case 15:
                                stats[2] = 12;
                                animFlag = 7;
                                applyAnimFlag();
                                break;
                            case 5:
                            case 13:
                                stats[2] = 12;
                                animFlag = 5;
                                applyAnimFlag();
                                break;
                        }
                        attackNearby();
                        moveWithCollision(attrs[15], stats[2], stats[2]);
                        break;
                    case 38:
                        stats[6] = stats[7];
                        // The respawn puts the unit at the view x plus 240, unless tile layer 2
                        // there is 1, and refills energy every tick of the state.
                        if (Game.tileMap.getLayerAtPixel((byte) 2, TileMap.cameraX + 240, attrs[9]) != 1) {
                            attrs[8] = (short) (TileMap.cameraX + 240);
                        }
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        attackNearby();
                        break;
                    case 39:
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        break;
                    case 40:
                        if (isAnimIdle()) {
                            setState((short) 0);
                        }
                        break;
                    case 41:
                        if (isAnimIdle()) {
                            setState((short) 0);
                            attrs[6] = levelSequences[Game.levelIndex][cursor];
                            waiting = false;
                        }
                        break;
                    case 100:
                        onState100();
                        break;
                }
                // A trigger frame where nothing was hit moves animCounter[1] on by the frame
                // delay.
                if (isAnimComplete() && !acted) {
                    animCounter[1] += getFrameDelay();
                }
                // Entering layer-3 tiles sets grounded and paused once and places ground effect 6;
                // outside them both are cleared and the effect is updated every tick with a final
                // argument of 0.
                if (Game.tileMap.getLayerAtPixel((byte) 2, attrs[8], attrs[9]) == 3) {
                    if (!grounded) {
                        paused = true;
                        grounded = true;
                        setEffect(8, Game.effectSheet, (short) 6, attrs[8], attrs[9], (byte) -1);
                    }
                } else {
                    paused = false;
                    grounded = false;
                    setEffect(8, Game.effectSheet, (short) 6, attrs[8], attrs[9], (byte) 0);
                }
            }
        }
        return false;
    }

    @Override
    public final void onStunned() {
        // Acts when the death animation ends: the last life (stats[20] at 1 or below) goes to 0
        // and Game mode 1 starts; otherwise a life is spent, health is refilled and respawn state
        // 38 begins.
        if (isAnimIdle()) {
            if ((stats[20] - 1) <= 0) {
                stats[20]--;
                Game.setMode((byte) 1);
            } else {
                stats[20]--;
                stats[4] = stats[5];
                setState((short) 38);
            }
        }
        // The unit keeps moving in its current direction throughout the death animation.
        moveWithCollision(attrs[15], stats[2], stats[2]);
    }

    @Override
    public final void onState1() {
        // On a trigger frame with nothing held, the first enemy that is vertically close,
        // damageable, blocking and overlapping is grabbed: it faces this unit, enters state 10, is
        // placed one pixel in front and one above, and this unit enters hold state 14.
        if (isAnimComplete() && targetIndex == -1) {
            boolean found = false;
            targetIndex = -1;
            for (int i = 0; i < Game.enemyCount; i++) {
                if (Game.actors[Game.enemyIds[i]] != null && isCloseY(Game.actors[Game.enemyIds[i]]) && Game.actors[Game.enemyIds[i]].isDamaged() && Game.actors[Game.enemyIds[i]].isBlocking() && ResourceLoader.rectsOverlap(getHitBox(), Game.actors[Game.enemyIds[i]].getBodyBox())) {
                    targetIndex = Game.enemyIds[i];
                    found = true;
                    break;
                }
            }
            if (found) {
                Game.actors[targetIndex].flipFlag = (short) ((attrs[16] == 0) ? 1 : 0);
                Game.actors[targetIndex].setState((short) 10);
                if (attrs[16] == 0) {
                    Game.actors[targetIndex].attrs[8] = (short) (attrs[8] - 1);
                } else {
                    Game.actors[targetIndex].attrs[8] = (short) (attrs[8] + 1);
                }
                Game.actors[targetIndex].attrs[9] = (short) (attrs[9] - 1);
                setState((short) 14);
                return;
            }
        }
        // Without a grab, walking works like state 2 but with no idle countdown: no input stops at
        // once, and the double-tap patterns 9-16 are ignored here.
        if (aligned) {
            setState((short) 0);
        } else {
            switch (pattern) {
                case 0:
                    setState((short) 0);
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
                    moveWithCollision(attrs[15], stats[2], stats[2]);
                    break;
                case 17:
                    setState((short) 3);
                    break;
                case 18:
                    boolean picked = false;
                    for (int i = 0; i < Game.itemCount; i++) {
                        ItemPickup pi = (ItemPickup) Game.getActor(Game.itemIds[i]);
                        if (pi != null && pi.isHitting(this)) {
                            pi.applyEffect(Game.player);
                            picked = true;
                            break;
                        }
                    }
                    if (!picked) {
                        setState((short) 5);
                    } else {
                        setState((short) 19);
                    }
                    break;
                case 19:
                    setState((short) 11);
                    break;
                case 20:
                    setState((short) 12);
                    break;
                case 21:
                    setState((short) 13);
                    break;
                case 22:
                    setState((short) 9);
                    break;
            }
        }
    }

    @Override
    public final void onState100() {
        // Direction codes, as the clamps below show: 0 lowers x, 1 raises x, 2 lowers y and 3
        // raises y. X is resolved before y, and at the exact target the default is 1.
        int direction = 1;
        if (attrs[8] >= targetX) {
            if (attrs[8] > targetX) {
                direction = 0;
            } else if (attrs[9] < targetY) {
                direction = 3;
            } else if (attrs[9] > targetY) {
                direction = 2;
            }
        }
        if (direction != attrs[15]) {
            setDirection((short) direction);
        }
        flipFlag = isMovingType((short) direction);
        applyFlip();
        // age counts moves blocked by collision; four of them end the walk even if the target was
        // not reached.
        if (!moveWithCollision(attrs[15], 0, 0)) {
            age++;
        }
        // An overshoot is clamped to the target: at x 100 with target 103, a step to 106 sets x to
        // 103.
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
        // On arrival or after four blocked moves, the unit idles, restores the direction stored in
        // spawnDelay and, if flag 2048 was set, clears it and lowers spawnCounter by one.
        if (age >= 4
                || (attrs[8] == targetX && attrs[9] == targetY)) {
            setState((short) 0);
            setDirection(spawnDelay);
            flipFlag = isMovingType(spawnDelay);
            applyFlip();
            if (hasFlags(2048)) {
                clearFlags(2048);
                spawnCounter--;
            }
        }
    }

    @Override
    public final boolean isAnimComplete() {
        boolean result = true;
        if (owner == null) {
            result = super.isAnimComplete();
        } else {
            // With an owner, the current tick is a trigger frame only at the first tick of a frame
            // (animCounter[1] is 0) whose flag bit is set in the owner's sheet.
            boolean v = Game.spriteSheets[owner.attrs[6]].hasFlagBit(attrs[7] + owner.getKind(), animCounter[0]);
            if (animCounter[1] != 0 || !v) {
                result = false;
            }
        }
        return result;
    }

    /**
     * With an owner, setFlagsFrames runs on the first tick of a frame, as without one. Only a
     * nibble of 1-7 while animCounter[1] is 0 counts as a trigger.
     */
    @Override
    public final boolean checkTrigger() {
        boolean result = true;
        if (owner == null) {
            result = super.checkTrigger();
        } else {
            int v1 = Game.spriteSheets[owner.attrs[6]].getFlagNibble3(attrs[7] + owner.getKind(), animCounter[0]);
            if (animCounter[1] == 0) {
                toggleCheat(v1);
            }
            if (animCounter[1] != 0 || v1 <= 0 || v1 >= 8) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public final int getFrameData() {
        int result = 0;
        if (owner == null) {
            result = super.getFrameData();
        } else {
            // With an owner, the second nibble of the frame flags comes from the owner's sheet at
            // attrs[7] + owner.getKind().
            result = Game.spriteSheets[owner.attrs[6]].getFlagNibble2(attrs[7] + owner.getKind(), animCounter[0]);
        }
        return result;
    }

    @Override
    public final short[] getHitBox() {
        short[] result;
        if (owner == null) {
            result = super.getHitBox();
        } else {
            // Region type 2 is the hit box; when attrs[16] is 0 and the box is not zero at both
            // elements 0 and 2, those edges are mirrored around the unit. For example, 5 and 20
            // become -20 and -5. The box is then offset to the unit's position.
            result = Game.spriteSheets[owner.attrs[6]].getRegion((byte) 2, attrs[7] + owner.getKind(), animCounter[0]);
            if (!(result[0] == 0 && result[0] == result[2]) && attrs[16] == 0) {
                short v = result[0];
                result[0] = (short) -result[2];
                result[2] = (short) -v;
            }
            ResourceLoader.offsetBox(result, attrs[8], attrs[9]);
        }
        return result;
    }

    @Override
    public final short[] getBodyBox() {
        short[] result;
        if (owner == null) {
            result = super.getBodyBox();
        } else {
            // Region type 1 is the body box, mirrored and offset the same way as the hit box.
            result = Game.spriteSheets[owner.attrs[6]].getRegion((byte) 1, attrs[7] + owner.getKind(), animCounter[0]);
            if (!(result[0] == 0 && result[0] == result[2]) && attrs[16] == 0) {
                short v = result[0];
                result[0] = (short) -result[2];
                result[2] = (short) -v;
            }
            ResourceLoader.offsetBox(result, attrs[8], attrs[9]);
        }
        return result;
    }

    @Override
    public final void advanceAnim() {
        if (owner == null) {
            super.advanceAnim();
        } else {
            short index = owner.attrs[6];
            short id = (short) (attrs[7] + owner.getKind());
            // Sheet index 0 and negative animation ids are never advanced, and a missing sheet
            // leaves animCounter unchanged.
            if (index > 0 && id >= 0) {
                SpriteSheet sprite = Game.spriteSheets[index];
                if (sprite != null) {
                    sprite.advanceFrame(id, animCounter);
                }
            }
        }
    }

    @Override
    public final int getAnimLength() {
        int result = 0;
        if (owner == null) {
            result = super.getAnimLength();
        } else {
            // With an owner, the total duration of the owner's animation is used; setState stores
            // it in stats[2].
            result = Game.spriteSheets[owner.attrs[6]].getTotalDuration(attrs[7] + owner.getKind());
        }
        return result;
    }

    @Override
    public final int getFrameLength() {
        int result = 0;
        if (owner == null) {
            // Both branches read the current frame's duration directly from Game.spriteSheets.
            result = Game.spriteSheets[attrs[6]].getFrameDuration(attrs[7], animCounter[0]);
        } else {
            result = Game.spriteSheets[owner.attrs[6]].getFrameDuration(attrs[7] + owner.getKind(), animCounter[0]);
        }
        return result;
    }

    /**
     * Advances key sequences: each call with the expected mask pressed moves a slot one step and
     * zeroes its counter, and any call without it restarts the slot. With masks {65, 65}, two
     * calls in a row pressing 65 leave the slot at -1 for updateState to consume.
     */
    public final void updateStates() {
        for (int i = 0; i < slots.length; i++) {
            int step = slots[i][stateColumn];
            if (step >= 0) {
                if (KeyState.isPressed(masks[i][step])) {
                    slots[i][stateColumn]++;
                    slots[i][counterColumn] = 0;
                    if (slots[i][stateColumn] >= masks[i].length) {
                        slots[i][stateColumn] = -1;
                    }
                } else {
                    resetSlot(i);
                }
            }
        }
    }

    /**
     * Skipped entirely while flag 8192 is set; otherwise the owner's trigger runs first, and the
     * death check is the same as in canCollideWith.
     */
    public final void applyDamageOverTime() {
        if (!hasFlags(8192)) {
            if (owner != null) {
                owner.onTrigger();
            }
            stats[4] -= 50000;
            if (stats[4] <= 0) {
                setState((short) 33);
                setFlags(16384);
            }
        }
    }
}
