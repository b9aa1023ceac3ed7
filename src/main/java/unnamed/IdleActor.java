package unnamed;

// actor without logic of its own; each update only tries to remove it
public final class IdleActor extends SceneActor {
	@Override
	public final boolean isBlocking() { return false; }
	@Override
	public final byte[][] getFrameTable() { return null; }
	@Override
	public final void initialize() {}
	@Override
	public final void refreshState() {}

	/**
	 * Keeps calling tryRemove until the animation is idle and removal succeeds.
	 */
	@Override
	public final boolean updateState() { tryRemove(); return false; }
}
