/*
 * Acts as an invisible scene actor that controls a wave of registered units. startWave resets two
 * spawn timers, sets the active area and music, activates units that have no trigger kind, and
 * calls setGroundFlags on itself. updateState does work only while flag 8 is set. Each tick it
 * runs checkTriggers, counts the timers down and picks a spawnIndex when every unit is gone or a
 * timer expires. That choice starts an end countdown in stats[28]; when the countdown runs out,
 * the spawner clears its ground flags and sets flag 8192.
 */
package unnamed;

import compat.lcdui.Canvas;

public final class WaveSpawner extends SceneActor {
    public byte spawnIndex;
    /**
     * Fixed capacity: registrations beyond 127 are dropped without notice.
     */
    private short[] spawnedIds = new short[127];
    private short spawnCount2;

    public final void registerSpawn(SceneActor sceneActor) {
        // attrs[1] is the id later passed to Game.getActor.
        short unitId = sceneActor.attrs[1];
        if (spawnCount2 < spawnedIds.length) {
            spawnedIds[spawnCount2++] = unitId;
        }
    }

    public final void checkTriggers(boolean forceTick) {
        for (int i = 0; i < spawnCount2; i++) {
            SceneActor unit = Game.getActor(spawnedIds[i]);
            // Skips units with flag 8192 or 8, and units with flag 16 unless their kind is 5. A
            // forced tick checks only kind 1.
            if (unit != null && !unit.hasFlags(8192) && !unit.hasFlags(8) && (!unit.hasFlags(16) || unit.attrs[17] == 5) && (!forceTick || unit.attrs[17] == 1)) {
                // attrs[17] selects the trigger kind
                switch (unit.attrs[17]) {
                case 1:
                    if (ResourceLoader.rectsOverlap(Game.screenBounds, unit.getExtraAttrs())) {
                        unit.setGroundFlags();
                    }
                    break;
                case 2:
                    SceneActor linked = Game.getActor(unit.attrs[19]);
                    if (linked != null && linked.hasFlags(8192)) {
                        unit.setGroundFlags();
                    }
                    break;
                case 3:
                    // attrs[18] = 7 gives 7000 / 70 = 100, so the trigger fires once stateTick
                    // reaches 100.
                    if (stateTick >= unit.attrs[18] * 1000 / 70) {
                        unit.setGroundFlags();
                    }
                    break;
                case 4:
                    SceneActor other = Game.getActor(unit.attrs[19]);
                    // Fires when the linked actor's stats[4] drops below attrs[18].
                    if (other != null && other.stats[4] < unit.attrs[18]) {
                        unit.setGroundFlags();
                    }
                    break;
                case 5:
                    if (ResourceLoader.rectsOverlap(Game.player.getBodyBox(), unit.getExtraAttrs())) {
                        unit.setGroundFlags();
                    }
                    break;
                }
            }
        }
        return;
    }

    @Override
    public final void paint(Canvas image, int xOffset, int yOffset) {}

    @Override
    public final void setAttributes(short[] attrs) {
        super.setAttributes(attrs);
        return;
    }

    @Override
    public final boolean isBlocking() {
        return false;
    }

    @Override
    public final byte[][] getFrameTable() {
        return null;
    }

    @Override
    public final void initialize() {
        // Times in attrs become ticks through * 1000 / Game.frameDelay; 3 with frameDelay 50 gives
        // 60.
        stats = new short[29];
        stats[19] = attrs[15];
        stats[20] = attrs[16];
        stats[21] = attrs[17];
        stats[22] = (short)(attrs[18] * 1000 / Game.frameDelay);
        stats[23] = (short)(attrs[19] * 1000 / Game.frameDelay);
        stats[24] = attrs[20];
        stats[27] = (short)(attrs[21] * 1000 / Game.frameDelay);
        return;
    }

    @Override
    public final void refreshState() {}

    public final void startWave() {
        // A spawner that is already running or has finished does not restart.
        if (hasFlags(8) || hasFlags(8192)) {
            return;
        }
        stateTick = 0;
        // Both spawn timers start at their full period.
        stats[25] = stats[22];
        stats[26] = stats[23];
        Game.setActiveArea(getExtraAttrs());
        // stats[20] == 1 picks track 15; any other value picks 14.
        Game.playTrack(stats[20] == 1 ? 15 : 14);
        for (int i = 0; i < spawnCount2; i++) {
            SceneActor unit = Game.getActor(spawnedIds[i]);
            if (unit != null && !unit.hasFlags(8192) && unit.attrs[17] == 0) {
                unit.setGroundFlags();
            }
        }
        setGroundFlags();
        Game.currentWave = this;
        return;
    }

    @Override
    public final boolean updateState() {
        boolean active = false;
        if (!hasFlags(8)) {
            return active;
        }
        if (tryRemove()) {
            return active;
        }
        stateTick++;
        checkTriggers(false);
        // stats[28] counts down to the end of the wave once it has been triggered
        if (stats[28] > 0) {
            stats[28]--;
            // Reaching zero ends the wave and returns true once. While the countdown runs, the
            // timers and spawn checks are skipped.
            if (stats[28] == 0) {
                clearGroundFlags();
                setFlags(8192);
                active = true;
            }
            return active;
        }
        if (stats[25] > 0) {
            stats[25]--;
        }
        if (stats[26] > 0) {
            stats[26]--;
        }
        spawnIndex = -1;
        boolean allDead = false;
        // With no registered units allDead stays false, so only the timers can pick a spawnIndex.
        // Units whose lookup returns null count as gone.
        if (spawnCount2 != 0) {
            allDead = true;
            for (int i = 0; i < spawnCount2; i++) {
                SceneActor unit = Game.getActor(spawnedIds[i]);
                if (unit != null && !unit.hasFlags(8192) && unit.hasFlags(512)) {
                    allDead = false;
                    break;
                }
            }
        }
        // Priority order: all units gone gives 0, then an expired first timer gives 1, then an
        // expired second timer gives 2. A timer counts only when its period is positive.
        if (allDead) {
            spawnIndex = 0;
        } else if (stats[22] > 0 && stats[25] == 0) {
            spawnIndex = 1;
        } else if (stats[23] > 0 && stats[26] == 0) {
            spawnIndex = 2;
        }
        if (spawnIndex != -1) {
            // When stats[21] is 1, the remaining units are switched to a state chosen by their
            // type.
            if (stats[21] == 1) {
                for (int i = 0; i < spawnCount2; i++) {
                    SceneActor unit = Game.getActor(spawnedIds[i]);
                    if (unit != null && !unit.hasFlags(8192)) {
                        if (unit instanceof EnemyUnit2) {
                            unit.setState((short)12);
                        }
                        if (unit instanceof EnemyUnit) {
                            unit.setState((short)7);
                        }
                    }
                }
            }
            // A delay of zero or less still waits one tick, so the wave ends on the next update.
            if (stats[27] <= 0) {
                stats[28] = 1;
            } else {
                stats[28] = stats[27];
            }
            setFlags(16384);
        }
        return active;
    }
}
