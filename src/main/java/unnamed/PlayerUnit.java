/*
 * Non-blocking trigger actor: updateState activates it when the player's point at attrs 8 and 9
 * lies inside its extra-attrs area, or on every check after lock(), unless it is already
 * Game.activeTrigger.
 */
package unnamed;

public final class PlayerUnit extends SceneActor {

	private boolean locked;

	public PlayerUnit() {
	}

	@Override
	public final boolean isBlocking() {
		return false;
	}

	@Override
	public final byte[][] getFrameTable() {
		return new byte[][]{actorTypeIds, new byte[0]};
	}

	@Override
	public final void initialize() {
	}

	@Override
	public final void refreshState() {
	}

	@Override
	public final boolean updateState() {
		boolean success = true;
		if (Game.activeTrigger != this) {
			BattleUnit battleUnit = Game.player;
			short[] extraAttrs = getExtraAttrs();
			if (locked || ResourceLoader.containsPoint(battleUnit.attrs[8], battleUnit.attrs[9], extraAttrs)) {
				activate();
				return success;
			}
		}
		return false;
	}

	public final void lock() {
		locked = true;
	}
}
