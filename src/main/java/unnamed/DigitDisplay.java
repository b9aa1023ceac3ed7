/*
 * Scene actor that paints nothing, always blocks and never updates; setState keeps the old state
 * in savedState, resets stateTick, and picks animation 0, 1 or 2 from stateFrames for state 0, 1
 * or 2.
 */
package unnamed;

import compat.lcdui.Canvas;

public final class DigitDisplay extends SceneActor {

	public static final short[][] stateFrames = {
			new short[1],
			{1},
			{2}
	};

	public DigitDisplay() {
	}

	@Override
	public final void paint(Canvas canvas, int x, int y) {
	}

	@Override
	public final void setState(short state) {
		savedState = attrs[3];
		attrs[3] = state;
		stateTick = 0;
		refreshState();
	}

	@Override
	public final boolean isBlocking() {
		return true;
	}

	@Override
	public final byte[][] getFrameTable() {
		return null;
	}

	@Override
	public final void initialize() {
	}

	@Override
	public final void refreshState() {
		System.out.println(attrs[3]);
		// attrs[3] must be 0, 1 or 2. Any other value indexes past stateFrames.
		setAnimIndex(stateFrames[attrs[3]][0]);
	}

	@Override
	public final boolean updateState() {
		return false;
	}
}
