/**
 * Actor that stays hidden while its delay runs and, by mode, either scans for monsters or reacts
 * when the player comes near.
 */
public class MovingSprite extends Actor {
    public int countdown;
    public int actionMode;
    public int phase;
    public int delay;
    public int prevDelay;
    boolean pending;
    public int mode;
    boolean keepOpen;
    static short[][] frameTable = new short[10][];

    public MovingSprite(GameScreen screen) {
        super(screen);
    }

    /**
     * Derives mode from type after the base update; types not listed keep their previous mode.
     */
    public void updateMode() {
        super.updateMode();
        if (this.type == 5 || this.type == 22 || this.type == 55) {
            this.mode = 0;
        } else if (this.type == 16 || this.type == 54 || this.type == 11 || this.type == 98 || this.type == 3) {
            this.mode = 1;
        }

    }

    /**
     * Draws nothing while a delay is running or before frames are loaded.
     */
    public void onMessage(Graphics2 graphics, int offsetX, int offsetY) {
        if (this.delay > 0) {
            return;
        } else if (super.frames == null) {
            return;
        }

        super.onMessage(graphics, offsetX, offsetY);
    }

    public void setDirection2(int color) {
        this.color = color;
    }

    /**
     * Runs only for timed sprites; a type 16 sprite also places a type 20 actor at its own
     * position each turn.
     */
    public void updateTurn() {
        if (super.timed) {
            if (this.type == 16) {
                MovingSprite spawned = (MovingSprite) this.world.getActor(20);
                // No type 20 actor is available, so the whole turn is skipped, pending completion
                // included.
                if (spawned == null) {
                    return;
                }

                spawned.setCountdown(1);
                spawned.parent = this.parent;
                this.world.placeActor(spawned, this.group, this.x, this.y);
                spawned.setPhase(2);
            }

            // Completion happens once, when the countdown has reached zero, and sets frame 23 on
            // every inactive actor of the same type.
            if (this.pending && this.countdown == 0) {
                this.pending = false;
                this.finishFrame();
                int index = this.world.active.length;

                while (--index > -1) {
                    Actor other = (Actor) this.world.active[index];
                    if (other.type == this.type && !other.active) {
                        other.loadFrame(23, 0);
                    }
                }
            }

        }
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    /**
     * Pauses every flagged monster that collides and is not already active2, and unpauses flagged
     * monsters that do not collide.
     */
    public void scanTargets() {
        this.setActive(false);

        int index = this.world.spriteCount;

        while (--index > -1) {
            if ((((Sprite) this.world.sprites[index]).flags & 2048) != 0) {
                Monster monster = (Monster) this.world.sprites[index];
                if (!monster.active2 && this.collidesWith(monster, true)) {
                    // Types 65 and 66 are neither paused nor unpaused while they collide.
                    if (monster.type != 65 && monster.type != 66) {
                        // Each hit adds one to pendingHits and sets comboTimer to -100.
                        ++this.world.pendingHits;
                        this.world.comboTimer = -100;
                        monster.setPaused(true);
                        int unused = 0;
                        // When no attack is made, a monster without flag 65536 and with range
                        // under 5 turns and is pushed back at this sprite's speed, negated.
                        if (!monster.attackTarget(false, Actor.player) && (monster.flags & 65536) == 0 && monster.range < 5) {
                            monster.updateFacing(0, 1, 2);
                            monster.setSpeed(-this.speed);
                            monster.updateVelocity();
                        }
                    }
                    continue;
                }

                // Monsters that no longer collide are released from the pause.
                monster.setPaused(false);
            }
        }
    }

    /**
     * Active is reset every call, so a mode 1 sprite fires only on the turn the player first
     * overlaps it; keepOpen blocks repeats until the player leaves.
     */
    public void updateState() {
        this.setActive(false);
        if (this.mode == 0) {
            if (this.collidesWithExpanded(Actor.player, true)) {
                this.setActive(true);
                this.setVisible(false);
            }
        } else if (this.mode == 1) {
            // type 54 only reacts once its slot has reached 8
            if (this.type != 54 || this.slot >= 8) {
                if (this.collidesWithExpanded(Actor.player, true)) {
                    if (!this.keepOpen) {
                        this.setActive(true);
                        this.setKeepOpen(true);
                    }
                } else {
                    this.setKeepOpen(false);
                }

            }
        }
    }

    /**
     * The turn update runs before the delay check, so countdowns continue even while hidden.
     */
    public void act() {
        this.updateTurn();
        if (this.delay > 0 || !this.active) {
            return;
        }

        switch (this.actionMode) {
            case 1:
                this.move();
                break;
            case 2:
                this.updateVelocity();
        }

        switch (this.phase) {
            case 0:
                this.setOrigin(Actor.player.x, Actor.player.y);
                this.scanTargets();
                break;
            case 1:
                this.updateState();
                if (super.engaged && !Actor.player.blocked) {
                    Actor.player.setPaused(true);
                    Actor.player.interactWith(this);
                    // Keeps the player paused only while engaged and not blocked; otherwise falls
                    // through to unpause.
                    break;
                }

                Actor.player.setPaused(false);
        }

    }

    public void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void setActionMode(int actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * The old delay is kept so tickDelay can restart the same period when this one ends.
     */
    public void setDelay(int delay) {
        this.prevDelay = this.delay;
        this.delay = delay;
    }

    public void setParams(int velocity, int curX, int curY) {
        this.velocity = velocity;
        this.baseVelocity = velocity;
        this.curX = curX;
        this.curY = curY;
    }

    /**
     * Counts the delay down by one per call; at zero it reloads the previous delay, so the sprite
     * cycles between hidden and shown.
     */
    public void tickDelay() {
        if (this.delay > 0) {
            --this.delay;
        } else {
            this.setDelay(this.prevDelay);
            super.tickDelay();
            // Timed sprites become invisible when the countdown drops from 1 to 0.
            if (super.timed && --this.countdown == 0) {
                this.setVisible(false);
            }

        }
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void onMessageReset(Graphics2 graphics, int offsetX, int offsetY) {
        if (super.active) {
            if (this.delay == 0) {
                this.onMessage(graphics, offsetX, offsetY);
            }

            this.tickDelay();
        }
    }

    public void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    /**
     * Builds a new sprite from the source's fields; the three short arrays get fresh copies so the
     * copy can change them on its own.
     */
    public Object copy(Sprite source) {
        MovingSprite copy = new MovingSprite(this.world);
        copy.id = source.id;
        copy.type = source.type;
        copy.animation = source.animation;
        copy.group = source.group;
        copy.subtype = source.subtype;
        copy.ownerId = source.ownerId;
        copy.slot = source.slot;
        copy.sortKey = source.sortKey;
        copy.dirMask = source.dirMask;
        copy.timed = source.timed;
        copy.parent = source.parent;
        copy.frame = source.frame;
        copy.flags = source.flags;
        copy.width = source.width;
        copy.frameIndex = source.frameIndex;
        copy.height = source.height;
        copy.active = source.active;
        copy.priority = source.priority;
        copy.collisionGroup = source.collisionGroup;
        copy.layerIndex = source.layerIndex;
        copy.x = source.x;
        copy.y = source.y;
        copy.extentX = source.extentX;
        copy.extentY = source.extentY;
        copy.extentZ = source.extentZ;
        copy.frameRects = new short[source.frameRects.length];
        System.arraycopy(source.frameRects, 0, copy.frameRects, 0, source.frameRects.length);
        copy.tiles = new short[source.tiles.length];
        System.arraycopy(source.tiles, 0, copy.tiles, 0, source.tiles.length);
        copy.offsets = new short[source.offsets.length];
        System.arraycopy(source.offsets, 0, copy.offsets, 0, source.offsets.length);
        // Runs after type is copied, since mode depends on type.
        copy.updateMode();
        return copy;
    }
}
