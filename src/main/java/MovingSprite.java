/**
 * A sprite that acts on a timer and on contact: act first runs updateTurn, then moves according to
 * actionMode, then handles its phase. Phase 0 recentres on the player and pauses or pushes back
 * colliding flagged monsters, while phase 1 runs contact triggers (updateState) and pauses and
 * attacks the player. The delay and prevDelay fields hold back both drawing (onMessage,
 * onMessageReset) and unit updates (updateUnits), and countdown hides the sprite after a number of
 * finished animations. Both act and the draw path stop early while the sprite is inactive, and
 * scanTargets and updateState clear active first, so the sprite stays quiet until a trigger sets
 * it again.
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
     * Subtypes not listed keep their current mode, which is 0 on a new instance.
     */
    public void initState() {
        super.initState();
        if (this.subtype == 5 || this.subtype == 22 || this.subtype == 55) {
            this.mode = 0;
        } else if (this.subtype == 16 || this.subtype == 54 || this.subtype == 11 || this.subtype == 98 || this.subtype == 3) {
            this.mode = 1;
        }

    }

    /**
     * Drawing is skipped while a delay is running or no animation is set.
     */
    public void onMessage(Graphics2 graphics, int offsetX, int offsetY) {
        if (this.delay > 0) {
            return;
        } else if (super.animation == null) {
            return;
        }

        super.onMessage(graphics, offsetX, offsetY);
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    /**
     * Runs only after the current animation has finished. For subtype 16, world actor 20 is given
     * countdown 1 (it hides after its next finished animation), placed at this sprite's pose and
     * position, and set to phase 2, which act's phase switch does not handle.
     */
    public void updateTurn() {
        if (super.animationDone) {
            if (this.subtype == 16) {
                MovingSprite spawned = (MovingSprite) this.world.getActor(20);
                if (spawned == null) {
                    return;
                }

                spawned.setCountdown(1);
                spawned.screen = this.screen;
                this.world.positionSprite(spawned, this.pose, this.x, this.y);
                spawned.setPhase(2);
            }

            // Pending is cleared before the loop, so the frame release and the reload of inactive
            // sprites with the same subtype happen only once.
            if (this.pending && this.countdown == 0) {
                this.pending = false;
                this.releaseFrame();
                int index = this.world.sprites.length;

                while (--index > -1) {
                    Actor other = (Actor) this.world.sprites[index];
                    if (other.subtype == this.subtype && !other.active) {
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
     * Pauses every flagged monster that collides and is not already defeated, and unpauses flagged
     * monsters that do not collide.
     */
    public void scanTargets() {
        // Deactivates this sprite, so each activation in phase 0 scans only once.
        this.setActive(false);

        int index = this.world.spriteCount;

        while (--index > -1) {
            if ((this.world.sprites[index].flags & 2048) != 0) {
                Monster monster = (Monster) this.world.sprites[index];
                if (!monster.defeated && this.collidesWith(monster, true)) {
                    if (monster.subtype != 65 && monster.subtype != 66) {
                        ++this.world.pendingHits;
                        this.world.comboTimer = -100;
                        monster.setPaused(true);
                        // When no attack is made, a monster without flag 65536 and with stage
                        // under 5 turns and is pushed back at this sprite's speed, negated.
                        if (!monster.attackTarget(false, Actor.player) && (monster.flags & 65536) == 0 && monster.stage < 5) {
                            monster.updateFacing(0, 1, 2);
                            monster.setSpeed(-this.speed);
                            monster.updateVelocity();
                        }
                    }
                    // Subtypes 65 and 66 are neither counted nor paused, and the continue also
                    // keeps them from being unpaused.
                    continue;
                }

                monster.setPaused(false);
            }
        }
    }

    /**
     * Mode 0 is one-shot: touching the player activates the sprite and hides it. In mode 1,
     * keepOpen latches, so the sprite activates only on the first tick of contact, and leaving
     * clears the latch. For example, contact during ticks 1 to 3 activates it on tick 1 alone.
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
            if (this.subtype != 54 || this.slot >= 8) {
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

    public void act() {
        this.updateTurn();
        if (this.delay > 0 || !this.active) {
            return;
        }

        // Mode 1 moves, mode 2 only recomputes velocity, and other modes leave the position alone.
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
                if (super.enabled && !Actor.player.invulnerable) {
                    Actor.player.setPaused(true);
                    Actor.player.attackTarget(this);
                    // Keeps the player paused only while enabled and not invulnerable; otherwise falls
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
     * Keeps the old delay in prevDelay, which updateUnits reloads when the new delay runs out.
     */
    public void setDelay(int delay) {
        this.prevDelay = this.delay;
        this.delay = delay;
    }

    /**
     * The same radius value sets both speed components.
     */
    public void setParams(int radius, int acceleration, int turnRate) {
        this.speedX = radius;
        this.speedY = radius;
        this.acceleration = acceleration;
        this.turnRate = turnRate;
    }

    /**
     * Counts the delay down by one per call; at zero it reloads the previous delay, which is zero
     * once a first delay has run out, so a delay holds the sprite back once (a volley's stagger).
     */
    public void updateUnits() {
        if (this.delay > 0) {
            --this.delay;
        } else {
            this.setDelay(this.prevDelay);
            super.updateUnits();
            // Countdown drops once per finished animation and hides the sprite only on reaching
            // exactly zero, so a countdown that starts at zero or less never hides it. After
            // setDelay(3) from zero, three calls only count the delay down and the fourth
            // animates.
            if (super.animationDone && --this.countdown == 0) {
                this.setVisible(false);
            }

        }
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * updateUnits runs even while drawing is skipped, so the delay keeps counting down.
     */
    public void onMessageReset(Graphics2 graphics, int offsetX, int offsetY) {
        if (super.active) {
            if (this.delay == 0) {
                this.onMessage(graphics, offsetX, offsetY);
            }

            this.updateUnits();
        }
    }

    public void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    /**
     * Builds the copy on this sprite's world, with bounds, tint and attackData copied into new
     * arrays, while animation and screen stay shared references. Fields not copied, such as delay,
     * countdown and phase, start at their defaults. initState is called last, so mode is chosen
     * from the copied subtype. Source arrays must not be null.
     */
    public Object copy(Sprite source) {
        MovingSprite copy = new MovingSprite(this.world);
        copy.index = source.index;
        copy.subtype = source.subtype;
        copy.animation = source.animation;
        copy.pose = source.pose;
        copy.frameIndex = source.frameIndex;
        copy.frame = source.frame;
        copy.slot = source.slot;
        copy.animCount = source.animCount;
        copy.visible = source.visible;
        copy.animationDone = source.animationDone;
        copy.screen = source.screen;
        copy.team = source.team;
        copy.flags = source.flags;
        copy.facingLeft = source.facingLeft;
        copy.gravity = source.gravity;
        copy.weight = source.weight;
        copy.active = source.active;
        copy.lifetime = source.lifetime;
        copy.collisionGroup = source.collisionGroup;
        copy.layerIndex = source.layerIndex;
        copy.x = source.x;
        copy.y = source.y;
        copy.dx = source.dx;
        copy.dy = source.dy;
        copy.stepSize = source.stepSize;
        copy.bounds = new short[source.bounds.length];
        System.arraycopy(source.bounds, 0, copy.bounds, 0, source.bounds.length);
        copy.tint = new short[source.tint.length];
        System.arraycopy(source.tint, 0, copy.tint, 0, source.tint.length);
        copy.attackData = new short[source.attackData.length];
        System.arraycopy(source.attackData, 0, copy.attackData, 0, source.attackData.length);
        copy.initState();
        return copy;
    }
}
