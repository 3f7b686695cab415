/*
 * Runs an enemy actor that is either a regular monster (flag 0x800) or a boss (flag 0x10000): it
 * loads stats and hit-box tables from binary resources, runs per-tick AI, takes damage from the
 * player, and cycles between defeat and restore. initState reads flags and subtype to set stage,
 * then loads stats, frame tables and shot sprites keyed by that stage. act then hands each tick to
 * one AI routine chosen by flags and stage. For the subtypes listed in setIndex, defeat is marked
 * by setIndex(6); updateTimers then counts toward summons and revive, which restores stats from
 * the static savedStats. The static tables frameTable, extraFrameTable, frameSizes and savedStats
 * are shared by every instance and filled on first use.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Monster extends Actor
{
    /**
     * Current hit points, set from savedStats and lowered by attackTarget; a boss's value is
     * scaled in initState before it is sent to setBossHp.
     */
    int hp;
    /**
     * Hit points taken straight after loadStats and before any boss scaling; attackTarget sends it
     * with hp to setEnemyHp for non-boss monsters.
     */
    int savedHp;
    /**
     * Subtracted from player.attackTotal in attackTarget before the random roll, so a defense
     * above the attack gives a negative base that ends clamped to 1 damage.
     */
    int defense;
    /**
     * Anchor point that patrol measures distance from and resets on each turn, and that
     * revive(true) moves the monster back to.
     */
    int homeX;
    int homeY;
    /**
     * Starts at -1, which keeps updateIdle from counting; any value of 0 or more counts up once
     * per updateIdle call.
     */
    int deathTimer = -1;
    /**
     * Ticks left while defeated before revive(true) is tried; it is reloaded to 200 on each try,
     * so a restore that revive refuses is retried 200 ticks later.
     */
    int actionTimer = 200;
    /**
     * Holds hp, defense and attack from the first loadStats call; it is static, so every later
     * Monster restores these same three values whatever scene it is in.
     */
    static int[] savedStats;
    /**
     * Boss action clock used by updateAttack: actions fire only on ticks where it is a multiple of
     * 10, it drops by one each tick once an action is chosen, and at 0 it is reloaded to 80.
     */
    public int cooldown = 80;
    /**
     * Counts wander calls so a new direction is picked only on every tenth call.
     */
    private int tickCounter;
    /**
     * Ticks between defeated-state actions in updateTimers; reloaded to 30 each time it reaches 0.
     */
    private int thinkTimer = 30;
    /**
     * Row index into attackPatterns for boss action 2, picked from moveChoices row stage*3+2.
     */
    public int attackPattern;
    /**
     * Value picked from moveChoices row stage*3+1 when boss action 1 is chosen.
     */
    public int secondaryValue;
    /**
     * Selects the volley type of boss action 0, picked from moveChoices row stage*3.
     */
    public int primaryValue;
    /**
     * Set from subtype in initState; it picks the rows of every static table and, for regular
     * monsters, which AI routine act runs.
     */
    public int stage;
    /**
     * Boss action state: -1 means pick a new action, 0 to 4 are actions, and -2 means the action
     * has run and waits for cooldown to reach 0.
     */
    public int bossState = -1;
    /**
     * Last non-negative bossState, kept by setState so the pick loop in updateAttack never repeats
     * it. It starts at 0, so a boss's first pick is never action 0.
     */
    public int prevState;
    boolean defeated;
    boolean hidden;
    /**
     * While set, act makes the monster follow the player instead of running its AI.
     */
    boolean fleeing;
    /**
     * Set for regular monsters with stage below 5; patrol wakes dormant monsters that share its
     * attackData[0] group.
     */
    boolean dormant;
    /**
     * True by default. It is cleared when patrol wakes a monster or a boss spawns one, after which
     * aiPhaseOne chases and aiPhaseFour attacks without waiting for the player to come near.
     */
    boolean grounded = true;
    /**
     * Five (x, y) pairs passed to setPositionArray and configureShot by the boss. loadSizes
     * overwrites them for the boss's stage, and since the array is static every instance sees the
     * new values.
     */
    public static short[][] frameSizes = {{80, 144}, {128, 112}, {160, 128}, {240, 112}, {228, 160}};
    /**
     * Three rows per boss stage, 21 rows for stages 0 to 6: rows stage*3, stage*3+1 and stage*3+2
     * give the ranges for primaryValue, secondaryValue and attackPattern. For stage 0, row {3, 4}
     * yields a primaryValue between 3 and 4.
     */
    public static byte[][] moveChoices = {{3, 4}, {1, 2, 0}, {2, 3, 0}, {0, 1}, {1, 2, 0}, {1}, {0, 1, 2}, {1, 2, 0}, {2}, {1, 2, 3}, {1, 2, 0}, {2, 3, 6, 0}, {0, 2, 4}, {1, 2, 0}, {1}, {1, 3, 4}, {1, 2, 0}, {1}, {0, 2, 3, 4}, {1, 2, 0}, {2, 3, 5, 6}};
    /**
     * Spawn grids for boss action 2: each non-zero cell spawns one enemy, with cells laid out from
     * (x - 30, y + 30), and zero cells are skipped.
     */
    public static byte[][][] attackPatterns = 
    {
        {{1, 1, 1},
        {1, 1, 1},
        {1, 1, 1}}, 
        {{1, 1, 1, 1},
        {1, 1, 1, 1},
        {1, 1, 1, 1}}, 
        {{0, 1, 1, 0},
	{1, 2, 2, 1},
	{1, 2, 2, 1},
	{1, 2, 2, 1},
	{0, 1, 1, 0}}, 
        {{3, 1, 1, 3},
	{1, 2, 2, 1},
	{1, 2, 2, 1},
	{1, 2, 2, 1},
	{3, 1, 1, 3}}, 
        {{3, 3, 3},
        {3, 2, 3},
        {3, 3, 3}}, 
        {{0, 3, 3, 0},
	{3, 1, 1, 3},
	{3, 2, 2, 3},
	{3, 1, 1, 3},
	{0, 3, 3, 0}}, 
        {{4, 4, 4, 4},
	{4, 2, 2, 4},
	{4, 2, 2, 4},
	{4, 2, 2, 4},
	{4, 4, 4, 4}}
    };
    /**
     * Hit-box records for regular monsters, three rows per stage (27 rows for stages 0 to 8),
     * filled by loadFrames one stage at a time.
     */
    static short[][] frameTable = null;
    /**
     * Hit-box records for bosses, one row per stage, filled by loadExtraFrames.
     */
    static short[][] extraFrameTable = new short[7][];
    
	public Monster(GameScreen world)
    {
        super(world);
    }
    
	/**
	 * Called by updateTimers every 30 ticks while defeated. For stage below 5, only about 5 calls
	 * in 100 go on; those take a pooled actor 58 and place it at this monster's position.
	 */
	public void trySummon()
    {
        if(defeated && stage < 5)
        {
            if(GameUtil.randomInRange(1, 100) > 5)
                return;
            Summon summon = null;
            int choice = GameUtil.randomInRange(1, 3);
            if(choice == 3)
            {
                summon = (Summon)world.getActor(58);
                if(summon == null)
                    return;
                summon.setIndex(0, false);
            } else
            if(choice == 2)
            {
                summon = (Summon)world.getActor(58);
                if(summon == null)
                    return;
                summon.setIndex(0, false);
            } else
            {
                summon = (Summon)world.getActor(58);
                if(summon == null)
                    return;
                summon.setIndex(1, false);
            }
            // The summon is placed at this monster's x and y, and copying screen ties it to the
            // same screen value.
            world.positionSprite(summon, 0, x, y);
            summon.screen = screen;
        }
    }
    
        
	/**
	 * Called by updateIdle once it marks this monster defeated. Choices 1 to 3 take pool 57 with
	 * that index, while 4 and 5 take pool 58 with index 0 and 1; the summon is placed one unit
	 * below y.
	 */
	public void summonSide()
    {
        if(defeated)
        {
            Summon summon = null;
            int choice = GameUtil.randomInRange(1, 5);
            if(choice < 4)
            {
                summon = (Summon)world.getActor(57);
                if(summon == null)
                    return;
                summon.setIndex(choice, false);
            } else
            if(choice == 4)
            {
                summon = (Summon)world.getActor(58);
                if(summon == null)
                    return;
                summon.setIndex(0, false);
            } else
            if(choice == 5)
            {
                summon = (Summon)world.getActor(58);
                if(summon == null)
                    return;
                summon.setIndex(1, false);
            }
            // If the roll falls outside 1 to 5 none of the branches run, so summon would still be
            // null here.
            world.positionSprite(summon, 0, x, y + 1);
            summon.screen = screen;
        }
    }
    
    
    
	/**
	 * Called from attackTarget on a non-boss kill, right after setIndex(6). Unless forced, only
	 * about 4 calls in 100 go on, and only when defeated is set, which setIndex(6) does for the
	 * subtypes it lists.
	 */
	public void summonEffect(boolean forced)
    {
        if(!forced && GameUtil.randomInRange(1, 100) > 4)
            return;
        if(defeated)
        {
            Summon summon = (Summon)world.getActor(68);
            if(summon == null)
            {
                return;
            } else
            {
                summon.setIndex(0, false);
                world.positionSprite(summon, 0, x, y + 1);
                summon.screen = screen;
                return;
            }
        } else
        {
            return;
        }
    }
    
        
	/**
	 * Changes direction only on every tenth call; between changes the delta set by moveDirection
	 * is left as it is.
	 */
	public void wander()
    {
        if(++tickCounter%10 == 0)
            moveDirection(GameUtil.randomInRange(0, 3));
    }
    
    
    /**
     * Returns true while paused so the AI routines stop for that tick, holding the monster still
     * until the pause is released.
     */
    public boolean checkHit()
    {
        if(paused)
        {
            setDelta(0, 0);
            // The pause is released once the player's pose drops below 6.
            if(player.pose < 6)
                setPaused(false);
            return true;
        } else
        {
            return false;
        }
    }
    
    
    
    /**
     * Outside boss stages, a tile collision drops the target and stops movement, and the caller
     * skips the rest of its tick.
     */
    public boolean stopAtWall()
    {
        if(world.bossStage)
            return false;
        if(collideWithTiles())
        {
            clearTarget();
            setDelta(0, 0);
            return true;
        } else
        {
            return false;
        }
    }
    
    
    
    /**
     * For non-boss monsters whose attackData[1] is 1, walks back and forth around the home point
     * and wakes its group when the player comes near. It returns true while the player is outside
     * the expanded box, which ends the caller's tick, and false otherwise or when the guard fails.
     */
    public boolean patrol()
    {
        int chance = 1;
        if(!world.bossStage && attackData[1] == 1)
        {
            int newDirection = -1;
            // Pose 0 moves up (moveDirection gives a negative dy), so distance is measured as
            // homeY - y. For example homeY 100, y 79 and attackData[2] 20 give 21 > 20, so the
            // monster turns to direction 1 and re-anchors home at its current spot.
            if(pose == 0)
            {
                // When the actor strays more than attackData[2] from its home point, it records its
                // position and turns back.
                if(homeY - y > attackData[2])
                {
                    newDirection = 1;
                    setHome(x, y);
                }
            } else
            if(pose == 1)
            {
                if(y - homeY > attackData[2])
                {
                    newDirection = 0;
                    setHome(x, y);
                }
            } else
            if(!facingLeft)
            {
                if(x - homeX > attackData[2])
                {
                    setHome(x, y);
                    newDirection = 3;
                }
            } else
            if(facingLeft && homeX - x > attackData[2])
            {
                setHome(x, y);
                newDirection = 2;
            }
            // With no turn due, the current heading is kept: a left-facing monster maps back to
            // direction 3, since moveDirection(3) shows index 2 flipped.
            if(newDirection != -1)
                moveDirection(newDirection);
            else
            if(facingLeft)
                moveDirection(3);
            else
                moveDirection(pose);
            // Once the player is close, dormant 0x800 monsters in the same attackData[0] group are
            // woken: they stop patrolling, speed up and leave the ground.
            if(!collidesWithExpanded(player, true))
                return true;
            // Scans every sprite slot from the end, casting only those with flag 0x800 to Monster.
            for(int index = world.sprites.length; --index > -1;)
            {
                Monster other = null;
                if(world.sprites[index] != null && (world.sprites[index].flags & 0x800) != 0)
                {
                    other = (Monster)world.sprites[index];
                    short group = attackData[0];
                    if(other.dormant && other.attackData[0] == group)
                    {
                        other.configureShot(3, 1, 0, other.x, other.y - other.getHeight());
                        // Clearing attackData[1] keeps the woken monster from running the patrol
                        // branch again.
                        other.attackData[1] = 0;
                        other.setSpeed(19);
                        other.grounded = false;
                    }
                }
            }

            chance = 1000;
        }
        if(lifetime && GameUtil.randomInRange(0, 1000) < chance)
        {
        }
        return false;
    }
    

    /**
     * Needs flags, subtype and attackData already set, as copy does, because stage is picked from
     * subtype and every table load below is keyed by stage.
     */
    public void initState()
    {
        super.initState();
        if((flags & 0x800) != 0)
        {
            setSpeed(2);
            setHome(x, y);
            // loadStats reads only on its first call in the process; later monsters get the same
            // saved stats back.
            loadStats("/ed.bin", GameLoop.sceneId);
            // Taken before the boss scaling below, so a boss's savedHp stays the unscaled file
            // value.
            savedHp = hp;
            if((flags & 0x10000) != 0)
            {
                // Boss subtypes map to stages 0 to 6, which index extraFrameTable and the
                // moveChoices rows.
                if(subtype == 64)
                    stage = 0;
                else
                if(subtype == 63)
                    stage = 1;
                else
                if(subtype == 30)
                    stage = 2;
                else
                if(subtype == 38)
                    stage = 3;
                else
                if(subtype == 69)
                    stage = 4;
                else
                if(subtype == 70)
                    stage = 5;
                else
                if (subtype == 71) {
                    stage = 6;
                }
                // Boss hp is multiplied by 10 and rounded down to a multiple of 10000; for example
                // 12345 becomes 123450 and then 120000, and any value below 1000 ends at 0.
                hp *= 10;
                hp = (hp / 10000) * 10000;
                
                world.setBossHp(hp);
                // Both loaders read the record for the stage just set, so this must follow the
                // subtype mapping.
                loadExtraFrames("/bc.bin");
                createShots(2);
                shots[0].loadFrame(6, 0);
                shots[1].loadFrame(17, 0);
                loadSizes("/bd.bin");
                setPositionArray(frameSizes[2]);
            } else
            if((flags & 0x800) != 0)
            {
                bounds[0] = -7;
                bounds[1] = -16;
                bounds[2] = 7;
                bounds[3] = 0;
                // Regular subtypes map to stages 0 to 8, which select the AI routine in act and
                // the frameTable rows.
                if(subtype == 2)
                    stage = 0;
                else
                if(subtype == 24)
                    stage = 1;
                else
                if(subtype == 27)
                    stage = 2;
                else if (subtype == 28) {
                    stage = 3;
                    bounds[0] = -7;
                    bounds[1] = -16;
                    bounds[2] = 7;
                    bounds[3] = 0;

                    tint[0] = -104;
                    tint[1] = -89;
                    tint[2] = 115;
                    tint[3] = 89;
                } else {
                    if(subtype == 29)
                        stage = 4;
                    else
                    if(subtype == 32)
                        stage = 5;
                    else if (subtype == 35) {
                        stage = 6;

                    } else if (subtype == 65) {
                        stage = 7;
                        
                    } else if (subtype == 66) {
                        stage = 8;
                    }
                }
                // Only stages 0 to 3 load frameTable rows; those are the stages act sends to
                // aiPhaseOne, the only routine that calls applyFrame with frameTable.
                if(stage < 4)
                    loadFrames("/ec.bin");
                // Stage below 5 gets four shots and starts dormant, and later stages get one.
                // renderParts draws shots 1 to 3 only when stage is below 5, matching these
                // counts.
                if(stage < 5)
                {
                    createShots(4);
                    shots[0].loadFrame(6, 0);
                    shots[1].loadFrame(17, 0);
                    shots[3].loadFrame(19, 0);
                    setDormant(true);
                } else
                {
                    createShots(1);
                    shots[0].loadFrame(6, 0);
                }
            }
        }
        if((flags & 0x1000) != 0)
        {
            // Bit counter of this scene's flags marks the actor as already cleared. counter
            // advances once per such actor, so creation order decides each bit.
            boolean cleared = (MainCanvas.flags[GameLoop.sceneId] & 1 << Actor.counter) != 0;
            // A cleared actor starts at pose 1 and defeated, so it is set up as already beaten.
            pose = cleared ? 1 : 0;
            if(pose == 1)
            {
                setDefeated(true);
                if(subtype == 65)
                    pose = 2;
            }
            // state keeps this actor's bit number, which updateIdle later sets in the scene flags
            // when the monster is beaten.
            state = Actor.counter++;
        }
    }

    public void setDormant(boolean enabled)
    {
        dormant = enabled;
    }

    /**
     * Draws the body through the base class first, then the shots on top of it.
     */
    public void onMessage(Graphics2 renderer, int offsetX, int offsetY)
    {
        super.onMessage(renderer, offsetX, offsetY);
        renderParts(renderer, offsetX, offsetY);
    }

    /**
     * shots[0] is drawn for every monster. Bosses and stage 5 and above draw nothing more, since
     * they create fewer than four shots.
     */
    public void renderParts(Graphics2 renderer, int offsetX, int offsetY)
    {
        if(paused && player.enabled && player.locked)
        {
            // While the player is enabled and locked during this monster's pause, shot 0 is placed
            // at the monster.
            configureShot(0, 1, 1, x, y);
        }
        shots[0].onMessage(renderer, offsetX, offsetY);
        if((flags & 0x10000) == 0 && stage < 5)
        {
            // Shot 2 follows the monster's head and is drawn only while confirm is pressed.
            if(Input.isConfirmPressed())
            {
                shots[2].moveTo(x, y - getHeight());
                shots[2].onMessage(renderer, offsetX, offsetY);
            }
            shots[1].onMessage(renderer, offsetX, offsetY);
            // Shot 3 is moved to the head before every draw, so it tracks the monster each frame.
            shots[3].moveTo(x, y - getHeight());
            shots[3].onMessage(renderer, offsetX, offsetY);
        }
    }

    public void reset()
    {
        super.reset();
    }

    /**
     * While the player is in battle, every monster stops all motion and skips its AI. Otherwise
     * fleeing overrides the AI; then bosses run updateAttack and regular monsters run the routine
     * for their stage, with stage 7 using updateIdle.
     */
    public void act()
    {
        super.act();
        if(player.inBattle)
        {
            stopAll();
            setSpeed(0);
            setDelta(0, 0);
            return;
        }
        if(fleeing)
        {
            // A fleeing monster is moved toward a point 10 units above the player.
            setOrigin(player.x, player.y - 10);
            move();
            updateFacing(0, 1, 2);
            // A fleeing boss leaves this mode with about a 1 in 30 chance per tick, passes one of
            // the five frameSizes pairs to setPositionArray and enters state 4.
            if((flags & 0x10000) != 0 && GameUtil.randomInRange(1, 30) == 1)
            {
                setPositionArray(frameSizes[GameUtil.randomInRange(0, 4)]);
                setState(4);
                fleeing = false;
            }
        } else
        if((flags & 0x10000) != 0)
        {
            updateAttack();
        } else
        if((flags & 0x800) != 0)
            if(stage < 4)
                aiPhaseOne();
            else
            if(stage == 4)
                aiPhaseTwo();
            else
            if(stage == 5)
                aiPhaseThree();
            else
            if(stage == 6)
                aiPhaseFour();
            else if (stage == 7) {
                updateIdle();
            }
    }

    public void setSpeed(int speed)
    {
        super.setSpeed(speed);
    }

    /**
     * Returns true whenever defeated is set, so aiPhaseOne and aiPhaseTwo skip their AI. In a boss
     * stage the first 30-tick expiry removes the monster through setAlive(false); elsewhere it
     * summons and re-hides every 30 ticks.
     */
    public boolean updateTimers()
    {
        if(defeated)
        {
            // While defeated is set, the normal AI is skipped. Every 30 ticks it may summon and
            // re-hide, and every 200 ticks it restores itself.
            if(--thinkTimer == 0)
            {
                thinkTimer = 30;
                if(world.bossStage)
                    setAlive(false);
                else
                {
                    if(player.pose != 36 && player.pose != 28)
                        trySummon();
                    // setIndex(6) re-asserts defeated, stopped and hidden for the subtypes that
                    // setIndex lists.
                    setIndex(6, false);
                    hide();
                }
                // Any pause is released at each 30-tick expiry, so a defeated monster is not left
                // paused.
                setPaused(false);
            }
            if(world.bossStage)
                return true;
            if(--actionTimer == 0)
            {
                actionTimer = 200;
                revive(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Each guard that returns true ends the tick, so the order is timers, patrol, wall, pause,
     * locked attack animation, then chase or wander.
     */
    final void aiPhaseOne()
    {
        if(updateTimers())
            return;
        if(patrol())
            return;
        if(stopAtWall())
            return;
        if(checkHit())
            return;
        if(locked)
        {
            // While locked, applyFrame places the hit box for the current attack frame and hits
            // the player on overlap; the lock ends when the animation finishes.
            applyFrame(frameTable);
            if(animationDone)
                setLocked(false);
            return;
        }
        // A grounded monster attacks only while the player is inside its expanded box; an
        // ungrounded one, woken or spawned by a boss, always chases.
        if(grounded && collidesWithExpanded(player, false))
        {
            attackStep();
            return;
        }
        if(!grounded)
        {
            attackStep();
            return;
        } else
        {
            wander();
            return;
        }
    }

    /**
     * Ranged version of aiPhaseOne: it keeps the timers, patrol, wall and pause guards, but fires
     * projectiles instead of chasing, and its locked state does not apply a hit-box table.
     */
    final void aiPhaseTwo()
    {
        if(updateTimers())
            return;
        if(patrol())
            return;
        if(stopAtWall())
            return;
        if(checkHit())
            return;
        if(locked)
        {
            if(animationDone)
                setLocked(false);
            return;
        }
        if(grounded && collidesWithExpanded(player, false))
        {
            // In poses 3 and 4 the shot starts at the monster's position; otherwise it starts 20
            // units toward the facing side and 30 units up.
            if(pose == 3 || pose == 4)
            {
                spawnProjectile(55, 0, 0);
                return;
            }
            if(facingLeft)
                spawnProjectile(55, -20, -30);
            else
                spawnProjectile(55, 20, -30);
            return;
        } else
        {
            wander();
            return;
        }
    }

    /**
     * Fixed turret: the delta is cleared every tick, a defeated monster is hidden at once, and it
     * fires only while the player is near, with no patrol or wander.
     */
    final void aiPhaseThree()
    {
        setDelta(0, 0);
        if(defeated)
        {
            setIndex(6, false);
            visible = false;
            return;
        }
        if(checkHit())
            return;
        if(locked)
        {
            if(animationDone)
                setLocked(false);
            return;
        }
            updateFacing(3, 4, 5);

        if(grounded && collidesWithExpanded(player, false))
        {
            if(pose == 3 || pose == 4)
            {
                spawnProjectile(55, 0, 0);
                return;
            }
            if(facingLeft)
                spawnProjectile(55, -20, -30);
            else if(!facingLeft)
                spawnProjectile(55, 20, -30);
            return;
        }
    }

    /**
     * Stationary routine that attacks with spawnEffect, placing the hit on the player's position
     * rather than firing a projectile.
     */
    final void aiPhaseFour()
    {
        setDelta(0, 0);
        if(defeated)
        {
            setIndex(6, false);
            visible = false;
            return;
        }
        if(checkHit())
            return;
        if(locked)
        {
            if(animationDone)
                setLocked(false);
            return;
        }
        if(grounded && collidesWithExpanded(player, false))
        {
            spawnEffect(54);
            return;
        }
        if(!grounded)
        {
            spawnEffect(54);
            return;
        }
        // When it is not attacking, the monster falls back to index 0 unless its pose is 6.
        if(pose != 6)
            setIndex(0, false);
    }
    
    /**
     * Direction 3 is shown as index 2 flipped with a negative x step. The other directions take
     * their delta from the switch on pose (0 up, 1 down, 2 right) at stepSize 2, so a move happens
     * only when pose matches after setIndex.
     */
    public void moveDirection(int dir)
    {
        stepSize = 2;
        if(dir == 3)
        {
            setFlipped(true);
            setIndex(2, false);
            setDelta(-stepSize, 0);
            return;
        }
        setFlipped(false);
        setIndex(dir, false);
        switch(pose)
        {
        case 0:
            setDelta(0, -stepSize);
            break;

        case 1:
            setDelta(0, stepSize);
            break;

        case 2:
            setDelta(stepSize, 0);
            break;
        }
    }
    
    /**
     * On contact it switches to the attack index, locks and stops. Otherwise it chases at speed 4
     * + difficulty / 10 in integer division, so difficulty 25 gives speed 6.
     */
    public void attackStep()
    {
        distanceTo(player);
        updateFacing(0, 1, 2);
        if(collidesWith(player, false))
        {
            // Maps pose 0 to 2 onto indices 3 to 5, which lock through setIndex. For example,
            // pose 1 gives index 4.
            setIndex((pose + 3) % 6, false);
            setLocked(true);
            clearTarget();
            setDelta(0, 0);
        } else
        {
            setSpeed(4 + world.difficulty / 10);
            updateVelocity();
        }
    }
    
    /**
     * Fires one pooled projectile toward the player only when pose is below 3, then locks into the
     * attack index either way. If the pool is empty it returns before locking, so the monster
     * tries again next tick.
     */
    public void spawnProjectile(int type, int offsetX, int offsetY)
    {
        distanceTo(player);
        updateFacing(0, 1, 2);
        if(pose < 3)
        {
            MovingSprite projectile = (MovingSprite)world.getActor(type);
            if(projectile == null)
                return;
            world.positionSprite(projectile, 0, x + offsetX, y + offsetY);
            projectile.setCountdown(20);
            // The projectile heads along the direction computed by distanceTo at speed 10, and it
            // carries this monster's attack value.
            projectile.setDirectionAndSpeed(direction, 10);
            projectile.setActionMode(2);
            projectile.setPhase(1);
            projectile.updateFacing(0, 1, 2);
            projectile.screen = screen;
            projectile.setAttack(super.attack);
        }
        setIndex((pose + 3) % 6, false);
        setLocked(true);
        clearTarget();
        setDelta(0, 0);
    }
    
    /**
     * Places a hidden pooled effect directly on the player with countdown 1 and speed 0, carrying
     * this monster's attack value; like spawnProjectile it then locks into the attack index.
     */
    public void spawnEffect(int type)
    {
        if(pose < 3)
        {
            MovingSprite effect = (MovingSprite)world.getActor(type);
            if(effect == null)
                return;
            effect.setVisible(false);
            world.positionSprite(effect, 0, player.x, player.y);
            effect.setCountdown(1);
            effect.setDirectionAndSpeed(direction, 0);
            effect.setActionMode(2);
            effect.screen = screen;
            effect.setPhase(1);
            effect.setAttack(super.attack);
        }
        setIndex((pose + 3) % 6, false);
        setLocked(true);
        clearTarget();
        setDelta(0, 0);
    }
    
    /**
     * Restores a defeated monster to full stats and makes it visible again, unless the player is
     * in battle.
     */
    public void revive(boolean resetPosition)
    {
        if(player.inBattle)
            return;
        // A score of 0 blocks the restore unless bossStage is set.
        if(GameUtil.score == 0 && !world.bossStage)
            return;
        if(resetPosition && !world.bossStage)
        {
            // The actor returns to the home point that patrol records.
            setPosition(homeX, homeY);
            // pose % 3 maps an attack pose back to its walking index; for example pose 4 gives
            // index 1.
            setIndex(pose % 3, false);
        }
        setDefeated(false);
        setHidden(false);
        restoreStats();
        shots[0].setVisible(false);
        // Shot 1 is set up at the monster's position, which already reflects any move back home
        // above.
        configureShot(1, 1, 0, x, y);
    }
    
    /**
     * Boss state machine, run once per tick. At state -1 it picks an action that differs from
     * prevState. Actions 0 to 3 run on a tick where cooldown is a multiple of 10 and then set
     * state -2. After an action is picked, cooldown drops each tick, and at 0 the cycle returns to
     * -1.
     */
    final void updateAttack()
    {
        setDelta(0, 0);
        if(paused)
        {
            setDelta(0, 0);
            if(player.pose < 6)
                setPaused(false);
        }
        if(pose == 2)
            applyFrame(extraFrameTable);
        if(bossState == -1)
        {
            int next;
            // Rerolls until the pick differs from the last real action; since prevState starts at
            // 0, the first pick is never action 0.
            for(next = GameUtil.randomInRange(0, 3); next == prevState; next = GameUtil.randomInRange(0, 3));
            setState(next);
            if(next == 0)
            {
                // Each stage has three moveChoices rows from stage*3. The value is picked uniformly
                // between the row's first and last entries, not only from the listed ones.
                byte choices[] = moveChoices[stage * 3];
                primaryValue = GameUtil.randomInRange(choices[0], choices[choices.length - 1]);
            } else if (next == 1) {
                byte choices[] = moveChoices[stage * 3 + 1];
                secondaryValue = GameUtil.randomInRange(choices[0], choices[choices.length - 1]);
            } else if (next == 2) {
                byte choices[] = moveChoices[stage * 3 + 2];
                attackPattern = GameUtil.randomInRange(choices[0], choices[choices.length - 1]);
            }
        } else
        {
            if(bossState == 0)
            {
                setIndex(1, false);
                // Returning here also skips the cooldown decrement below; with cooldown at 80
                // after a reset the check passes on the first tick.
                if(cooldown % 10 != 0)
                    return;
                if(primaryValue == 0)
                    spawnVolley(20, 100, -15, 10, 9, 1, 3, 0, 2);
                else if (primaryValue == 1)
                    spawnVolley(5, 100, -2, 3, 9, 1, 3, 0, 0);
                else if (primaryValue == 2) {
                    // Takes ten pooled actors 3. Five start 60 units above the player moving at
                    // angle 270 and five start 60 below moving at 90, spaced by the first one's
                    // width and roughly centred on the player; for width 16, startX is player.x -
                    // 40.
                    MovingSprite projectiles[] = new MovingSprite[10];
                    int index = projectiles.length;
                    while (--index > -1) {
                        projectiles[index] = (MovingSprite) world.getActor(3);
                        if (projectiles[index] == null) {
                            return;
                        }
                        projectiles[index].setCountdown(5);
                        projectiles[index].screen = screen;
                        projectiles[index].setAttack(super.attack);
                    }
                    projectiles[0].setIndex(0, false);
                    int spacing = projectiles[0].getWidth();
                    int startX = player.x - spacing * 5 / 2;
                    int topY = player.y - 60;
                    int bottomY = player.y + 60;
                    for (int i1 = 0; i1 < (projectiles.length >> 1); i1++) {
                        world.positionSprite(projectiles[i1], 0, startX + i1 * spacing, topY);
                        projectiles[i1].setDirectionAndSpeed(270, 3);
                        projectiles[i1].setActionMode(2);
                        projectiles[i1].setPhase(1);
                        projectiles[i1].setAttack(super.attack);
                    }

                    for (int i2 = projectiles.length >> 1; i2 < projectiles.length; i2++) {
                        // i2 - 5 restarts the column count for the lower row of five.
                        world.positionSprite(projectiles[i2], 0, startX + (i2 - 5) * spacing, bottomY);
                        projectiles[i2].setDirectionAndSpeed(90, 3);
                        projectiles[i2].setActionMode(2);
                        projectiles[i2].setPhase(1);
                        projectiles[i2].setAttack(super.attack);
                    }

                } else if (primaryValue == 3) {
                    spawnVolley(20, 100, -5, 0, 9, 1, 3, 0, 2);
                } else if (primaryValue == 4) {
                    spawnVolley(20, 100, -15, 10, 9, 1, 3, 0, 2);
                }
                setState(-2);
            } else
            if(bossState == 1)
            {
                if(cooldown % 10 != 0)
                    return;
                // With player.y below 150 the action is dropped and a new one is picked next tick;
                // otherwise the boss is placed one player-height above the player's y.
                if(player.y < 150)
                {
                    setState(-1);
                    return;
                }
                setIndex(2, false);
                setPosition(player.x, player.y - player.getHeight());
                setState(-2);
            } else
            if(bossState == 2)
            {
                if(cooldown % 10 != 0)
                    return;
                setIndex(1, false);
                setState(-2);
                // Columns step by the spawned monster's height and rows by its width. If the pool
                // runs dry, the boss shows index 4 and the remaining cells stay empty.
                byte pattern[][] = attackPatterns[attackPattern];
                int startX = x - 30;
                int startY = y + 30;
                Monster spawned = null;
                for(int row = 0; row < pattern.length; row++)
                {
                    for(int col = 0; col < pattern[row].length; col++)
                    {
                        if(pattern[row][col] == 1)
                        {
                            spawned = (Monster)world.findSprite(world.enemyType, true);
                        } else
                        if(pattern[row][col] == 2)
                        {
                            spawned = (Monster)world.findSprite(world.enemyType, true);
                        } else
                        if(pattern[row][col] == 3)
                        {
                            spawned = (Monster)world.findSprite(world.enemyType, true);
                        } else
                        if(pattern[row][col] == 4)
                        {
                            spawned = (Monster)world.findSprite(world.enemyType, true);
                        } else
                        if(pattern[row][col] == 0)
                            continue;
                        if(spawned == null)
                        {
                            setIndex(4, false);
                            return;
                        }
                        spawned.screen = screen;
                        // Each spawned monster's shots also take the boss's screen, so they are
                        // drawn on the same screen value as their owner.
                        for(int part = spawned.shots.length; --part > -1;)
                            spawned.shots[part].screen = screen;

                        world.positionSprite(spawned, 1, startX + col * spawned.getHeight(), startY + row * spawned.getWidth());
                        // revive(false) restores stats without moving the spawn, and clearing
                        // grounded makes aiPhaseOne chase at once.
                        spawned.revive(false);
                        spawned.grounded = false;
                    }

                }

            } else
            if(bossState == 3)
            {
                if(cooldown % 10 != 0)
                    return;
                setIndex(1, false);
                // Five shots fan out at -60, -30, 0, 30 and 60 degrees around the angle to the
                // player, each at speed 10.
                int angle = GameUtil.angleBetween(x, y, player.x, player.y);
                for(int spread = -2; spread < 3; spread++)
                {
                    MovingSprite projectile = (MovingSprite)world.getActor(5);
                    // The fan stops early when the pool runs out.
                    if(projectile == null)
                        break;
                    world.positionSprite(projectile, 0, x, y);
                    projectile.setCountdown(10);
                    projectile.setDirectionAndSpeed(angle + spread * 30, 10);
                    projectile.setActionMode(2);
                    projectile.screen = screen;
                    projectile.setPhase(1);
                    projectile.setAttack(super.attack);
                }

                setState(-2);
            } else
            if(bossState == 4)
            {
                // Action 4 holds index 4 and moves to -2 when cooldown is 1, which is the same
                // tick the decrement below reaches 0.
                setIndex(4, false);
                if(cooldown == 1)
                    setState(-2);
            }
            // At 0 the boss goes back to picking, shot 1 is set at a random frameSizes pair, and
            // if a second roll matches that pair the boss is also placed there and enters action
            // 4.
            if(--cooldown == 0)
            {
                resetState(1, 0, 10, 0, 1, 0, 0);
                cooldown = 80;
                setState(-1);
                int spot = GameUtil.randomInRange(0, 4);
                configureShot(1, 1, 0, frameSizes[spot][0], frameSizes[spot][1]);
                if(GameUtil.randomInRange(0, 5) == spot)
                {
                    setPositionArray(frameSizes[spot]);
                    setState(4);
                }
            }
        }
    }
    
    /**
     * prevState is updated only from a non-negative state, so the -1 and -2 markers never replace
     * the last real action.
     */
    public void setState(int newState)
    {
        if(bossState >= 0)
            prevState = bossState;
        bossState = newState;
    }

    /**
     * Reads from disk only once per process; later calls restore from savedStats. After a 2-byte
     * header, each scene's record is three 4-byte ints at 12 * (sceneId - 4) bytes, so scene 6
     * skips 24 bytes and reads hp, defense and attack.
     */
    public void loadStats(String path, int sceneId)
    {
        if(savedStats != null)
        {
            restoreStats();
            logStats();
            return;
        }
        savedStats = new int[3];
        int offset = 12 * (sceneId - 4);
        DataInputStream datainputstream = GameUtil.openStream(path);
        try
        {
            datainputstream.readShort();
            datainputstream.skipBytes(offset);
            savedStats[0] = hp = datainputstream.readInt();
            savedStats[1] = defense =  datainputstream.readInt();
            savedStats[2] = super.attack = datainputstream.readInt();
            logStats();
            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
    
    /**
     * Each row in the file is a length-prefixed short array. Earlier stages are skipped by reading
     * each row's length and skipping twice that many bytes, then three rows are read for this
     * stage. For stage 2, six rows are skipped and rows 6 to 8 are filled. A stage whose first row
     * is present is not read again.
     */
    public void loadFrames(String path)
    {
        if(frameTable == null)
            frameTable = new short[27][];
        if(frameTable[stage * 3] != null)
            return;
        try
        {
            DataInputStream datainputstream = GameUtil.openStream(path);
            for(int skip = stage * 3; --skip > -1;)
                datainputstream.skipBytes(datainputstream.readShort() * 2);

            for(int i1 = 0; i1 < 3; i1++)
            {
                frameTable[stage * 3 + i1] = new short[datainputstream.readShort()];
                for(int i2 = 0; i2 < frameTable[stage * 3 + i1].length; i2++)
                    frameTable[stage * 3 + i1][i2] = datainputstream.readShort();

            }

            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
    
    /**
     * Overwrites the static frameSizes with ten shorts, five pairs, for this stage. It skips a
     * 2-byte header and then 20 bytes per earlier stage, so stage 3 skips 60 bytes. Each value is
     * echoed to standard output.
     */
    public void loadSizes(String path)
    {
        DataInputStream datainputstream = GameUtil.openStream(path);
        try
        {
            datainputstream.readShort();
            datainputstream.skipBytes(10 * stage * 2);
            for(int i1 = 0; i1 < frameSizes.length; i1++)
            {
                for(int i2 = 0; i2 < frameSizes[i1].length; i2++)
                {
                    frameSizes[i1][i2] = datainputstream.readShort();
                    System.out.print((new StringBuffer()).append(" ").append(frameSizes[i1][i2]).toString());
                }

                System.out.println("");
            }

            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
    
    /**
     * Same length-prefixed row format as loadFrames, but one row per stage; for stage 3 it skips
     * three rows and reads the fourth into row 3.
     */
    public void loadExtraFrames(String path)
    {
        if(extraFrameTable == null)
            extraFrameTable = new short[7][];
        if(extraFrameTable[stage] != null)
            return;
        try
        {
            DataInputStream datainputstream = GameUtil.openStream(path);
            for(int skip = stage; --skip > -1;)
                datainputstream.skipBytes(datainputstream.readShort() * 2);

            extraFrameTable[stage] = new short[datainputstream.readShort()];
            for(int i1 = 0; i1 < extraFrameTable[stage].length; i1++)
                extraFrameTable[stage][i1] = datainputstream.readShort();

            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
    
    /**
     * Requires loadStats to have filled savedStats first; it resets all three stats together.
     */
    public void restoreStats()
    {
        hp = savedStats[0];
        defense = savedStats[1];
        super.attack = savedStats[2];
    }
    
    /**
     * Builds a fresh Monster from a template sprite. The bounds, tint and attackData arrays are
     * cloned, so later edits such as patrol clearing attackData[1] do not reach the template.
     * initState runs last because it depends on the flags and subtype copied above.
     */
    public Object copy(Sprite src)
    {
        Sprite sprite = new Monster(world);
        sprite.index = src.index;
        sprite.subtype = src.subtype;
        sprite.animation = src.animation;
        sprite.pose = src.pose;
        sprite.frameIndex = src.frameIndex;
        sprite.frame = src.frame;
        sprite.slot = src.slot;
        sprite.animCount = src.animCount;
        sprite.visible = src.visible;
        sprite.animationDone = src.animationDone;
        sprite.screen = src.screen;
        sprite.team = src.team;
        sprite.flags = src.flags;
        sprite.facingLeft = src.facingLeft;
        sprite.gravity = src.gravity;
        sprite.weight = src.weight;
        sprite.active = src.active;
        sprite.lifetime = src.lifetime;
        sprite.collisionGroup = src.collisionGroup;
        sprite.layerIndex = src.layerIndex;
        sprite.x = src.x;
        sprite.y = src.y;
        sprite.dx = src.dx;
        sprite.dy = src.dy;
        sprite.stepSize = src.stepSize;
        sprite.bounds = new short[src.bounds.length];
        System.arraycopy(src.bounds, 0, sprite.bounds, 0, src.bounds.length);
        sprite.tint = new short[src.tint.length];
        System.arraycopy(src.tint, 0, sprite.tint, 0, src.tint.length);
        sprite.attackData = new short[src.attackData.length];
        System.arraycopy(src.attackData, 0, sprite.attackData, 0, src.attackData.length);
        sprite.initState();
        return sprite;
    }
    
        
    public void setIndex(int index, boolean onLastFrame)
    {
        super.setIndex(index, onLastFrame);
        // These are exactly the subtypes that initState maps to regular stages 0 to 6.
        if(subtype == 2 || subtype == 24 || subtype == 27 || subtype == 28 || subtype == 29 || subtype == 32 || subtype == 35)
        {
            // Indices 4 and 5 lock here, but index 3, the attack for pose 0, does not; that is why
            // attackStep and spawnProjectile call setLocked(true) after setIndex.
            if(index > 3 && index < 6)
                setLocked(true);
            else
                setLocked(false);
            if(index == 6)
            {
                setDefeated(true);
                setDelta(0, 0);
                setHidden(true);
            }
        }
    }
    
    /**
     * Applies one player hit to this monster and returns true when hp falls to 0 or below. hitType
     * 2 marks a critical, 1 a monster to the right of the target, and 3 a miss that deals no
     * damage and no gold.
     */
    public boolean attackTarget(boolean instantKill, Actor target)
    {
        int hitType = 0;
        // Every call adds 30 to stamina, capped at 1000, whether or not the hit lands.
        player.stamina += 30;
        if(player.stamina > 1000)
            player.stamina = 1000;
        distanceTo(target);
        updateFacing(0, 1, 2);
        boolean critical = false;
        int baseDamage = player.attackTotal - defense ;
        if(GameUtil.randomInRange(1, 100) <= player.speedTotal)
        {
            // critMultiplier is in tenths, so 15 makes a base of 100 into 150.
            baseDamage = (baseDamage * player.critMultiplier) / 10;
            critical = true;
        }
        if(critical)
            hitType = 2;
        else
        if(x > target.x)
            hitType = 1;
        else
        if(GameUtil.randomInRange(1, 100) < player.dodgeChance)
            hitType = 3;
        // Damage varies by plus or minus 10 percent, then scales by powerLevel percent. For
        // example, baseDamage 100 rolls 90 to 110, and powerLevel 150 turns a roll of 100 into
        // 150.
        int rolled = GameUtil.randomInRange((baseDamage * 9) / 10, (baseDamage * 11) / 10);
        int damage = (rolled * player.powerLevel) / 100;
        if(instantKill)
        {
            // Instant kill shows 44444. Non-bosses have hp forced to 0, while a boss takes the
            // 44444 through the normal subtraction below.
            damage = 44444;
            if((flags & 0x10000) == 0)
                hp = 0;
            hitType = 2;
        } else
        if(damage <= 0)
            damage = 1;
        else
        if(damage >= 99999)
            damage = 99999;
        if(hitType != 3)
        {
            if(player.hasUpgrade(7))
            {
                // Gold is the upgrade multiplier as a percent of damage; for example multiplier 10
                // and damage 250 give 25 coins, and a 1-damage hit still gives 1.
                int goldGain = (player.getUpgradeMultiplier(7) * damage) / 100;
                if(damage == 1)
                    goldGain = 1;
                player.coins += goldGain;
                player.coins = GameUtil.clamp(player.coins, 0, player.goldCap);
            }
            hp -= damage;
        }
        // The damage number is placed in screen coordinates, half the monster's height above its
        // y.
        world.addEffect(damage, (short)(x - world.cameraX), (short)((y - world.cameraY) - (getHeight() >> 1)), hitType);
        if((flags & 0x10000) != 0)
            world.setBossHp(hp);
        if((flags & 0x10000) == 0)
            world.setEnemyHp(hp, savedHp);
        if(hp <= 0)
        {
            // Experience depends only on the scene: sceneId - 3.
            player.gainExperience(GameLoop.sceneId - 3);
            if((flags & 0x10000) != 0)
            {
                // A boss kill ends the battle, hides all regular monsters (stage 5 and above by
                // index 6 and visibility) and moving sprites other than subtype 17, clears field 3
                // of every effect slot, and removes the boss.
                if(player.inBattle)
                {
                    player.resetState(1, 0, 17, 0, 1, 0, 0);
                    player.companion.releaseFrame();
                    player.companion.animation = null;
                    Sprite.setGlobalFlag(true);
                    player.companion.hide();
                    Level.bossFlag = false;
                    player.setInBattle(false);
                }
                for(int index = world.sprites.length; --index > -1;)
                {
                    Sprite other = world.sprites[index];
                    if(other != null)
                {
                	if ((other.flags & 0x800) != 0 && (other.flags & 0x10000) == 0) {
                            if (((Monster) other).stage < 5) {
                                ((Monster) other).hide();
                            } else {
                                ((Monster) other).setIndex(6, false);
                                other.visible = false;
                            }

                        } else if ((other instanceof MovingSprite) && other.subtype != 17) {
                            ((MovingSprite) other).hide();
                        }
                    }
                }

                for(int slot = world.effects.length; --slot > -1;)
                    world.effects[slot][3] = 0;

                setAlive(false);
            } else
            {
                // A regular kill plays the defeat index, which sets defeated for the listed
                // subtypes, before summonEffect checks that flag.
                setIndex(6, false);
                summonEffect(false);
            }
            return true;
        } else
        {
            return false;
        }
    }
    
    public void setDefeated(boolean value)
    {
        defeated = value;
    }

    public void setHidden(boolean value)
    {
        hidden = value;
    }

    public void setHome(int newX, int newY)
    {
        homeX = newX;
        homeY = newY;
    }
    
    /**
     * Row choice: a boss uses row stage, and a regular monster uses stage * 3 + pose % 3. Facing
     * left mirrors the box so x becomes -(x + width); for example x 4 and width 10 give -14. The
     * player check runs on every call, pausing the player and calling attackTarget on a hit, or
     * unpausing otherwise.
     */
    public void applyFrame(short table[][])
    {
        int row = 0;
        if((flags & 0x10000) != 0)
            row = stage;
        else
        if((flags & 0x800) != 0)
            row = stage * 3 + pose % 3;
        int step = 5;
        // The hit box stays inactive unless a record matches the current frame below.
        setActive(false);
        // Each record is 5 shorts: frame time, x, y, width, height. Only the record matching
        // frame activates the hit box.
        for(int offset = 0; offset < table[row].length; offset += step)
        {
            if(super.frame != table[row][offset])
                continue;
            setActive(true);
            if(facingLeft)
                Actor.hitBox[0] = (byte)-(table[row][offset + 1] + table[row][offset + 3]);
            else
                Actor.hitBox[0] = table[row][offset + 1];
            Actor.hitBox[1] = table[row][offset + 2];
            Actor.hitBox[2] = table[row][offset + 3];
            Actor.hitBox[3] = table[row][offset + 4];
            break;
        }

        if(enabled && collidesWith(player, true))
        {
            player.setPaused(true);
            player.attackTarget(this);
        } else
        {
            player.setPaused(false);
        }
    }

    
    /**
     * Prints hp, defense and attack only in debug builds.
     */
    public void logStats()
    {
        if(GameUtil.debug)
        {
            System.out.println("敌人数据    ");
            System.out.println((new StringBuffer()).append("hp  ").append(hp).toString());
            System.out.println((new StringBuffer()).append("def  ").append(defense).toString());
            System.out.println((new StringBuffer()).append("str  ").append(super.attack).toString());
        }
    }
    
    /**
     * Stage 7 routine. Once deathTimer is non-negative it counts up; after more than 50 ticks, if
     * paused and not yet defeated, the monster is marked beaten, summons, and sets its state bit
     * in the scene flags so initState treats it as cleared next time.
     */
    private void updateIdle() {
        if (deathTimer > -1) {
            deathTimer++;
            if (deathTimer > 50 && paused && !defeated) {
                setIndex(2, false);
                setDefeated(true);
                summonSide();
                MainCanvas.flags[GameLoop.sceneId] |= 1 << state;
            }
        }
        // An active monster goes back to index 0 each tick while the player is not locked.
        if (!defeated && !player.locked) {
            setIndex(0, false);
        }
    }

}
