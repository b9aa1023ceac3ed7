/*
 * Runs a fixed pool of 40 projectiles. fire fills spawn's arguments from a template row and hit
 * flags chosen by the owner's class; spawn claims the lowest free slot and stores the bullet in
 * its state array. Each frame updateBullets advances the animation, calls applyHits before moving,
 * steps along the trajectory and hands done bullets to release, which plays a follow-up animation
 * or calls destroy. Each live bullet marks its pixel on tile layer 3 with a slot-based value.
 */
package unnamed;

import compat.lcdui.Canvas;

public final class Bullet {

	public static int lastTypeId = 0;
	private static int isSpecial = 0;
	/**
	 * Rows are {animation, follow-up, x speed, y speed, vertical speed, lifetime, hit code, type
	 * id}; row 3 starts animation 6, follows with 8, moves x by 1 (-1 when flipped) and rises at
	 * 4.
	 */
	public static final byte[][] bulletTemplates = new byte[][]{
		{0, 1, 12, 0, 0, -1, 127, 0}, {2, 3, 0, 0, 0, -1, 20, 0}, {4, 5, 12, 0, 0, -1, 0, 0}, {6, 8, 1, 0, 4, 0, 100, 1}, {8, 9, 12, 0, 0, -1, 0, 2}, {
		10, 11, 12, 0, 0, -1, 0, 0}
    };

	public static Bullet bulletPool[];
	/**
	 * Always the lowest free index, since spawn scans upward from the slot it takes and destroy
	 * lowers it; 40 means the pool is full.
	 */
	private static int nextFreeSlot;
	public static int activeCount;
	String name;
	/**
	 * Indexes: 0 slot or -1 when free, 1 phase, 2 flags, 3 sheet, 4 animation, 5 follow-up or -1,
	 * 6 x, 7 y, 8 height, 9 x speed, 10 y speed, 11 vertical speed, 14 hit code, 16 lifetime.
	 */
	public int state[] = new int[17];
	/**
	 * Frame state for advanceFrame; element 0 is the cell drawn, and both zero counts as a stopped
	 * animation.
	 */
	public short velocity[] = new short[2];
	int frameAge;
	private SceneActor owner;
	int nextX;
	int nextY;
	int hitCount;
	private int delayFrames;

	private int kind;
	private boolean exploded;
	private int special;
	private int typeId;

	static {
		bulletPool = new Bullet[40];
		nextFreeSlot = 0;
		activeCount = 0;
		for (int i = 0; i < 40; i++) {
			bulletPool[i] = new Bullet();
			bulletPool[i].state[0] = -1;
		}
	}

	/**
	 * Returns null when the pool is full, or with flag 2 when layer 1 at the start pixel is
	 * non-negative. Flag 1 moves through blocked tiles, 4, 8 and 16 pick applyHits targets, and 32
	 * mirrors the sprite.
	 */
	public static Bullet spawn(String name, int flags, int spriteSheet, int animIndex, int nextAnim, int x, int y, int sourceHeight, int velX, int velY, int gravity, int lifetime, SceneActor owner, int hitCode) {
		Bullet bullet = null;
		if (nextFreeSlot == 40) {
			bullet = null;
		} else if ((flags & 2) == 2 && Game.tileMap.getLayerAtPixel((byte) 1, x, y) >= 0) {
			bullet = null;
		} else {
			bullet = bulletPool[nextFreeSlot];
			bullet.name = name;
			bullet.state[0] = nextFreeSlot;
			bullet.state[1] = 0;
			bullet.state[2] = flags;
			bullet.state[3] = spriteSheet;
			bullet.state[4] = animIndex;
			bullet.state[5] = nextAnim;
			bullet.state[6] = x;
			bullet.state[7] = y;
			bullet.setTrajectory(sourceHeight, velX, velY, gravity);
			bullet.state[16] = lifetime;
			bullet.hitCount = 0;
			bullet.owner = owner;
			bullet.delayFrames = -1;
			// Slot minus 127 gives -127 to -88 for slots 0 to 39, never the 0 that marks a cleared
			// pixel.
			Game.tileMap.setLayerAtPixel((byte) 3, bullet.state[6], bullet.state[7], (byte) (bullet.state[0] - 127));
			for (int i = ++nextFreeSlot; i < 40; i++) {
				if (bulletPool[i].state[0] < 0) {
					nextFreeSlot = i;
					break;
				}
				nextFreeSlot++;
			}

			activeCount++;
		}
		if(bullet!=null){
			bullet.state[14] = hitCode;
			bullet.state[15] = 1;
			bullet.kind=0;//type: 0 = bullet, 1 = grenade
			bullet.exploded=false;
			if(name.equals("grenade"))bullet.kind=1;
			bullet.special=isSpecial;//what fire set for this bullet; a bullet spawned on its own gets 0
			bullet.typeId=lastTypeId;
		}
		// Cleared even when spawn fails, so values set by fire reach only the next bullet.
		isSpecial=lastTypeId=0;
		return bullet;
	}

	public static Bullet fire(String name, 
							 int templateId, 
							 boolean flip, 
							 int x, 
							 int y, 
							 int sourceHeight, 
							 SceneActor owner) {
		int spawnFlags = 0;
		// isSpecial and lastTypeId are for the bullet that spawn makes next; it keeps its own copies.
		if(templateId==1)isSpecial=1;
		else isSpecial=0;
		// 21 sets flags 1, 4 and 16; 25 sets 1, 8 and 16; 29 sets 1, 4, 8 and 16.
		if (owner instanceof EnemyUnit2) {
			spawnFlags = 21;
		} else if (owner instanceof BattleUnit) {
			spawnFlags = 25;
		} else {
			spawnFlags = 29;
		}
		lastTypeId = bulletTemplates[templateId][7];
		return spawn(name,
					 (spawnFlags | (flip ? 32 : 0)), 
					 Game.bulletSheet, 
					 bulletTemplates[templateId][0], 
					 bulletTemplates[templateId][1], 
					 x, 
					 y, 
					 sourceHeight, 
					 (flip ? (-bulletTemplates[templateId][2]) : bulletTemplates[templateId][2]), 
					 bulletTemplates[templateId][3], 
					 bulletTemplates[templateId][4], 
					 bulletTemplates[templateId][5], 
					 owner,
					 bulletTemplates[templateId][6]);
	}

	/**
	 * Destroys every live bullet without moving any.
	 */
	public static final void updateAll() {
		int l = 40;
		while (l-- > 0) {
			if (bulletPool[l].state[0] >= 0) {
				bulletPool[l].destroy();
			}
		}
	}

	private void setTrajectory(int startHeight, int velX, int velY, int gravity) {
		state[8] = startHeight;
		state[9] = velX;
		state[10] = velY;
		state[11] = gravity;
		frameAge = 0;
	}

	/**
	 * Uses the hit box from region 2 of the current cell, lifted by height; a target also needs a
	 * y gap under half a tile width. Each hit sets the target's facing from the sign of x speed
	 * and calls canCollideWith with owner and hit code. Flag 4 hits every overlapping battle unit,
	 * flag 8 stops at the first EnemyUnit2, and flag 16 returns at the first AttackerUnit or
	 * EnemyUnit.
	 */
	private static boolean applyHits(Bullet bullet) {
		boolean bulletHit = false;
		short[] box = Game.spriteSheets[bullet.state[3]].getRegion((byte) 2, bullet.state[4], bullet.velocity[0]);
		ResourceLoader.offsetBox(box, bullet.state[6], bullet.state[7] - bullet.state[8]);
		if ((bullet.state[2] & 4) == 4) {
			int s = 0;
			while (s < Game.battleUnits.length) {
				short[] enemyBox = Game.battleUnits[s].getBodyBox();
				int yDist = Math.abs(Game.battleUnits[s].attrs[9] - bullet.state[7]);
				if (yDist < TileMap.getTileWidth() >> 1 && ResourceLoader.rectsOverlap(box, enemyBox) && Game.battleUnits[s].isBlocking()) {
					if (bullet.state[9] > 0) {
						Game.battleUnits[s].animFlag = BattleUnit.flagOf((short) 1);
					} else {
						Game.battleUnits[s].animFlag = BattleUnit.flagOf((short) 0);
					}
					Game.battleUnits[s].setState((short) (23 + bullet.typeId));
					Game.battleUnits[s].canCollideWith(bullet.owner, bullet.state[14]);
					bulletHit = true;
				}
				s++;
			}
		}
		if ((bullet.state[2] & 8) == 8) {
			for (int s = 0; s < Game.visibleCount; s++) {
				SceneActor actor = Game.actors[Game.visibleIds[s]];
				if (actor == null || actor.hasFlags(8192) || !actor.isBlocking()) {
					continue;
				}
				int yDist = Math.abs(actor.attrs[9] - bullet.state[7]);
				if (yDist < TileMap.getTileWidth() >> 1 && ResourceLoader.rectsOverlap(box, actor.getBodyBox()) && actor instanceof EnemyUnit2) {
					if (bullet.state[9] > 0) {
						actor.animFlag = SceneActor.flagOf((short) 1);
					} else {
						actor.animFlag = SceneActor.flagOf((short) 0);
					}
					actor.setState((short) (13 + bullet.typeId));
					actor.canCollideWith(bullet.owner, bullet.state[14]);
					bulletHit = true;
					break;
				}
			}
		}
		if ((bullet.state[2] & 0x10) == 16) {
			for (int s = 0; s < Game.visibleCount; s++) {
				SceneActor eneunit = Game.actors[Game.visibleIds[s]];
				if (eneunit == null || eneunit.hasFlags(8192) || !eneunit.isBlocking()) {
					continue;
				}
				int yDist = Math.abs(eneunit.attrs[9] - bullet.state[7]);
				if (yDist < TileMap.getTileWidth() >> 1 && ResourceLoader.rectsOverlap(box, eneunit.getBodyBox())) {
					if (eneunit instanceof AttackerUnit) {
						if (bullet.state[9] > 0) {
							eneunit.animFlag = SceneActor.flagOf((short) 1);
						} else {
							eneunit.animFlag = SceneActor.flagOf((short) 0);
						}
						eneunit.canCollideWith(bullet.owner, bullet.state[14]);
						return true;
					} else if (eneunit instanceof EnemyUnit) {
						if (bullet.state[9] > 0) {
							eneunit.animFlag = SceneActor.flagOf((short) 1);
						} else {
							eneunit.animFlag = SceneActor.flagOf((short) 0);
						}
						eneunit.canCollideWith(bullet.owner, bullet.state[14]);
						return true;
					}
				}
			}
		}
		return bulletHit;
	}

	public static void updateBullets() {
		bulletLoop:
		for(int i=39;i>=0;i--){
			if(bulletPool[i].state[0] >= 0) {
				Bullet bullet = bulletPool[i];
				boolean releaseBullet = false;
				Game.spriteSheets[bullet.state[3]].advanceFrame((short) bullet.state[4], bullet.velocity);
				// 未 continue 的路径都会在块结束后回收子弹
				do {
					// Landing countdown: the bullet waits in place until delayFrames reaches -1,
					// then is released.
					if (bullet.delayFrames >= 0) {
						bullet.delayFrames--;
						if (bullet.delayFrames != -1) {
							continue bulletLoop;
						}
						break;
					} else {
						// Phase 1 keeps dealing hits while the follow-up animation plays and frees
						// the slot once it stops.
						if (bullet.state[1] == 1) {
							applyHits(bullet);
							if (bullet.isStopped()) {
								bullet.destroy();
							}
							continue bulletLoop;
						}
						boolean bulletHit = applyHits(bullet);//命中检测在移动之前进行
						if(bullet.isStopped()&&bulletHit)releaseBullet=true;
						if(bullet.isStopped()&&bullet.special==1)releaseBullet=true;
					}
					if(!releaseBullet){
						bullet.nextX = bullet.state[6];
						bullet.nextY = bullet.state[7];
						// Each step moves speed times age: x speed 12 gives steps 12, 24 and 36,
						// so 72 in total after three frames.
						bullet.frameAge++;

						if (bullet.state[9] != 0) {
							bullet.nextX += bullet.state[9] * bullet.frameAge;
						}
	
						if (bullet.state[10] != 0) {
							bullet.nextY += bullet.state[10] * bullet.frameAge;
						}
						int landed=0;
	
	
						// Height changes by v*t - 4*t*t per frame: vertical speed 4 gives a step
						// of 0, then -8. Landing also counts when one more equal step would reach
						// zero; grenades above ground keep falling even with vertical speed 0.
						if (bullet.state[11] != 0 || bullet.state[8] > 0 && bullet.kind>0) {
							bullet.state[8] += bullet.state[11] * bullet.frameAge + bullet.frameAge * -8 * bullet.frameAge / 2;
							if (bullet.state[8] <= 0 || bullet.state[8] + (bullet.state[11] * bullet.frameAge + bullet.frameAge * -8 * bullet.frameAge / 2) <= 0) {
								bullet.setTrajectory(0, 0, 0, 0);
								landed = 1;
							}
						}
	
						// The first landing starts a second arc at height 30 with speeds 2, 2 and
						// 3; a later one releases a bullet with lifetime -1, or else waits
						// lifetime*1000/70 frames, 7 giving 100.
						if (landed != 0) {
							if (!bullet.exploded) {
								bullet.exploded = true;
								bullet.setTrajectory(30, 2, 2, 3);
							} else {
								if (bullet.state[16] == -1) {
									break;
								}
								bullet.delayFrames = (bullet.state[16] * 1000) / 70;
							}
						}

							if (!ResourceLoader.containsPoint(bullet.nextX, bullet.nextY, Game.levelBounds)) {
								bullet.release();
								continue bulletLoop;
							}
							// Flag 1 always moves, flag 2 only onto an unblocked tile; a bullet
							// that cannot move falls through to release.
							if ((bullet.state[2] & 1) == 1 || ((bullet.state[2] & 2) == 2 && !Game.tileMap.isBlocked(bullet.nextX, bullet.nextY))) {
								Game.tileMap.setLayerAtPixel((byte) 3, bullet.state[6], bullet.state[7], (byte) 0);
								bullet.state[6] = bullet.nextX;
								bullet.state[7] = bullet.nextY;
								Game.tileMap.setLayerAtPixel((byte) 3, bullet.state[6], bullet.state[7], (byte) (bullet.state[0] - 127));
								// After moving, a stopped animation of a special bullet is
								// released.
								if(!bullet.isStopped()||bullet.special!=1)continue bulletLoop;
							}
					}
				}
				while (false);
				bullet.release();
			}
		}

	}

	/**
	 * Without a follow-up animation the slot is freed at once; otherwise phase 1 plays it in
	 * place.
	 */
	private void release() {
		if (state[5] == -1) {
			destroy();
		} else {  
			state[4] = state[5];
			state[1] = 1;
		}
	}

	/**
	 * Lowers nextFreeSlot when this slot is below it and clears the layer-3 marker at the last
	 * position.
	 */
	private void destroy() {
		if (state[0] < nextFreeSlot) {
			nextFreeSlot = state[0];
			if (state[0] < 0) {
				System.out.println("destroy(): error!");
			}
		}
		state[0] = -1;
		name = null;
		owner = null;
		activeCount--;
		Game.tileMap.setLayerAtPixel((byte) 3, state[6], state[7], (byte) 0);
	}

	private boolean isStopped() {
		return velocity[0] == 0 && velocity[1] == 0;
	}

	/**
	 * Draws lifted by height and mirrored under flag 32; during a countdown shows
	 * delayFrames*70/1000 in red above it, 100 frames showing 7, then resets the clip to 480 by
	 * 320.
	 */
	public final void draw(Canvas canvas, int x, int y) {
		y -= state[8];
		Game.spriteSheets[state[3]].drawCell(canvas, state[4], velocity[0], x, y, (state[2] & 32) == 32);
		if (delayFrames >= 0) {
			canvas.setColor(255 << 16);
			canvas.drawString((new StringBuilder()).append(delayFrames * 70 / 1000).append("").toString(), x, y - 10, 33);
		}
		canvas.setClip(0, 0, 480, 320);
	}
}
