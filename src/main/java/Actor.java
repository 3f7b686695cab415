import java.io.IOException;

public class Actor extends Sprite {
	public int state = 0;

	public static int counter = 0;

	int color;

	public int direction;

	public int speed;

	boolean enabled;
	boolean paused;
	boolean locked;

	GameScreen world;

	static Player player;

	static short[] hitBox;

	MovingSprite[] shots;

	public int speedX, speedY;
	public int originX2, originY2;
	public int turnRate;
	public int acceleration;

	public Actor() {
	}

	public Actor(GameScreen world) {
		super(world);
		this.world = world;
	}

	public void onSpawn() {
		player = (Player) world.player;

		if ((flags & 0x20) != 0) {
			world.player = this;
			world.playerRef = this;
			stepSize = 8;
		}

		if (((flags & 0x800) != 0) || ((flags & 0x1000) != 0) || ((flags & 0x4000) != 0) || ((flags & 0x8000) != 0)) {
		}
	}

	public void createShots(int len) {
		shots = new MovingSprite[len];
		for (int i = shots.length; --i > -1;) {
			shots[i] = new MovingSprite(world);
			shots[i].group = group;
		}
	}

	public void act() {
		// The controlled actor skips AI and hit checks, so it never reports touching itself.
		if (this == world.player) {
			return;
		}

		notifyHits();

		if ((flags & 0x800) != 0) {
			onStateA();
		} else {
			if ((flags & 0x1000) != 0) {
				onStateB();
			} else if ((flags & 0x2000) != 0) {
				onStateC();
			} else if ((flags & 0x8000) != 0) {
				updateAi();
			}
		}
	}

	/**
	 * Raises event 4 on plain overlap with the player and 5 on the looser overlap; the event
	 * fields must be written before each triggerEvent call that reads them.
	 */
	public void notifyHits() {
		if (collidesWith(world.player, true)) {
			world.eventType = frame;
			world.eventSource = ownerId;
			world.eventState = animState;
			world.triggerEvent(4);
		}

		if (collidesWithExpanded(world.player, true)) {
			world.eventType = frame;
			world.eventSource = ownerId;
			world.eventState = animState;
			world.triggerEvent(5);
		}

		// check against other active actors that also carry flag 0x100
		if ((flags & 0x100) != 0) {
			for (int i = 0; i < ((Level)world).actorCount; i++) {
				if ((world.actors[i] != null) && world.actors[i].active && ((((Sprite) world.actors[i]).flags & 0x100) != 0) && (world.actors[i] != this)) {
					if (collidesWith(world.actors[i], true)) {
						world.eventType = frame;
						world.eventSource = ownerId;
						world.eventState = animState;
						world.eventX = ((Sprite) world.actors[i]).frame;
						world.eventY = world.actors[i].ownerId;
						world.eventZ = world.actors[i].animState;
						world.triggerEvent(6);
					}

					if (collidesWithExpanded(world.actors[i], true)) {
						world.eventType = frame;
						world.eventSource = ownerId;
						world.eventState = animState;
						world.eventX = ((Sprite) world.actors[i]).frame;
						world.eventY = world.actors[i].ownerId;
						world.eventZ = world.actors[i].animState;
						world.triggerEvent(7);
					}
				}
			}
		}
	}

	public void onStateA() {
	}

	public void onStateB() {
	}

	public void onStateC() {
	}

	public void updateAi() {
		// In state 0, pressing while touching the player either switches at once (attackData[0] ==
		// 0) or fills a charge meter in attackData[2] by attackData[4] until it reaches
		// attackData[6]. The meter then drains by one each frame and never drops below zero.
		if (animState == 0) {
			if (collidesWith(world.player, false) && Input.isPressed(256)) {
				if (attackData[0] == 0) {
					setIndex(1, true);

					((Sprite) world.sceneActors[attackData[8]]).hidden = false;
					world.sceneActors[attackData[8]].setIndex(1, true);
				} else {
					attackData[2] += attackData[4];
					if (attackData[2] >= attackData[6]) {
						attackData[2] = 0;
						attackTimer = 5;

						setIndex(1, true);

						((Sprite) world.sceneActors[attackData[8]]).hidden = false;
						world.sceneActors[attackData[8]].setIndex(1, true);
					}
				}
			}

			attackData[2]--;
			if (attackData[2] < 0)
				attackData[2] = 0;
		} else if (animState == 1) {
			attackTimer--;
			// In state 1 a mode-1 actor counts attackData[3] down by attackData[5] and reverts by
			// itself. Otherwise the revert needs another press after attackTimer drops below zero,
			// which takes six frames after a charged switch.
			if (attackData[1] == 1) {
				attackData[3] -= attackData[5];
				if (attackData[3] > 0) {
					return;
				}
				attackData[3] = attackData[7];

				setIndex(0, true);

				((Sprite) world.sceneActors[attackData[8]]).hidden = false;
				world.sceneActors[attackData[8]].setIndex(0, true);
			} else {
				if (collidesWith(world.player, false) && Input.isPressed(256)) {
					if (attackTimer < 0) {
						attackData[3] = attackData[7];

						setIndex(0, true);

						((Sprite) world.sceneActors[attackData[8]]).hidden = false;
						world.sceneActors[attackData[8]].setIndex(0, true);
					}
				}
			}
		}
	}

	/**
	 * Arrays are copied element by element so the clone never shares bounds, spawnOffset or attack
	 * data with the source; image is shared.
	 */
	public Object copy(Sprite spr) {
		Sprite copy = new Actor();
		copy.index = spr.index;
		copy.frame = spr.frame;
		copy.image = spr.image;
		copy.animState = spr.animState;
		copy.animTimer = spr.animTimer;
		copy.hp = spr.hp;
		copy.animCounter = spr.animCounter;
		copy.mode = spr.mode;
		copy.hidden = spr.hidden;
		copy.priority = spr.priority;
		copy.group = spr.group;
		copy.team = spr.team;
		copy.flags = spr.flags;
		copy.power = spr.power;
		copy.armor = spr.armor;
		copy.level = spr.level;
		copy.active = spr.active;
		copy.layer = spr.layer;
		copy.alpha = spr.alpha;
		copy.delay = spr.delay;

		copy.posX = spr.posX;
		copy.posY = spr.posY;

		copy.dx = spr.dx;
		copy.dy = spr.dy;
		copy.stepSize = spr.stepSize;

		copy.bounds = new short[spr.bounds.length];
		System.arraycopy(spr.bounds, 0, copy.bounds, 0, spr.bounds.length);

		copy.spawnOffset = new short[spr.spawnOffset.length];
		System.arraycopy(spr.spawnOffset, 0, copy.spawnOffset, 0, spr.spawnOffset.length);

		copy.attackData = new short[spr.attackData.length];
		System.arraycopy(spr.attackData, 0, copy.attackData, 0, spr.attackData.length);

		return copy;
	}

	protected void sendBegin() {
		world.addEffect(super.frame, ownerId, animState, 10);
	}

	protected void sendEnd() {
		world.addEffect(super.frame, ownerId, animState, 11);
	}

	protected void sendHalt() {
		world.addEffect(super.frame, ownerId, animState, 9);
	}

	final void moveTo(int x, int y, int z, boolean sfx) {
		setPosition(x, y);
		setIndex(animState, sfx);
	}

	public int distanceTo(Actor actor) {
		direction = VectorUtil.angleBetween(posX, posY, actor.posX, actor.posY);
		
		return direction;
	}

	public void updateVelocity() {
		int direction = this.direction;

		int dx = 0;
		int dy = 0;

		// Only one wrap is applied, so the direction must lie in -360..719; anything further out
		// indexes the tables out of range.
		if (direction < 0) {
			direction += 360;
		} else if (direction > 359) {
			direction -= 360;
		}

		// Each quadrant reuses the same 0..89 tables, swapping sine and cosine and flipping signs;
		// 135 degrees, for example, reads sin[45] and cos[45], both negated.
		if ((direction >= 0) && (direction < 90)) {
			dx = speed * VectorUtil.cosTable[direction];
			dy = -speed * VectorUtil.sinTable[direction];
		} else if ((direction >= 90) && (direction < 180)) {
			dx = -speed * VectorUtil.sinTable[direction - 90];
			dy = -speed * VectorUtil.cosTable[direction - 90];
		} else if ((direction >= 180) && (direction < 270)) {
			dx = -speed * VectorUtil.cosTable[direction - 180];
			dy = speed * VectorUtil.sinTable[direction - 180];
		} else {
			dx = speed * VectorUtil.sinTable[direction - 270];
			dy = speed * VectorUtil.cosTable[direction - 270];
		}

		// Tables are scaled by 1024, so shifting by 10 turns speed times a table entry back into
		// whole pixels per step.
		this.dx = dx >> 10;
		this.dy = dy >> 10;
	}

	public void move() {
		// Position is rebuilt from the fixed origin each step, not added to the last position, so
		// speedX acts as a radius that grows by acceleration each call while direction turns by
		// turnRate.
		posX = (((originX2 << 12) + (speedX * GeometryUtil.cosFixed(direction))) >> 12);
		posY = (((originY2 << 12) + (speedY * GeometryUtil.sinFixed(direction))) >> 12);

		this.speedX += acceleration;
		this.speedY += acceleration;

		direction += turnRate;
	}

	public void setOrigin(int x, int y) {
		originX2 = x;
		originY2 = y;
	}

	public void setVelocity(int a, int b, int c, int d) {
		speedX = a;
		speedY = b;
		acceleration = c;
		turnRate = d;
	}

	public boolean collideWithTiles() {
		// blocked sides: 8 right, 4 left, 2 down, 1 up
		int rl = 0;
		int l = posX + bounds[0];
		int r = posX + bounds[2];
		int t = posY + bounds[1];
		int b = posY + bounds[3];
		
		// A move wider than one tile could skip over a wall, so the trailing edge is taken from
		// the previous position and the scan covers the whole swept span.
		if (dx > world.background.tileWidth) {
			l = prevX + bounds[0];
		} else if (dx < -world.background.tileWidth) {
			r = prevX + bounds[2];
		}
		
		if (dy > world.background.tileWidth) {
			t = prevY + bounds[1];
		} else if (dy < -world.background.tileWidth) {
			b = prevY + bounds[3];
		}
		
		int tl = l / world.background.tileWidth;
		int tt = t / world.background.tileHeight;
		int tr = r / world.background.tileWidth;
		int tb = b / world.background.tileHeight;

		// Tile indices are clamped so edges outside the map still read valid cells, such as the
		// border column.
		int startx = GeometryUtil.clamp(tl, 0, world.background.columns - 1);
		int endx = GeometryUtil.clamp(tr, 0, world.background.columns - 1);

		int starty = GeometryUtil.clamp(tt, 0, world.background.rows - 1);
		int endy = GeometryUtil.clamp(tb, 0, world.background.rows - 1);

		
		boolean breakOut = false;

		// Horizontal blocking runs first; breakOut stays set once a wall is hit, which also stops
		// the vertical scan at its first row of columns.
		if (dx > 0) {
			for (int x = startx; x <= endx; x++) {
				for (int y = starty; y <= endy; y++) {
					// A cell value of zero marks a solid tile.
					if (world.background.tileMap.cells[y * world.background.columns + x] == 0) {
						// Subtracting one leaves the right edge a pixel short of the wall, so the
						// next frame does not overlap it again.
						posX = x * world.background.tileWidth - bounds[2] - 1;
						rl |= 8;
						breakOut = true;
						break;
					}
				}
				if (breakOut) {
					break;
				}
			}
		} else if (dx < 0) {
			for (int x = endx; x >= startx; x--) {
				for (int y = starty; y <= endy; y++) {
					if (world.background.tileMap.cells[y * world.background.columns + x] == 0) {
						posX = (x + 1) * world.background.tileWidth - bounds[0];
						rl |= 4;
						breakOut = true;
						break;
					}
				}
				if (breakOut) {
					break;
				}
			}
		}

		if (dy > 0) {
			for (int x = startx; x <= endx; x++) {
				for (int y = starty; y <= endy; y++) {
					if (world.background.tileMap.cells[y * world.background.columns + x] == 0) {
						posY = y * world.background.tileHeight - bounds[3] - 1;
						rl |= 2;
						breakOut = true;
						break;
					}
				}
				if (breakOut) {
					break;
				}
			}
		}

		else if (dy < 0) {
			for (int x = startx; x <= endx; x++) {
				for (int y = endy; y >= starty; y--) {
					if (world.background.tileMap.cells[y * world.background.columns + x] == 0) {
						posY = (y + 1) * world.background.tileHeight - bounds[1];
						rl |= 1;
						breakOut = true;
						break;
					}
				}
				if (breakOut) {
					break;
				}
			}
		}

		byte cell = -1;

		if ((rl & 4) != 0) {
			cell = world.background.tileMap.cells[starty * world.background.columns + startx];
			// A cell of -1, or the team-only cell (8 for team 0, 9 for team 2), at the blocked
			// corner lets the actor slide past along the other axis instead of stopping dead.
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				// The slide is stepSize less the distance already moved on the blocked axis, then
				// clamped so the actor does not pass the corner tile.
				posY -= stepSize - Math.abs(posX - prevX);
				posY = Math.max((starty + 1) * world.background.tileHeight - bounds[3] - 1, posY);
				return true;
			}

			cell = world.background.tileMap.cells[endy * world.background.columns + startx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				posY += stepSize - Math.abs(posX - prevX);
				posY = Math.min(endy * world.background.tileHeight - bounds[1] + 1, posY);
				return true;
			}
		}

		if ((rl & 8) != 0) {
			cell = world.background.tileMap.cells[starty * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				posY -= stepSize - Math.abs(posX - prevX);
				posY = Math.max((starty + 1) * world.background.tileHeight - bounds[3] - 1, posY);
				return true;
			}

			cell = world.background.tileMap.cells[endy * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				posY += stepSize - Math.abs(posX - prevX);
				posY = Math.min(endy * world.background.tileHeight - bounds[1] + 1, posY);
				return true;
			}
		}

		if ((rl & 1) != 0) {
			cell = world.background.tileMap.cells[starty * world.background.columns + startx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				// For vertical blocks the slide is sideways, using the same corner rule as the
				// horizontal case above.
				posX -= stepSize - Math.abs(posY - prevY);
				posX = Math.max(posX, (startx + 1) * world.background.tileWidth - bounds[2] - 1);
				return true;
			}

			cell = world.background.tileMap.cells[starty * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				posX += stepSize - Math.abs(posY - prevY);
				posX = Math.min(posX, endx * world.background.tileWidth - bounds[0] + 1);
				return true;
			}
		}

		if ((rl & 2) != 0) {
			cell = world.background.tileMap.cells[endy * world.background.columns + startx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				posX -= stepSize - Math.abs(posY - prevY);
				posX = Math.max(posX, (startx + 1) * world.background.tileWidth - bounds[2] - 1);
				
				return true;
			}
			cell = world.background.tileMap.cells[endy * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				posX += stepSize - Math.abs(posY - prevY);
				posX = Math.min(posX, endx * world.background.tileWidth - bounds[0] + 1);
				
				return true;
			}

		}

		// True means a corner slide was applied; a plain block or free movement both return false.
		return false;
	}

	public void onMessageAndPause(Graphics2 g, int count, int groupId) {
		super.onMessage(g, count, groupId);
		super.pause();
	}

	public void onMessage(Graphics2 g, int count, int groupId) {
		super.onMessage(g, count, groupId);
	}

	/**
	 * Frames are cached in world.frames by index and loaded only on a miss. If loading throws, the
	 * stored entry may be null or a partly loaded image.
	 */
	final void loadFrame(int index, int index2) {
		if (world.frames[index] != null) {
			image = null;
			image = world.frames[index];
		} else {
			try {
				image = null;
				image = world.loadFrame(index, index2);
				image.load();
			} catch (IOException e) {
				e.printStackTrace();
			}
			world.frames[index] = image;
		}
		frame = (short) index;
	}

	/**
	 * Disposes of the shared cached frame, which affects every actor using the same frame index.
	 */
	public void releaseFrame() {
		world.frames[frame].dispose();
		world.frames[frame] = null;
	}

	/**
	 * This side uses the shared static hitBox and the other side uses its own bounds. With flag
	 * false, overlap only counts between actors on the same team.
	 */
	public boolean collidesWith(Actor otherSprite, boolean flag) {
		if (otherSprite == null) {
			return false;
		}                                        

		int tl = posX + hitBox[0];
		int tt = posY + hitBox[1];

		boolean check = GeometryUtil.rectsOverlap(tl, tt, tl + hitBox[2], tt + hitBox[3], otherSprite.posX + otherSprite.bounds[0], otherSprite.posY + otherSprite.bounds[1], otherSprite.posX + otherSprite.bounds[2], otherSprite.posY + otherSprite.bounds[3]);

		if (flag) {
			return check;
		}

		return (team == otherSprite.team) && check;
	}

	public boolean collidesWithExpanded(Actor otherSprite, boolean flag) {
		if (otherSprite == null) {
			return false;
		}

		// The other actor's box is stretched 30 pixels up and down, so this can fire before a
		// plain collision does.
		boolean check = GeometryUtil.rectsOverlap(posX + getLeft(), posY + getTop(), posX + getRight(), posY + getBottom(), otherSprite.posX + otherSprite.bounds[0], otherSprite.posY
				+ otherSprite.bounds[1] - 30, otherSprite.posX + otherSprite.bounds[2], otherSprite.posY + otherSprite.bounds[3] + 30);

		if (flag) {
			return check;
		}

		return (team == otherSprite.team) && check;
	}

	// ====================
	// = Quick functions =
	// ====================

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void setPositionArray(short[] a) {
		posX = a[0];
		posY = a[1];
	}

	public void setDelta(int x, int y) {
		dx = x;
		dy = y;
	}

	public void setSpeed(int a) {
		speed = a;
	}

	public void setDirection(int a) {
		direction = a;
	}

	public void setPaused(boolean a) {
		paused = a;
	}

	public void setActive(boolean a) {
		enabled = a;
	}

	public void setLocked(boolean a) {
		locked = a;
	}

	public void setDirectionAndSpeed(int a, int b) {
		setDirection(a);
		setSpeed(b);
	}

	/**
	 * Parks the actor far off screen instead of removing it.
	 */
	public void hide() {
		setPosition(-10000, -10000);
	}

	public void configureShot(int index0, int countdown0, int animState0, int x0, int y0) {
		shots[index0].setPosition(x0, y0);
		shots[index0].setVisible(true);
		shots[index0].setCountdown(countdown0);
		shots[index0].setIndex(animState0, false);
	}

	public void resetState(int x, int y, int width, int height, int anchor, int frameIndex, int transform) {
		Rect image = this.image;
		int offset = 0;
	}

	public void spawnVolley(int angle, int interval, int moveSpeed, int moveAccel, int stepInc, int phase, int actorType, int spawnMode, int delayStep) {
		// circlePoints returns three ints per point: y, x and direction. The angle argument is
		// used as the point count.
		int[] waypoint = VectorUtil.circlePoints(player.posX, player.posY, interval, angle);
		MovingSprite[] sprites = new MovingSprite[angle];

		for (int j = sprites.length; --j > -1;) {
			sprites[j] = (MovingSprite) world.getActor(actorType);
			// Stops early when the pool runs out, so a volley may have fewer members than asked.
			if (sprites[j] == null) {
				return;
			}

			sprites[j].setCountdown(stepInc);
			world.spawnActors((Sprite) sprites[j], spawnMode, waypoint[(j * 3) + 1], waypoint[j * 3]);
			sprites[j].setDirection(waypoint[(j * 3) + 2]);
			sprites[j].setOrigin(player.posX, player.posY);
			sprites[j].setParams(interval, moveSpeed, moveAccel);
			sprites[j].setActionMode(1);
			sprites[j].setPhase(phase);
			// Each member starts delayStep frames after the previous one, so a volley of 4 with
			// delayStep 5 starts at 0, 5, 10 and 15.
			sprites[j].setDelay(delayStep * j);
			sprites[j].group = group;
			sprites[j].setDirection2(color);
		}
	}

	public void spawnVolleyEx(int angle, int interval, int spawnCount, int delayCount, int stepInc, int phase, int actorType, int spawnMode, int delayStep, int direction2) {
		int[] waypoint = VectorUtil.circlePoints(player.posX, player.posY, interval, angle);
		MovingSprite[] sprites = new MovingSprite[angle];

		for (int i = sprites.length; --i > -1;) {
			sprites[i] = (MovingSprite) world.getActor(actorType);
			if (sprites[i] == null) {
				return;
			}
			sprites[i].setCountdown(stepInc);
			world.spawnActors((Sprite) sprites[i], spawnMode, waypoint[(i * 3) + 1], waypoint[i * 3]);
			sprites[i].setDirection(waypoint[(i * 3) + 2]);
			sprites[i].setOrigin(player.posX, player.posY);
			sprites[i].setParams(interval, spawnCount, delayCount);
			sprites[i].setActionMode(1);
			sprites[i].setPhase(phase);
			sprites[i].setDelay(delayStep * i);
			sprites[i].group = group;
			sprites[i].setDirection2(direction2);
		}
	}

	public void updateFacing(int indexLeft, int indexRight, int indexForward) {
		// Right-left facing uses a flip flag only for the 135..225 band; every other band uses its
		// own index without flipping.
		if ((direction > 45) && (direction <= 135)) {
			setDirectionFlag(false);
			setIndex(indexLeft, false);
		} else {
			if ((direction > 135) && (direction <= 225)) {
				setDirectionFlag(true);
				setIndex(indexForward, false);
			} else {
				if ((direction > 225) && (direction <= 315)) {
					setDirectionFlag(false);
					setIndex(indexRight, false);
				} else {
					setDirectionFlag(false);
					setIndex(indexForward, false);
				}
			}
		}
	}

	public void setIndex(int i, boolean j) {
		super.setIndex(i, j);
	}
}
