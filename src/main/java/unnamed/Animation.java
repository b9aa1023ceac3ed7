/*
 * Plays a sprite animation a set number of times: each draw advances the two-slot frame state
 * through Game.spriteSheets[type], draws frame 0, and counts a loop each time both slots return to
 * zero. draw returns true once no repeats remain.
 */
package unnamed;

import compat.lcdui.Canvas;

public final class Animation {
	public short frame[] = new short[2];
	short type;
	short spriteId;
	int startX;
	int startY;
	boolean fixedPosition;
	int progress;
	int offsetX;
	int offsetY;
	/**
	 * Starts at 0, which makes draw return true without drawing until the caller sets a count.
	 */
	public int repeatsLeft;

	
	public Animation(short animType) {
		type = 0;
		spriteId = 0;
		startX = -100;
		startY = -100;
		progress = 0;
		offsetX = 0;
		offsetY = 0;
		type = animType;
		spriteId = 31;
		reset();
		startX = 450;
		startY = 35;
		offsetX = 0;
		offsetY = 0;
		fixedPosition = false;
		repeatsLeft = 0;
		progress = 100;
	}
	public final void reset() {
		frame[1] = 0;
		frame[0] = 0;
	}
	public final boolean draw(Canvas canvas, int x, int y) {
		boolean	finished = true;
		
		if(this.repeatsLeft==0){
			return finished;
		}
		if(progress==100){
		Game.spriteSheets[type].advanceFrame(spriteId, frame);
		try {
			Game.spriteSheets[type].drawCommands(canvas, spriteId, frame[0],
												(fixedPosition)?(startX - TileMap.cameraX): (x + offsetX),
												(fixedPosition)?(startY - TileMap.cameraY): (y + offsetY), false
					);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		
		if (frame[0] == 0 && frame[1] == 0) {
			repeatsLeft--;
			if (repeatsLeft == 0) return finished;
		}
		}
		
		return !finished;
	}
}
