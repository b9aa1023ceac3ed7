/*
 * SceneActor is the base of every scene actor. It holds the shared cheat and display toggles,
 * keeps each actor's state in the attrs array, and drives sprite animation counters through
 * Game.spriteSheets. It moves actors with tile and actor collision, plays time-keyed position
 * scripts, and draws floating numbers and event icons. Indices used here include attrs[0] class,
 * attrs[2] flag bits, attrs[3] state, attrs[6] sprite sheet, attrs[7] animation, attrs[15]
 * direction and attrs[16] facing. setAttributes must run before any method that reads attrs, and
 * subclasses supply initialize, refreshState, isBlocking, getFrameTable and the state hooks that
 * updateState calls.
 */
package unnamed;

import compat.lcdui.Canvas;
import java.util.Vector;

// This abstract class contains the properties and methods common to all actors
public abstract class SceneActor {
	// methods and values common to all actors
	// attrs holds each actor's state, flags and position
	// attrs[8] records an actor's x position
	// attrs[9] records an actor's y position

	public static byte spawnCounter;
	public static final short[] collisionOffsets = { -10, -10, 4, 4 };
	public static final byte[] actorTypeIds = { 2, 3, 4, 7, 8, 9, 15 };

	public static boolean cheatMode = false;
	public static boolean fastMode = false;
	public static boolean debugHitbox = false;
	public static boolean showInfo = false;
	public static boolean muteSound = false;
	public static boolean blackout = false;
	public static boolean redFlash = false;
	public static boolean whiteFlash = false;
	public static boolean freezeEnemies = false;
	/**
	 * frameDelay is put back to 70 only while fastMode is still true, so this check must come
	 * before fastMode is cleared.
	 */
	public static void resetCheats() {
		cheatMode = false;
		if (fastMode) {
			Game.frameDelay = 70L;
		}
		fastMode = false;
		debugHitbox = false;
		showInfo = false;
		muteSound = false;
		blackout = false;
		redFlash = false;
		whiteFlash = false;
		freezeEnemies = false;
	}

	/**
	 * True if any bit of flag is set; for example flags 6 and flag 3 share bit 2, so it returns
	 * true.
	 */
	public static final boolean hasFlag(int flags, int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * Trial-shifts boundingBox by delta on one axis and tests it against the player and then
	 * Game.actors; only actors with attr flag 16 and class flag 2 take part. On overlap the shift
	 * is undone and true is returned; otherwise the shifted box is kept, so the box follows
	 * accepted moves.
	 */
	private boolean tryPushAway(boolean horizontal, int delta) {
		boolean blocked = false;
		if (hasClassFlag(2)) {
			int dx = horizontal ? delta : 0;
			int dy = horizontal ? 0 : delta;
			shiftBoundingBox(dx, dy);
			SceneActor actor = Game.player;
			boolean contact = false;
			if (actor != null && actor != this && actor.hasFlags(16) && actor.hasClassFlag(2)) {
				contact = ResourceLoader.rectsOverlap(boundingBox, actor.boundingBox);
			}
			if (!contact) {
				int count = Game.actors.length;
				// Pre-decrement visits indices length-1 down to 1, stopping at the first overlap.
				while (--count > 0) {
					actor = Game.actors[count];
					if (actor != null && actor != this && actor.hasFlags(16) && actor.hasClassFlag(2)) {
						contact = ResourceLoader.rectsOverlap(boundingBox, actor.boundingBox);
						if (contact) {
							break;
						}
					}
				}
			}
			if (contact) {
				dx = horizontal ? -delta : 0;
				dy = horizontal ? 0 : -delta;
				shiftBoundingBox(dx, dy);
				blocked = true;
			}
		}
		return blocked;
	}

	public static short isGreater(int value, int threshold) {
		return value > threshold ? (short) 1 : (short) 0;
	}

	/**
	 * Moves both corners by the same amount, so width and height stay the same; sums are cast back
	 * to short.
	 */
	private void shiftBoundingBox(int dx, int dy) {
		boundingBox[0] = (short) (boundingBox[0] + dx);
		boundingBox[1] = (short) (boundingBox[1] + dy);
		boundingBox[2] = (short) (boundingBox[2] + dx);
		boundingBox[3] = (short) (boundingBox[3] + dy);
	}

	public static short flagOf(short state) {
		return state == 1 ? (short) 1 : (short) 0;
	}

	// 1 for the directions 1, 5 and 7, otherwise 0
	public static short isMovingType(short type) {
		short pending;
		switch (type) {
			case 1:
			case 5:
			case 7:
				pending = 1;
				break;
			default:
				pending = 0;
				break;
		}
		return pending;
	}

	/**
	 * Only codes 8 to 16 do anything. Code 8 sets lives to 6 rather than toggling, and code 9
	 * switches frameDelay between 35 and 70 so the frame period halves while fast.
	 */
	public static void toggleCheat(int cheat) {
		switch (cheat) {
			case 8:
				Game.lives = 6;
				break;
			case 9:
				fastMode = !fastMode;
				if (fastMode) {
					Game.frameDelay = 35L;
				} else {
					Game.frameDelay = 70L;
				}
				break;
			case 10:
				debugHitbox = !debugHitbox;
				break;
			case 11:
				showInfo = !showInfo;
				break;
			case 12:
				muteSound = !muteSound;
				break;
			case 13:
				blackout = !blackout;
				break;
			case 14:
				redFlash = !redFlash;
				break;
			case 15:
				whiteFlash = !whiteFlash;
				break;
			case 16:
				resetCheats();
				break;
		}
	}

	// state last requested through setState
	public int requestedState;
	/**
	 * previousState and savedState both receive the old attrs[3] in setState.
	 */
	public int previousState;
	public short[] attrs;
	/**
	 * Indices used here: [2] step size for moveWithCollision, [4] and [5] clamped value and its
	 * cap, [6] and [7] a second clamped value and its cap.
	 */
	public short[] stats;
	/**
	 * Passed to drawCellWithState when the class has flag 4.
	 */
	public short[] clipRect;
	protected short initX;
	protected short initY;
	/**
	 * Candidate position built by moveWithCollision before the collision tests accept it axis by
	 * axis.
	 */
	public short nextX;
	public short nextY;
	public short savedState;
	public short stateTick;
	/**
	 * Stored by spawnAt together with spawnDelay.
	 */
	public short targetX;
	public short targetY;
	public short spawnDelay;
	public int age;
	public byte[][] frameTable;
	public byte[][] collisionTable;
	public short speed;
	public byte[] extraData;
	public boolean removed;
	public boolean isTargeted;
	// should the character be flipped?
	public short flipFlag;
	// copied into attrs[15] by applyAnimFlag
	public short animFlag;
	/**
	 * Row group index into Game.scriptData for updateScript; set to -1 when a row with flag 8 ends
	 * the script or when another actor takes over as trigger.
	 */
	int scriptIndex;
	/**
	 * [0] is the current frame, [1] the tick within it; both zero means the animation is at its
	 * start.
	 */
	public short[] animCounter;
	public short[] extraAttrs;
	/**
	 * Each entry is a String[] of {text, vertical offset as a decimal string}.
	 */
	Vector floatingTexts;
	public int pendingItemId;
	/**
	 * Corners as x1, y1, x2, y2, as shown by shiftBoundingBox.
	 */
	public short[] boundingBox;
	public short comboCount;
	/**
	 * String indices into Game.valueTable, read by playAttackSound.
	 */
	public Vector pendingEffects;
	boolean paused;
	boolean grounded;
	/**
	 * Cursor into the current script's rows; it persists between calls so each search starts where
	 * the last one ended.
	 */
	int frameIndex;
	/**
	 * Nine slots filled by allocateEffect.
	 */
	public Animation[] effects;
	private int attackCooldown;
	private int maxHealth;
	public int fallLimit;
	private boolean invulnerable;

	private static final String[] speechLines = { "\u88ab\u6253\u6210\u8304\u5b50\u4e86\u3002",
			"\u7ed9\u70b9\u9633\u5149\u6211\u5c31\u8150\u70c2!",
			"\u599e\uff0c\u5927\u7237\u7ed9\u4f60\u7b11\u4e00\u4e2a\u3002",
			"\u8dcc\u5012\u4e86\uff0c\u722c\u8d77\u6765\u518d\u54ed\uff01",
			"\u53ea\u8981\u9504\u5934\u821e\u7684\u597d\uff0c\u90a3\u6709\u5899\u89d2\u6316\u4e0d\u5012\uff1f",
			"\u7838\u9505\u5356\u94c1\u5954\u5c0f\u5eb7\uff01",
			"\u522b\u8fd9\u6837\uff0c\u6211\u662f\u4e2a\u7eaf\u6d01\u7684\u4eba\u3002",
			"\u51fa\u6765\u6df7\uff0c\u8001\u5a46\u8fdf\u65e9\u662f\u8981\u6362\u7684\uff01",
			"\u4e0d\u8981\u548c\u5730\u7403\u4eba\u4e00\u822c\u89c1\u8bc6\u3002",
			"\u6211\u662f\u4e00\u53ea\u62ab\u7740\u7f8a\u76ae\u7684\u72fc\uff01",
			"\u957f\u4e2a\u5305\u5b50\u6837\u5c31\u522b\u6028\u72d7\u8ddf\u7740\u3002",
			"\u51fa\u6765\u6df7\u5c31\u6ca1\u6709\u6015\u7684\uff01",
			"\u66fe\u54e5\u4e0d\u53d1\u5a01\uff0c\u5f53\u6211\u51ef\u8482\u732b\u554a\u3002",
			"\u522b\u6253\u6211\u8138\uff0c\u6211\u662f\u9760\u8138\u6df7\u996d\u5403\u7684\uff01" };
	private static final String[] idleSpeechLines = { "\u4f60\u8ba9\u6211\u6eda\uff0c\u6211\u6eda\u4e86\u3002",
			" \u601d\u60f3\u6709\u591a\u8fdc\uff0c\u6211\u5c31\u53ef\u4ee5\u6eda\u591a\u8fdc!" };

	{
		short[] attrs1 = new short[2];
		animCounter = attrs1;
		extraAttrs = new short[4];
		floatingTexts = new Vector();
		pendingItemId = -1;
		boundingBox = new short[4];
		comboCount = 0;
		pendingEffects = new Vector();
		paused = false;
		grounded = false;
		frameIndex = 0;
		effects = new Animation[9];
		attackCooldown = 0;
		maxHealth = 200;
		fallLimit = -100;
		invulnerable = false;
	}

	/**
	 * Script rows are 9 bytes: time (2 bytes), animation, direction, x (2), y (2) and flags. Each
	 * call walks frameIndex back or forward until it sits on the row for Game.currentTime. On an
	 * exact time match the row is applied on every third frameTick; otherwise the position is
	 * interpolated toward the next row.
	 */
	final void updateScript() {
		boolean hasDirection = true;
		byte[] script = Game.scriptData[Game.scriptGroup][scriptIndex];
		// Trailing bytes beyond a multiple of 9 are not counted as a row.
		int frameCount = script.length / 9;
		int offset;
		while (true) {
			offset = frameIndex * 9;
			int frameFlags = script[offset + 8];
			if (Game.currentTime == Game.makeShort(script[offset + 0], script[offset + 0 + 1])) {
				// Only on ticks divisible by 3; the interpolation below also scales times by 3.
				if (Game.frameTick % 3 == 0) {
					// Flag bits 2 and 4 clear attr flag 16 (bit 4 also clears 8), otherwise 16 is
					// set; bit 1 chooses direction and facing 1 versus 0. None of this applies to
					// PlayerUnit.
					if (!(this instanceof PlayerUnit)) {
						if ((frameFlags & 2) != 2 && (frameFlags & 4) != 4) {
							setFlags(16);
						} else {
							clearFlags(16);
							if ((frameFlags & 4) == 4) {
								clearFlags(8);
							}
						}
						if ((frameFlags & 1) == 1) {
							animFlag = 1;
							applyAnimFlag();
							flipFlag = 1;
							applyFlip();
							refreshState();
						} else {
							animFlag = 0;
							applyAnimFlag();
							flipFlag = 0;
							applyFlip();
							refreshState();
						}
					}
					// Flag bit 8 ends the script before the row's position or animation is
					// applied.
					if ((frameFlags & 8) == 8) {
						scriptIndex = -1;
						return;
					}
					int animation = script[offset + 2] & 255;
					attrs[8] = Game.makeShort(script[offset + 4], script[offset + 4 + 1]);
					attrs[9] = Game.makeShort(script[offset + 6], script[offset + 6 + 1]);
					if (this instanceof BattleUnit) {
						if (animation == 13 || animation == 11) {
							blackout = true;
						} else {
							blackout = false;
						}
					}
					byte direction = script[offset + 3];
					if (direction < 0) {
						hasDirection = false;
					}
					// Only class group 46 hands its direction to Game.pendingDir; a negative
					// direction byte becomes -1.
					if (Game.classGroups[attrs[0]] == 46) {
						if (hasDirection) {
							Game.pendingDir = direction;
						} else {
							Game.pendingDir = -1;
						}
					}
					setAnimIndex((short) animation);
				}
				break;
			}
			// Stops searching when past the last row's time, or strictly between this row and the
			// next, so interpolation uses this row.
			if (Game.currentTime > Game.makeShort(script[script.length - 9 + 0], script[script.length - 9 + 0 + 1])
					|| Game.currentTime > Game.makeShort(script[offset + 0], script[offset + 0 + 1])
							&& Game.currentTime < Game.makeShort(script[offset + 9 + 0], script[offset + 9 + 0 + 1])) {
				break;
			}
			// Before this row's time, step back; running off the first row clears flag 16 and ends
			// the call.
			if (Game.currentTime < Game.makeShort(script[offset + 0], script[offset + 0 + 1])) {
				--frameIndex;
				if (frameIndex < 0) {
					clearFlags(16);
					frameIndex = 0;
					return;
				}
				continue;
			}
			if (Game.currentTime >= Game.makeShort(script[offset + 9 + 0], script[offset + 9 + 0 + 1])) {
				++frameIndex;
			}
		}
		// The last row has no successor, so the position stays as set.
		if (frameIndex < frameCount - 1) {
			short sourceX = Game.makeShort(script[offset + 4], script[offset + 4 + 1]);
			short sourceY = Game.makeShort(script[offset + 6], script[offset + 6 + 1]);
			short targetX = Game.makeShort(script[offset + 4 + 9], script[offset + 4 + 9 + 1]);
			short targetY = Game.makeShort(script[offset + 6 + 9], script[offset + 6 + 9 + 1]);
			int frameSpan = (Game.makeShort(script[offset + 9 + 0], script[offset + 9 + 0 + 1]) - Game.makeShort(script[offset + 0], script[offset + 0 + 1])) * 3;
			// Example: rows at times 10 and 12 give frameSpan 6; at frameTick 31 deltaX is 31 - 30
			// = 1, so x moving from 100 to 160 becomes 100 + 60 * 1 / 6 = 110.
			int deltaX = Game.frameTick - Game.makeShort(script[offset + 0], script[offset + 1]) * 3;
			attrs[8] = (short) (sourceX + (targetX - sourceX) * deltaX / frameSpan);
			attrs[9] = (short) (sourceY + deltaX * (targetY - sourceY) / frameSpan);
		}
	}

	/**
	 * Keeps stats[4] in [0, stats[5]] and stats[6] in [0, stats[7]]; for example 250 with a cap of
	 * 200 becomes 200.
	 */
	public final void clampStats() {
		if (stats[4] < 0) {
			stats[4] = 0;
		} else if (stats[4] > stats[5]) {
			stats[4] = stats[5];
		}
		if (stats[6] < 0) {
			stats[6] = 0;
		} else if (stats[6] > stats[7]) {
			stats[6] = stats[7];
		}
	}

	public final boolean isAnimIdle() {
		return animCounter[0] == 0 && animCounter[1] == 0;
	}

	/**
	 * Jumps straight to the last tick of the last frame and sets flag 4096, which makes
	 * advanceAnim hold it there until setAnimIndex clears the flag. Example: 5 frames whose last
	 * lasts 3 ticks give counters {4, 2}.
	 */
	public final void startAnimation() {
		SpriteSheet sheet = getSpriteSheet();
		int frameCount = sheet.getCellFrameCount(attrs[7]);
		short lastFrameDuration = (short) (sheet.getFrameDuration(attrs[7], frameCount - 1) - 1);
		animCounter[0] = (short) (frameCount - 1);
		animCounter[1] = lastFrameDuration;
		setFlags(4096);
	}

	public final int getFrameDelay() {
		return Game.spriteSheets[attrs[6]].getFlagNibble1(attrs[7], animCounter[0]);
	}

	public final int getFrameCount() {
		return Game.spriteSheets[attrs[6]].getTotalDuration(attrs[7]);
	}

	public final int getFrameRange() {
		return Game.spriteSheets[attrs[6]].getFrameTimeOffset(attrs[7], animCounter);
	}

	// steps once in the direction attrs[15], using the frame's value as speed
	public final void dealDamage() {
		// stats[2] is swapped for the frame's value only for this one step, then restored; a value
		// of 0 means no step.
		short damage = (short) getFrameData();
		if (damage != 0) {
			short previousDamage = stats[2];
			stats[2] = damage;
			moveWithCollision(attrs[15], 0, 0);
			stats[2] = previousDamage;
		}
	}

	public final boolean isDamaged() {
		return hasFlags(256) || hasFlags(512);
	}

	public final void applyFlip() {
		// paint draws mirrored when attrs[16] is 0.
		attrs[16] = flipFlag;
	}

	public final void applyAnimFlag() {
		attrs[15] = animFlag;
	}

	public final void setEffect(int slot, short animIndex, short frameIndex, int offsetX, int offsetY, byte loops) {
		// A -1 slot from a full allocateEffect, or an empty slot, is ignored.
		if (slot != -1 && effects[slot] != null) {
			Animation animation = effects[slot];
			animation.type = animIndex;
			animation.spriteId = frameIndex;
			animation.reset();
			animation.startX = offsetX;
			animation.startY = offsetY;
			animation.fixedPosition = false;
			animation.repeatsLeft = loops;
		}
	}

	public void paint(Canvas canvas, int x, int y) {
		// Facing 0 is drawn mirrored; 1 is drawn as stored.
		boolean flipped = attrs[16] == 0;
		SpriteSheet sheet = getSpriteSheet();
		if (sheet != null) {
			if (hasClassFlag(4)) {
				sheet.drawCellWithState(canvas, attrs[7], animCounter[0], x, y, flipped, clipRect);
			} else {
				sheet.drawCommands(canvas, attrs[7], animCounter[0], x, y, flipped);
			}
			// Flag 8192 hides the overlays; activate sets it on the actor that loses the trigger.
			if (!hasFlags(8192)) {
				drawFloatingTexts(canvas, x, y);
				if (attrs[3] != 8 && !hasClassFlag(8)) {
					hasClassFlag(16);
				}
				// Item icon 50 px above the anchor, effect icons 55 px above.
				drawPendingItem(canvas, x, y - 50);
				playAttackSound(canvas, x, y - 55);
			}
		}
	}

	public final void addFloatingText(String text) {
		if (text == null) {
			// A null text is shown as "0".
			text = String.valueOf(0);
		}
		int offset = 0;
		if (floatingTexts.size() > 0) {
			// A new entry starts at the newest entry's offset minus UiText.lastIndex; for example
			// 12 and 10 give 2, so it starts lower and rises behind the earlier one.
			offset = Integer.parseInt(((String[]) floatingTexts.elementAt(floatingTexts.size() - 1))[1]);
			offset -= UiText.lastIndex;
		}
		floatingTexts.addElement(new String[] { text, String.valueOf(offset) });
	}

	/**
	 * The old state is kept in previousState and savedState before attrs[3] changes, and
	 * refreshState runs last so it sees the new state with stateTick 0.
	 */
	public void setState(short state) {
		requestedState = state;
		previousState = attrs[3];
		savedState = attrs[3];
		attrs[3] = state;
		stateTick = 0;
		refreshState();
	}

	public void setPosition(short x, short y) {
		attrs[8] = x;
		attrs[9] = y;
	}

	/**
	 * The array is kept by reference, so later changes to attrs are visible to whoever supplied
	 * it. Registration and initX/initY come before initialize so the hook sees them.
	 */
	public void setAttributes(short[] attributes) {
		attrs = attributes;
		attrs[3] = 0;
		Game.registerActor(this);
		initX = attrs[8];
		initY = attrs[9];
		initialize();
	}

	public abstract boolean isBlocking();

	/**
	 * Returns false only when both axes are blocked; each axis is accepted on its own, so a
	 * diagonal move against a wall can still slide along the free axis.
	 */
	public final boolean moveWithCollision(int direction, int dx, int dy) {
		boolean blocked = false;
		short originX = attrs[8];
		short originY = attrs[9];
		nextX = originX;
		nextY = originY;
		// The actor's own cell on layer 1 is set to -1 during the tests, then the saved value is
		// written back at the origin even if the actor moved.
		int previousLayer = Game.tileMap.getLayerAtPixel((byte) 1, nextX, nextY);
		Game.tileMap.setLayerAtPixel((byte) 1, nextX, nextY, (byte) -1);
		if (direction != -1) {
			short speed = stats[2];
			// Directions 0 to 7 step by stats[2] as -x, +x, -y, +y, then the diagonals -x-y, +x-y,
			// -x+y, +x+y. A step that would cross the map edge is skipped; for example x = 3 with
			// speed 4 stays 3 for direction 0.
			switch (direction) {
				case 0:
					if (nextX > speed) {
						nextX -= speed;
					}
					break;
				case 1:
					if (nextX < Game.tileMap.getPixelWidth() - speed) {
						nextX += speed;
					}
					break;
				case 2:
					if (nextY > speed) {
						nextY -= speed;
					}
					break;
				case 3:
					if (nextY < Game.tileMap.getPixelHeight() - speed) {
						nextY += speed;
					}
					break;
				case 4:
					if (nextY > speed) {
						nextY -= speed;
					}
					if (nextX > speed) {
						nextX -= speed;
					}
					break;
				case 5:
					if (nextY > speed) {
						nextY -= speed;
					}
					if (nextX < Game.tileMap.getPixelWidth() - speed) {
						nextX += speed;
					}
					break;
				case 6:
					if (nextY < Game.tileMap.getPixelHeight() - speed) {
						nextY += speed;
					}
					if (nextX > speed) {
						nextX -= speed;
					}
					break;
				case 7:
					if (nextY < Game.tileMap.getPixelHeight() - speed) {
						nextY += speed;
					}
					if (nextX < Game.tileMap.getPixelWidth() - speed) {
						nextX += speed;
					}
					break;
			}
		} else {
			// Direction -1 applies dx and dy directly, then clamps to 8 px inside the map on any
			// axis that reaches or passes an edge.
			nextX += dx;
			nextY += dy;
			if (nextX <= 0) {
				nextX = 8;
			} else if (nextX >= Game.tileMap.getPixelWidth()) {
				nextX = (short) (Game.tileMap.getPixelWidth() - 8);
			}
			if (nextY <= 0) {
				nextY = 8;
			} else if (nextY >= Game.tileMap.getPixelHeight()) {
				nextY = (short) (Game.tileMap.getPixelHeight() - 8);
			}
		}
		boolean blockedX = false;
		boolean blockedY = false;
		// attrs[4] equal to 100 skips tile and actor collision entirely.
		if (attrs[4] != 100) {
			if (attrs[8] != nextX) {
				blockedX = Game.tileMap.isBlocked(nextX, attrs[9]);
				if (!blockedX) {
					blockedX = tryPushAway(true, nextX - attrs[8]);
				}
			}
			if (attrs[9] != nextY) {
				blockedY = Game.tileMap.isBlocked(attrs[8], nextY);
				if (!blockedY) {
					blockedY = tryPushAway(false, nextY - attrs[9]);
				}
			}
		}
		// A BattleUnit outside Game.strictBounds cannot move at all this call.
		if (this instanceof BattleUnit && !ResourceLoader.containsPoint(nextX, nextY, Game.strictBounds)) {
			blockedX = true;
			blockedY = true;
		}
		if (!blockedX) {
			setPosition(nextX, attrs[9]);
		}
		if (!blockedY) {
			setPosition(attrs[8], nextY);
		}
		Game.tileMap.setLayerAtPixel((byte) 1, originX, originY, (byte) previousLayer);
		if (blockedX && blockedY) {
			blocked = true;
		}
		return !blocked;
	}

	public boolean canCollideWith(SceneActor other, int itemType) {
		return true;
	}

	/**
	 * Enters state 100 with flag 2048 and counts the spawn in the shared byte spawnCounter, which
	 * wraps after 127.
	 */
	public final void spawnAt(int x, int y, int delay) {
		targetX = (short) x;
		targetY = (short) y;
		spawnDelay = (short) delay;
		age = 0;
		setState((short) 100);
		setFlags(2048);
		spawnCounter++;
	}

	public final void drawPendingItem(Canvas canvas, int x, int y) {
		if (pendingItemId != -1) {
			// The pending item is cleared once drawEventIcon reports true.
			if (Game.drawEventIcon(canvas, (byte) 0, pendingItemId, x, y)) {
				setPendingItem(-1);
			}
		}
	}

	public final void setDirection(short direction) {
		attrs[15] = direction;
		// Directions 1, 5 and 7 are exactly the ones that step +x, so they get facing 1 and are
		// drawn unmirrored.
		attrs[16] = isMovingType(direction);
		refreshState();
	}

	/**
	 * Same test as isCloseVertically but with an 18 px tolerance instead of 25.
	 */
	public final boolean isCloseY(SceneActor other) {
		return Math.abs(other.attrs[9] - attrs[9]) <= 18;
	}

	// functions required by the actor class
	public abstract byte[][] getFrameTable();

	public abstract void initialize();

	public final void setFlags(int flags) {
		attrs[2] |= flags;
	}

	public final void playAttackSound(Canvas canvas, int x, int y) {
		boolean handled = false;
		// Scanning from the end lets entries with value 100 be removed without shifting entries
		// not yet visited; the highest remaining value wins. Example: values {3, 100, 7} drop the
		// 100 and give priority 7.
		if (pendingEffects.size() > 0) {
			int index = pendingEffects.size();
			short priority = -1;
			do {
				index--;
				if (index < 0) {
					break;
				}
				short value = Game.valueTable[Integer.parseInt((String) pendingEffects.elementAt(index))];
				if (value == 100) {
					pendingEffects.removeElementAt(index);
				} else if (value > priority) {
					priority = value;
				}
			}
			while (true);
			if (priority != -1) {
				handled = true;
				if (priority == 0) {
					Game.drawEventIcon(canvas, (byte) 0, -1, x, y);
				} else if (priority > 0 && priority < 99) {
					Game.drawEventIcon(canvas, (byte) 0, -1, x, y);
				} else if (priority == 99) {
					Game.drawEventIcon(canvas, (byte) 0, -1, x, y);
				}
			}
		}
		// Fallback when no entry qualifies: a targeted actor within Manhattan distance 104 of
		// Game.player gets an icon 5 px lower.
		if (!handled) {
			y += 5;
			if (isTargeted && Math.abs(Game.player.attrs[8] - attrs[8]) + Math.abs(Game.player.attrs[9] - attrs[9]) < 104) {
				Game.drawEventIcon(canvas, (byte) 0, -1, x, y);
			}
		}
	}

	public final void setAnimIndex(short index) {
		// Releases a hold set by startAnimation, then restarts the new animation at frame 0, tick
		// 0.
		if (hasFlags(4096)) {
			clearFlags(4096);
		}
		attrs[7] = index;
		animCounter[1] = 0;
		animCounter[0] = 0;
	}

	public final boolean isCloseVertically(SceneActor other) {
		return Math.abs(other.attrs[9] - attrs[9]) <= 25;
	}

	public void onIdle() {
	}

	public abstract void refreshState();

	public final void clearFlags(int flags) {
		attrs[2] &= ~flags;
	}

	/**
	 * Each call raises "-" and "+" entries by 2 px and other texts by 1 px, and drops an entry
	 * once its offset reaches 30. Text is drawn at 4 px per character, left of x by its width.
	 */
	public final void drawFloatingTexts(Canvas canvas, int x, int y) {
		for (int i = 0; i < floatingTexts.size(); i++) {
			String[] entry = (String[]) floatingTexts.elementAt(i);
			int offset = Integer.parseInt(entry[1]);
			int nextOffset;
			if (entry[0].startsWith("-")) {
				nextOffset = offset + 2;
				int width = String.valueOf(entry[0]).length() << 2;
				ResourceLoader.drawSpriteText(canvas, Game.negativeSprite, String.valueOf(entry[0]), new int[] { 0, x - width, y - 50 - nextOffset - 8, width << 1, 8 }, 8, 10);
			} else if (entry[0].startsWith("+")) {
				nextOffset = offset + 2;
				int width = String.valueOf(entry[0]).length() << 2;
				ResourceLoader.drawSpriteText(canvas, Game.positiveSprite, String.valueOf(entry[0]), new int[] { 0, x - width, y - 50 - nextOffset - 13, width << 1, 13 }, 12, 15);
			} else {
				int yy = y - 20;
				nextOffset = offset + 1;
				// Plain text with a zero or negative offset from addFloatingText is not drawn
				// until it has risen above 0.
				if (nextOffset > 0) {
					ResourceLoader.drawOutlinedText(canvas, entry[0], x, yy - nextOffset, 33, 15776265, 0);
				}
			}
			// The entry is removed and reinserted at the same index with its new offset; on expiry
			// i is stepped back so the entry that slid into i is not skipped.
			floatingTexts.removeElementAt(i);
			if (nextOffset < 30) {
				entry[1] = String.valueOf(nextOffset);
				floatingTexts.insertElementAt(entry, i);
			} else {
				i--;
			}
		}
	}

	public final boolean isAnimAt(short frame) {
		return animCounter[0] == frame;
	}

	public final boolean hasFlags(int flags) {
		return (attrs[2] & flags) != 0;
	}

	public void onAttacked() {
	}

	public final boolean hasClassFlag(int flag) {
		// Class flags come from Game.classFlags indexed by the class id in attrs[0].
		return hasFlag(Game.classFlags[attrs[0]], flag);
	}

	/** Makes this actor the active trigger (PlayerUnit, TriggerController); nothing if it already is. */
	public final void activate() {
		if (Game.activeTrigger == this) {
			return;
		}
		// The previous trigger has its script stopped, its overlays hidden (0x2000 is 8192) and
		// flags 8 and 16 cleared.
		if (Game.activeTrigger != null) {
			Game.activeTrigger.scriptIndex = -1;
			Game.activeTrigger.setFlags(0x2000);
			Game.activeTrigger.clearFlags(8);
			Game.activeTrigger.clearFlags(16);
		}
		Game.activeTriggerData = Game.getTriggerData(attrs[1]);
		Game.activeTriggerId = attrs[1];
		Game.activeTrigger = this;
	}

	// puts a new effect into the first free slot; returns the slot or -1
	public final int allocateEffect(short animIndex) {
		int slot = -1;
		// At most nine effects per actor; nothing is freed here.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new Animation(animIndex);
				slot = i;
				break;
			}
		}
		return slot;
	}

	public final void setPendingItem(int itemId) {
		if (pendingItemId != itemId) {
			pendingItemId = itemId;
		}
	}

	// updates the actor's state logic
	public boolean updateState() {
		// Only states 0, 1, 6, 8 and 100 have hooks; other states do nothing here, and this
		// version always returns false.
		switch (attrs[3]) {
			case 0:
				onIdle();
				break;
			case 1:
				onState1();
				break;
			case 6:
				onAttacked();
				break;
			case 8:
				onStunned();
				break;
			case 100:
				onState100();
				break;
		}
		return false;
	}

	public void onStunned() {
	}

	public final void addHealth(int delta) {
		// Adds to stats[4] and then clamps it against its cap via clampStats.
		stats[4] += delta;
		clampStats();
	}

	// some states that have unique logic are listed here
	// state 1
	public void onState1() {
	}

	public final void addEnergy(int delta) {
		// Adds to stats[6] and then clamps it against its cap via clampStats.
		stats[6] += delta;
		clampStats();
	}

	// state 100
	public void onState100() {
	}

	public boolean isAnimComplete() {
		// Complete means the current frame carries the flag bit and is on its first tick.
		boolean flagSet = Game.spriteSheets[attrs[6]].hasFlagBit(attrs[7], animCounter[0]);
		return (animCounter[1] == 0) && flagSet;
	}

	public boolean checkTrigger() {
		int triggerValue = Game.spriteSheets[attrs[6]].getFlagNibble3(attrs[7], animCounter[0]);
		// Only values 1-7 count as a trigger, and only on the first tick of the frame, the one tick
		// on which a cheat value toggles.
		if (animCounter[1] == 0) {
			toggleCheat(triggerValue);
		}
		return (animCounter[1] == 0) && (triggerValue > 0) && (triggerValue < 8);
	}

	public int getFrameData() {
		return Game.spriteSheets[attrs[6]].getFlagNibble2(attrs[7], animCounter[0]);
	}

	public short[] getHitBox() {
		// Region type 2 of the current frame. For a mirrored actor the x range is negated and
		// swapped, for example -5..10 becomes -10..5; this is skipped only when both x edges are
		// 0. The box is then offset to the world position.
		short[] rect = Game.spriteSheets[attrs[6]].getRegion((byte) 2, attrs[7], animCounter[0]);
		if ((rect[0] != 0 || rect[0] != rect[2]) && attrs[16] == 0) {
			short temp = rect[0];
			rect[0] = (short) (-rect[2]);
			rect[2] = (short) (-temp);
		}
		ResourceLoader.offsetBox(rect, attrs[8], attrs[9]);
		return rect;
	}

	public short[] getBodyBox() {
		// Same as getHitBox but with region type 1.
		short[] rect = Game.spriteSheets[attrs[6]].getRegion((byte) 1, attrs[7], animCounter[0]);
		if ((rect[0] != 0 || rect[0] != rect[2]) && attrs[16] == 0) {
			short temp = rect[0];
			rect[0] = (short) (-rect[2]);
			rect[2] = (short) (-temp);
		}
		ResourceLoader.offsetBox(rect, attrs[8], attrs[9]);
		return rect;
	}

	public void advanceAnim() {
		// Class flag 1 or the startAnimation hold (flag 4096) freezes the counters; a negative
		// sheet or animation index or an unloaded sheet is skipped.
		if (hasClassFlag(1) || hasFlags(4096)) {
			return;
		}
		short spriteId = attrs[6];
		short animIndex = attrs[7];
		if (spriteId >= 0 && animIndex >= 0) {
			SpriteSheet sheet = Game.spriteSheets[spriteId];
			if (sheet != null) {
				sheet.advanceFrame(animIndex, animCounter);
			}
		}
	}

	public int getAnimLength() {
		return Game.spriteSheets[attrs[6]].getTileType(attrs[7]);
	}

	public int getFrameLength() {
		return Game.spriteSheets[attrs[6]].getFlagNibble0(attrs[7], animCounter[0]);
	}

	public final void clearEvents() {
		isTargeted = false;
		pendingEffects.removeAllElements();
	}

	/**
	 * Returns null for a negative sheet index or an unloaded sheet, printing a diagnostic in the
	 * second case; any exception, such as an index past the array, is printed and also gives null.
	 */
	public final SpriteSheet getSpriteSheet() {
		try {
			SpriteSheet sheet;
			if (attrs[6] < 0) {
				sheet = null;
			} else {
				sheet = Game.spriteSheets[attrs[6]];
				if (sheet != null) {
					return sheet;
				}
				System.out.println(">>ERROR\uff1a\u52a8\u753b\u8d44\u6e90\u6ca1\u6709\u8f7d\u5165 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n"
						+ "\tactorID=" + (int) attrs[1] + "\n"
						+ "\tclassID=" + (int) attrs[0]);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final short[] getExtraAttrs() {
		// Fills and returns the same array each time, so a later call overwrites what an earlier
		// caller holds.
		extraAttrs[0] = attrs[10];
		extraAttrs[1] = attrs[11];
		extraAttrs[2] = attrs[12];
		extraAttrs[3] = attrs[13];
		return extraAttrs;
	}

	public final boolean tryRemove() {
		// Removal needs attrs[5] >= 0, the actor not already removed and its animation at rest;
		// true is returned only if Game.removeActor marked it removed.
		if (attrs[5] >= 0 && !removed && isAnimIdle()) {
			Game.removeActor(this);
			if (removed) {
				return true;
			}
		}
		return false;
	}

	public final void clearGroundFlags() {
		clearFlags(16);
		clearFlags(8);
	}

	public final void setGroundFlags() {
		setFlags(16);
		setFlags(8);
	}
}
