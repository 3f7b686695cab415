/*
 * Game-world actor sprite that dispatches its per-frame behaviour from bits in flags, reports
 * overlaps with the player and other flagged actors through the world's event fields and action
 * queue, and runs a press-to-toggle routine driven by slots in attackData. Motion comes in two
 * forms: updateVelocity turns direction and speed into dx/dy, and move places the actor on a
 * growing, turning orbit around a stored origin. collideWithTiles then snaps it out of solid
 * overlay cells and slides it past corner cells. spawnVolley hands MovingSprites from the world a
 * ring of positions around the static player, so initState must run first to set that player.
 */
import java.io.IOException;

public class Actor extends Sprite {
	public int state = 0;

	public static int counter = 0;

	int attack;

	public int direction;

	public int speed;

	boolean enabled;
	boolean paused;
	boolean locked;

	/**
	 * Owning screen; it holds the player, the actor list, the tile background, the frame cache and
	 * the event fields this class writes.
	 */
	GameScreen world;

	/**
	 * Shared by every actor and captured in initState from world.player before this actor can
	 * replace it.
	 */
	static Player player;

	/**
	 * One box shared by all actors, read as left offset, top offset, width, height; collidesWith
	 * indexes entries 0 to 3.
	 */
	static short[] hitBox;

	MovingSprite[] shots;

	public int speedX, speedY;
	public int originX, originY;
	public int turnRate;
	public int acceleration;

	public Actor() {
	}

	public Actor(GameScreen world) {
		super(world);
		this.world = world;
	}

	/**
	 * Reads world.player first, so the static player keeps the previous player even when flag 0x20
	 * then makes this actor the world's player, current sprite and an 8-pixel stepper.
	 */
	public void initState() {
		player = (Player) world.player;

		if ((flags & 0x20) != 0) {
			world.player = this;
			world.currentSprite = this;
			stepSize = 8;
		}

		if (((flags & 0x800) != 0) || ((flags & 0x1000) != 0) || ((flags & 0x4000) != 0) || ((flags & 0x8000) != 0)) {
		}
	}

	/**
	 * Every shot is a fresh MovingSprite drawn on this actor's screen; configureShot later needs
	 * an index below len.
	 */
	public void createShots(int len) {
		shots = new MovingSprite[len];
		for (int i = shots.length; --i > -1;) {
			shots[i] = new MovingSprite(world);
			shots[i].screen = screen;
		}
	}

	/**
	 * The player actor skips all of this. Flag 0x800 takes priority over 0x1000, then 0x2000, then
	 * 0x8000, so only one handler runs per call.
	 */
	public void act() {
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
	 * The event fields are shared world state, so each group of writes must come before its
	 * queueAction call. Code 4 means the hitBox overlaps the player, 5 means the expanded box
	 * does. Between two actors that both carry 0x100, codes 6 and 7 add the other's subtype, owner
	 * and pose as eventX/Y/Z. The same pair can be reported again from the other actor's own act
	 * call.
	 */
	public void notifyHits() {
		if (collidesWith(world.player, true)) {
			world.eventType = subtype;
			world.eventSource = ownerId;
			world.eventState = pose;
			world.queueAction(4);
		}

		if (collidesWithExpanded(world.player, true)) {
			world.eventType = subtype;
			world.eventSource = ownerId;
			world.eventState = pose;
			world.queueAction(5);
		}

		// check against other active actors that also carry flag 0x100
		if ((flags & 0x100) != 0) {
			for (int i = 0; i < world.actorCount; i++) {
				if ((world.actors[i] != null) && world.actors[i].active && ((world.actors[i].flags & 0x100) != 0) && (world.actors[i] != this)) {
					if (collidesWith(world.actors[i], true)) {
						world.eventType = subtype;
						world.eventSource = ownerId;
						world.eventState = pose;
						world.eventX = world.actors[i].subtype;
						world.eventY = world.actors[i].ownerId;
						world.eventZ = world.actors[i].pose;
						world.queueAction(6);
					}

					if (collidesWithExpanded(world.actors[i], true)) {
						world.eventType = subtype;
						world.eventSource = ownerId;
						world.eventState = pose;
						world.eventX = world.actors[i].subtype;
						world.eventY = world.actors[i].ownerId;
						world.eventZ = world.actors[i].pose;
						world.queueAction(7);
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

	/**
	 * attackData slots: 0 selects instant toggling, 1 selects timed reset, 2 and 4 hold the hold
	 * meter and its gain, 6 is the meter threshold, 3, 5 and 7 hold the reset countdown, its step
	 * and its reload value, and 8 is the index of the linked world sprite. Overlap ignores team
	 * only when the flag is true, so here the player must share this actor's team.
	 */
	public void updateAi() {
		if (pose == 0) {
			if (collidesWith(world.player, false) && Input.isPressed(256)) {
				if (attackData[0] == 0) {
					setIndex(1, true);

					world.sprites[attackData[8]].visible = false;
					world.sprites[attackData[8]].setIndex(1, true);
				} else {
					// Each frame the gain is added and 1 is taken off below. With gain 3 and
					// threshold 10 the meter is 3, 5, 7, 9, 11 at the check, so the fifth held
					// frame switches.
					attackData[2] += attackData[4];
					if (attackData[2] >= attackData[6]) {
						attackData[2] = 0;
						attackTimer = 5;

						setIndex(1, true);

						world.sprites[attackData[8]].visible = false;
						world.sprites[attackData[8]].setIndex(1, true);
					}
				}
			}

			// Draining runs every pose-0 frame, so a gain of 1 or less cancels out and never
			// reaches the threshold.
			attackData[2]--;
			if (attackData[2] < 0)
				attackData[2] = 0;
		} else if (pose == 1) {
			// After the meter path set the timer to 5, the sixth pose-1 call is the first that
			// lets the player switch back.
			attackTimer--;
			if (attackData[1] == 1) {
				// Timed mode ignores input and returns index 0 once the countdown reaches zero or
				// below, reloading it from slot 7 for the next round.
				attackData[3] -= attackData[5];
				if (attackData[3] > 0) {
					return;
				}
				attackData[3] = attackData[7];

				setIndex(0, true);

				world.sprites[attackData[8]].visible = false;
				world.sprites[attackData[8]].setIndex(0, true);
			} else {
				if (collidesWith(world.player, false) && Input.isPressed(256)) {
					if (attackTimer < 0) {
						attackData[3] = attackData[7];

						setIndex(0, true);

						world.sprites[attackData[8]].visible = false;
						world.sprites[attackData[8]].setIndex(0, true);
					}
				}
			}
		}
	}

	/**
	 * Ignores this and builds the copy with the no-argument constructor, so its world is unset
	 * until assigned. bounds, tint and attackData become fresh arrays, so editing the copy's
	 * arrays leaves the source's alone; other object fields are shared.
	 */
	public Object copy(Sprite spr) {
		Sprite copy = new Actor();
		copy.index = spr.index;
		copy.subtype = spr.subtype;
		copy.animation = spr.animation;
		copy.pose = spr.pose;
		copy.frameIndex = spr.frameIndex;
		copy.frame = spr.frame;
		copy.slot = spr.slot;
		copy.animCount = spr.animCount;
		copy.visible = spr.visible;
		copy.animationDone = spr.animationDone;
		copy.screen = spr.screen;
		copy.team = spr.team;
		copy.flags = spr.flags;
		copy.facingLeft = spr.facingLeft;
		copy.gravity = spr.gravity;
		copy.weight = spr.weight;
		copy.active = spr.active;
		copy.lifetime = spr.lifetime;
		copy.collisionGroup = spr.collisionGroup;
		copy.layerIndex = spr.layerIndex;

		copy.x = spr.x;
		copy.y = spr.y;

		copy.dx = spr.dx;
		copy.dy = spr.dy;
		copy.stepSize = spr.stepSize;

		copy.bounds = new short[spr.bounds.length];
		System.arraycopy(spr.bounds, 0, copy.bounds, 0, spr.bounds.length);

		copy.tint = new short[spr.tint.length];
		System.arraycopy(spr.tint, 0, copy.tint, 0, spr.tint.length);

		copy.attackData = new short[spr.attackData.length];
		System.arraycopy(spr.attackData, 0, copy.attackData, 0, spr.attackData.length);

		return copy;
	}

	/**
	 * Posts this actor's subtype, owner and pose with code 10; sendEnd uses 11 and sendHalt uses
	 * 9.
	 */
	protected void sendBegin() {
		world.queueAction(super.subtype, ownerId, pose, 10);
	}

	protected void sendEnd() {
		world.queueAction(super.subtype, ownerId, pose, 11);
	}

	protected void sendHalt() {
		world.queueAction(super.subtype, ownerId, pose, 9);
	}

	/**
	 * Re-applies the current pose index after moving, passing sfx through.
	 */
	final void moveTo(int x, int y, int z, boolean sfx) {
		setPosition(x, y);
		setIndex(pose, sfx);
	}

	/**
	 * Returns the angle to the other actor, not a distance, and also overwrites this actor's
	 * direction with it.
	 */
	public int distanceTo(Actor actor) {
		direction = GameUtil.angleBetween(x, y, actor.x, actor.y);
		
		return direction;
	}

	/**
	 * Wraps direction into 0..359 only once, so it must lie within -360..719. Each quadrant reuses
	 * first-quadrant tables at an offset. For example -30 becomes 330 and reads index 60 in the
	 * last branch. Negative dy points up the screen.
	 */
	public void updateVelocity() {
		int direction = this.direction;

		int dx = 0;
		int dy = 0;

		if (direction < 0) {
			direction += 360;
		} else if (direction > 359) {
			direction -= 360;
		}

		if ((direction >= 0) && (direction < 90)) {
			dx = speed * GameUtil.cosTable[direction];
			dy = -speed * GameUtil.sinTable[direction];
		} else if ((direction >= 90) && (direction < 180)) {
			dx = -speed * GameUtil.sinTable[direction - 90];
			dy = -speed * GameUtil.cosTable[direction - 90];
		} else if ((direction >= 180) && (direction < 270)) {
			dx = -speed * GameUtil.cosTable[direction - 180];
			dy = speed * GameUtil.sinTable[direction - 180];
		} else {
			dx = speed * GameUtil.sinTable[direction - 270];
			dy = speed * GameUtil.cosTable[direction - 270];
		}

		// Shifting by 10 takes the speed-times-table products back to whole pixels.
		this.dx = dx >> 10;
		this.dy = dy >> 10;
	}

	/**
	 * Position is rebuilt from the origin each call, not added to the previous x and y, so speedX
	 * and speedY act as orbit radii. Acceleration widens them and turnRate rotates the angle for
	 * the next call. Values carry 12 fractional bits.
	 */
	public void move() {
		x = (((originX << 12) + (speedX * GeometryUtil.cosFixed(direction))) >> 12);
		y = (((originY << 12) + (speedY * GeometryUtil.sinFixed(direction))) >> 12);

		this.speedX += acceleration;
		this.speedY += acceleration;

		direction += turnRate;
	}

	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public void setVelocity(int a, int b, int c, int d) {
		speedX = a;
		speedY = b;
		acceleration = c;
		turnRate = d;
	}

	/**
	 * Cell value 0 is solid. The return value is true only when a corner slide moved the actor; a
	 * plain blocking snap returns false.
	 */
	public boolean collideWithTiles() {
		// blocked sides: 8 right, 4 left, 2 down, 1 up
		int rl = 0;
		int l = x + bounds[0];
		int r = x + bounds[2];
		int t = y + bounds[1];
		int b = y + bounds[3];
		
		// A move longer than one tile stretches the box back to the previous position, so tiles
		// passed over in a single frame are still tested.
		if (dx > world.background.tileWidth) {
			l = prevX + bounds[0];
		} else if (dx < -world.background.tileWidth) {
			r = prevX + bounds[2];
		}
		
		if (dy > world.background.tileHeight) {
			t = prevY + bounds[1];
		} else if (dy < -world.background.tileHeight) {
			b = prevY + bounds[3];
		}
		
		int tl = l / world.background.tileWidth;
		int tt = t / world.background.tileHeight;
		int tr = r / world.background.tileWidth;
		int tb = b / world.background.tileHeight;

		int startx = GeometryUtil.clamp(tl, 0, world.background.columns - 1);
		int endx = GeometryUtil.clamp(tr, 0, world.background.columns - 1);

		int starty = GeometryUtil.clamp(tt, 0, world.background.rows - 1);
		int endy = GeometryUtil.clamp(tb, 0, world.background.rows - 1);

		
		boolean breakOut = false;

		if (dx > 0) {
			for (int x = startx; x <= endx; x++) {
				for (int y = starty; y <= endy; y++) {
					if (world.background.overlayLayer.cells[y * world.background.columns + x] == 0) {
						// Places the right edge one pixel before the solid column. With tileWidth
						// 16, bounds[2] 12 and column 5, x becomes 80-12-1=67.
						this.x = x * world.background.tileWidth - bounds[2] - 1;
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
					if (world.background.overlayLayer.cells[y * world.background.columns + x] == 0) {
						this.x = (x + 1) * world.background.tileWidth - bounds[0];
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
					if (world.background.overlayLayer.cells[y * world.background.columns + x] == 0) {
						this.y = y * world.background.tileHeight - bounds[3] - 1;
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
					if (world.background.overlayLayer.cells[y * world.background.columns + x] == 0) {
						this.y = (y + 1) * world.background.tileHeight - bounds[1];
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

		// After a horizontal block, an open corner cell (-1, or 8 for team 0, or 9 for team 2)
		// lets the actor step vertically by stepSize minus the distance already moved. With
		// stepSize 8 and 3 pixels moved it shifts 5, clamped so it does not pass that tile row.
		if ((rl & 4) != 0) {
			cell = world.background.overlayLayer.cells[starty * world.background.columns + startx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				y -= stepSize - Math.abs(x - prevX);
				y = Math.max((starty + 1) * world.background.tileHeight - bounds[3] - 1, y);
				return true;
			}

			cell = world.background.overlayLayer.cells[endy * world.background.columns + startx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				y += stepSize - Math.abs(x - prevX);
				y = Math.min(endy * world.background.tileHeight - bounds[1] + 1, y);
				return true;
			}
		}

		if ((rl & 8) != 0) {
			cell = world.background.overlayLayer.cells[starty * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				y -= stepSize - Math.abs(x - prevX);
				y = Math.max((starty + 1) * world.background.tileHeight - bounds[3] - 1, y);
				return true;
			}

			cell = world.background.overlayLayer.cells[endy * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				y += stepSize - Math.abs(x - prevX);
				y = Math.min(endy * world.background.tileHeight - bounds[1] + 1, y);
				return true;
			}
		}

		// Same rule for vertical blocks, shifting x instead and clamping to the neighbouring
		// column.
		if ((rl & 1) != 0) {
			cell = world.background.overlayLayer.cells[starty * world.background.columns + startx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				x -= stepSize - Math.abs(y - prevY);
				x = Math.max(x, (startx + 1) * world.background.tileWidth - bounds[2] - 1);
				return true;
			}

			cell = world.background.overlayLayer.cells[starty * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				x += stepSize - Math.abs(y - prevY);
				x = Math.min(x, endx * world.background.tileWidth - bounds[0] + 1);
				return true;
			}
		}

		if ((rl & 2) != 0) {
			cell = world.background.overlayLayer.cells[endy * world.background.columns + startx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				x -= stepSize - Math.abs(y - prevY);
				x = Math.max(x, (startx + 1) * world.background.tileWidth - bounds[2] - 1);
				
				return true;
			}
			cell = world.background.overlayLayer.cells[endy * world.background.columns + endx];
			if ((cell == -1) || ((team == 0) && (cell == 8)) || ((team == 2) && (cell == 9))) {
				x += stepSize - Math.abs(y - prevY);
				x = Math.min(x, endx * world.background.tileWidth - bounds[0] + 1);
				
				return true;
			}

		}

		return false;
	}

	/**
	 * Delivers the message before pausing.
	 */
	public void onMessageAndPause(Graphics2 g, int count, int groupId) {
		super.onMessage(g, count, groupId);
		super.pause();
	}

	public void onMessage(Graphics2 g, int count, int groupId) {
		super.onMessage(g, count, groupId);
	}

	/**
	 * Loaded frames are cached in world.frames by index. On an IOException the trace is printed
	 * and whatever animation holds is still cached. subtype is set to index in every case, which
	 * is what releaseFrame later frees.
	 */
	final void loadFrame(int index, int index2) {
		if (world.frames[index] != null) {
			animation = null;
			animation = world.frames[index];
		} else {
			try {
				animation = null;
				animation = world.loadFrame(index, index2);
				animation.load();
			} catch (IOException e) {
				e.printStackTrace();
			}
			world.frames[index] = animation;
		}
		subtype = (short) index;
	}

	public void releaseFrame() {
		world.frames[subtype].dispose();
		world.frames[subtype] = null;
	}

	/**
	 * Uses the shared hitBox for this actor but the other sprite's bounds as edge offsets. flag
	 * true ignores team; false also requires equal team.
	 */
	public boolean collidesWith(Sprite otherSprite, boolean flag) {
		if (otherSprite == null) {
			return false;
		}                                        

		int tl = x + hitBox[0];
		int tt = y + hitBox[1];

		boolean check = GeometryUtil.rectsOverlap(tl, tt, tl + hitBox[2], tt + hitBox[3], otherSprite.x + otherSprite.bounds[0], otherSprite.y + otherSprite.bounds[1], otherSprite.x + otherSprite.bounds[2], otherSprite.y + otherSprite.bounds[3]);

		if (flag) {
			return check;
		}

		return (team == otherSprite.team) && check;
	}

	/**
	 * Uses this actor's own edges and stretches the other sprite's box 30 pixels above and below.
	 */
	public boolean collidesWithExpanded(Sprite otherSprite, boolean flag) {
		if (otherSprite == null) {
			return false;
		}

		boolean check = GeometryUtil.rectsOverlap(x + getLeft(), y + getTop(), x + getRight(), y + getBottom(), otherSprite.x + otherSprite.bounds[0], otherSprite.y
				+ otherSprite.bounds[1] - 30, otherSprite.x + otherSprite.bounds[2], otherSprite.y + otherSprite.bounds[3] + 30);

		if (flag) {
			return check;
		}

		return (team == otherSprite.team) && check;
	}

	// ====================
	// = Quick functions =
	// ====================

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setPositionArray(short[] a) {
		x = a[0];
		y = a[1];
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
	 * Keeps the actor alive but parks it far outside any normal playfield.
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
		Rect image = this.animation;
		int offset = 0;
	}

	/**
	 * Iterates from the last slot down, so delays run delayStep*(count-1) down to 0; with count 3
	 * and step 4 the first spawned gets 8. A null from getActor stops the loop, leaving sprites
	 * already configured in play. Each takes this actor's attack.
	 */
	public void spawnVolley(int count, int radius, int acceleration, int turnRate, int countdown, int phase, int actorType, int spawnMode, int delayStep) {
		// circlePoints returns three ints per point: y, x and direction.
		int[] waypoint = GameUtil.circlePoints(player.x, player.y, radius, count);
		MovingSprite[] sprites = new MovingSprite[count];

		for (int j = sprites.length; --j > -1;) {
			sprites[j] = (MovingSprite) world.getActor(actorType);
			if (sprites[j] == null) {
				return;
			}

			sprites[j].setCountdown(countdown);
			world.positionSprite(sprites[j], spawnMode, waypoint[(j * 3) + 1], waypoint[j * 3]);
			sprites[j].setDirection(waypoint[(j * 3) + 2]);
			sprites[j].setOrigin(player.x, player.y);
			sprites[j].setParams(radius, acceleration, turnRate);
			sprites[j].setActionMode(1);
			sprites[j].setPhase(phase);
			sprites[j].setDelay(delayStep * j);
			sprites[j].screen = screen;
			sprites[j].setAttack(attack);
		}
	}

	/**
	 * Same as spawnVolley except the attack value comes from the caller.
	 */
	public void spawnVolleyEx(int count, int radius, int acceleration, int turnRate, int countdown, int phase, int actorType, int spawnMode, int delayStep, int attack) {
		int[] waypoint = GameUtil.circlePoints(player.x, player.y, radius, count);
		MovingSprite[] sprites = new MovingSprite[count];

		for (int i = sprites.length; --i > -1;) {
			sprites[i] = (MovingSprite) world.getActor(actorType);
			if (sprites[i] == null) {
				return;
			}
			sprites[i].setCountdown(countdown);
			world.positionSprite(sprites[i], spawnMode, waypoint[(i * 3) + 1], waypoint[i * 3]);
			sprites[i].setDirection(waypoint[(i * 3) + 2]);
			sprites[i].setOrigin(player.x, player.y);
			sprites[i].setParams(radius, acceleration, turnRate);
			sprites[i].setActionMode(1);
			sprites[i].setPhase(phase);
			sprites[i].setDelay(delayStep * i);
			sprites[i].screen = screen;
			sprites[i].setAttack(attack);
		}
	}

	/**
	 * Quadrants by degrees: above 45 through 135 uses indexLeft, above 135 through 225 flips
	 * indexForward (180 lands here), above 225 through 315 uses indexRight, and everything else,
	 * including values outside 0..360, uses unflipped indexForward.
	 */
	public void updateFacing(int indexLeft, int indexRight, int indexForward) {
		if ((direction > 45) && (direction <= 135)) {
			setFlipped(false);
			setIndex(indexLeft, false);
		} else {
			if ((direction > 135) && (direction <= 225)) {
				setFlipped(true);
				setIndex(indexForward, false);
			} else {
				if ((direction > 225) && (direction <= 315)) {
					setFlipped(false);
					setIndex(indexRight, false);
				} else {
					setFlipped(false);
					setIndex(indexForward, false);
				}
			}
		}
	}

	public void setIndex(int i, boolean j) {
		super.setIndex(i, j);
	}
}
