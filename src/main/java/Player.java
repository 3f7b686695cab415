/*
 * Runs the hero actor. Each frame, act lets handleEvents run the special states first: companion
 * battle, the pose 27/28 countdown, the hero skill and free movement in poses 27 and 28. If none
 * of them takes the frame, act resolves attack hit boxes from stageScripts against monsters, turns
 * input into poses and applies per-pose lunges. Character stats are static and built in layers: a
 * levelTable row gives the base values, resetStats copies them into totals, applyAllUpgrades
 * rescales some of them, and recalcStats adds equipment on top. saveState and loadState serialize
 * that static state, and initState applies a staged load. The shots array holds attached sprites
 * that follow the hero's pose through setIndex and are drawn in a fixed order by onMessage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Player extends Actor {

   /**
    * Subtype of the sprite currently loaded into shots[1]; applyWeaponSprite sets it and initState
    * loads shots[1] from it.
    */
   static int weaponType = 10;
   /**
    * Percent of incoming damage kept when upgrade 6 is owned; resetStats puts it back to 100
    * before upgrades apply.
    */
   static int damageTakenPercent = 100;
   /**
    * resetStats sets it to 15 and upgrade 5 rescales it by its multiplier, for example 15 * 200 /
    * 100 = 30.
    */
   static int critMultiplier = 15;
   static int extraCount = 0;
   /**
    * Counts completed loops of pose 28; updateCountdown switches to pose 36 when it reaches 0 and
    * reloads it to 10.
    */
   int turnCounter = 10;
   int spawnCounter = 10;
   /**
    * Percent set by useSkill from the chosen skill's upgrade multiplier; every setIndex call
    * resets it to 100 through resetPercent.
    */
   int powerLevel = 100;
   /**
    * While true, updateBattle takes every frame and onMessage draws only the companion, unless
    * skipEffects is set.
    */
   boolean inBattle;
   /**
    * When set, consumeStamina succeeds without cost, and the battle entry and volley side effects
    * of useSkill are skipped.
    */
   static boolean skipEffects;
   static int pauseTimer;
   /**
    * Read by initState, which calls resetGame and then clears the flag.
    */
   static boolean needsReset;
   /**
    * Set by loadState once values are staged; initState applies them and clears it.
    */
   static boolean needsLoad;
   /**
    * Experience totals needed to leave each level, indexed by level - 1, 99 entries loaded by
    * loadThresholds.
    */
   static int[] levelThresholds;
   static int skillPoints = 0;
   /**
    * 25 rows of ints; the column count comes from the first short of the file.
    */
   static int[][] statTable;
   /**
    * resetGame creates three units. Slot 0's typeId picks the shots[1] sprite and its slots array
    * drives triggerRandomEffect; recalcStats adds every slot's attack, defense and speed.
    */
   static Unit[] equipment = null;
   /**
    * Holds the loaded health until initState restores it after loadLevel has refilled health.
    */
   static int savedHealth;
   static int savedStamina;
   /**
    * Base values copied from one levelTable row by loadLevel; resetStats and the upgrades derive
    * the totals from them.
    */
   static int baseHealth;
   static int baseAttack;
   static int baseDefense;
   static int baseSpeed;
   static int baseDodgeChance;
   static int moveStep;
   /**
    * Working totals, rebuilt by recalcStats from the base values, the upgrades and the equipment.
    */
   static int maxHealth;
   static int health;
   static int attackTotal;
   static int defenseTotal;
   static int speedTotal;
   /**
    * Percent-style chance: attackTarget dodges when a 1..100 roll is below it, so 10 dodges on 9
    * of 100 rolls.
    */
   static int dodgeChance = 10;
   static int moveStepBase;
   /**
    * resetStats sets it to 77, and upgrade 8 rescales it from 77.
    */
   static int unusedLimit = 80;
   /**
    * Refilled to 1000 by loadLevel; skills cost 150, 300 or 500 through consumeStamina.
    */
   static int stamina = 1000;
   static int coins;
   // Most coins the purse holds: the coin count is drawn with five digits.
   static final int goldCap = 99999;
   /**
    * Experience gathered toward levelThresholds[level - 1]; loadLevel sets it back to 0.
    */
   static int levelProgress;
   /**
    * Kept in 1..99 by loadLevel's clamp, and stored 1-based: row level - 1 of levelTable.
    */
   static int level = 1;
   /**
    * True while a follow-up pose is waiting in queuedAction, to be played when the current attack
    * ends.
    */
   private boolean aimLocked;
   /**
    * Pose to switch to when the current animation ends; -1 after handleHeroSkill uses it.
    */
   private int queuedAction;
   /**
    * Counts consecutive frames with key 256 held; handleControls clears it when the key is up and
    * after each auto-advance.
    */
   private int repeatCount;
   static boolean invulnerable;
   static boolean frozen;
   /**
    * Sprite shown in battle mode; its frame is loaded lazily by updateBattle and released when the
    * battle ends.
    */
   MovingSprite companion;
   /**
    * Skill id 0..5 for each of the four skill keys, or -1 for an empty slot; setSkillSlot fills
    * it.
    */
   static byte[] skillSlots = new byte[]{-1, -1, -1, -1};
   /**
    * Raw upgrade index last assigned to each slot, kept alongside the mapped id in skillSlots.
    */
   static byte[] skillLog = new byte[]{-1, -1, -1, -1};
   // Per attack pose: records of 7 shorts (frame, hit box x, y, width, height, push speed, pause in ms)
   static short[][] stageScripts;
   /**
    * 100 rows of base stats per level; loadLevel reads columns 0 to 5 of one row.
    */
   static short[][] levelTable;

   public Player() {
   }

   public Player(GameScreen world) {
      super(world);
   }

   /**
    * The shots must be created before frames are loaded into them. resetGame and the staged load
    * both end in loadLevel, which reads levelTable, so loadLevelTable must have run before.
    * Through recalcStats, loadLevel also reads Actor.player in applyUpgrade.
    */
   public void initState() {
      super.initState();
      this.createShots(10);
      this.companion = new MovingSprite(super.world);
      this.companion.screen = super.screen;
      // Collision box relative to the hero's position: x from -7 to 7, y from -12 to 3.
      super.bounds[0] = -7;
      super.bounds[1] = -12;
      super.bounds[2] = 7;
      super.bounds[3] = 3;
      // shots[1] takes the current weapon sprite; the other loads use fixed frame ids for the
      // attached effect sprites.
      super.shots[1].loadFrame(weaponType, 0);
      super.shots[2].loadFrame(13, 0);
      super.shots[4].loadFrame(7, 0);
      super.shots[0].loadFrame(6, 0);
      super.shots[5].loadFrame(9, 0);
      super.shots[6].loadFrame(23, 0);
      super.shots[8].loadFrame(14, 0);
      if(needsReset) {
         this.resetGame();
         needsReset = false;
      }

      // Runs after any reset so the staged level, coins and slots win. loadLevel refills health
      // and stamina, so the saved values are written back after it.
      if(needsLoad) {
         this.loadLevel(level);
         this.applyWeaponSprite();
         health = savedHealth;
         stamina = savedStamina;
         needsLoad = false;
      }

      // Both loaders return at once when their static table already exists, so these are read once
      // per process.
      this.loadStageScripts("/rc.bin");
      this.loadThresholds("/jyd.bin");
   }

   /**
    * The loop starts at the last index and stops before 0, so shots[0] keeps its default facing.
    * setFlipped, setDifficulty, onMessage and the update methods use the same shape.
    */
   public void createShots(int count) {
      super.createShots(count);

      for(int index = super.shots.length; --index > 0; super.shots[index].facingLeft = GameLoop.sceneFlag) {
         ;
      }

   }

   /**
    * A true result tells act to skip normal attack, collision and control handling for this frame.
    * Battle is checked first, so nothing else runs during it.
    */
   public boolean handleEvents() {
      if(this.updateBattle()) {
         return true;
      } else {
         this.updateCountdown();
         this.handleHeroSkill();
         this.checkSpecialStage();
         return this.handleMoveKeys();
      }
   }

   public void checkSpecialStage() {
      if(super.pose >= 21 && super.pose <= 23) {
         ;
      }

   }

   /**
    * In poses 27 and 28 the keys move the hero without changing pose. Only one direction applies
    * per frame, in the order up (1), down (16), left (64), right (4). The true result also makes
    * act skip handleControls.
    */
   public boolean handleMoveKeys() {
      if(super.pose == 27 || super.pose == 28) {
         this.collideWithTiles();
         if(!Input.isPressed(1) && !Input.isHeld(1)) {
            if(!Input.isPressed(16) && !Input.isHeld(16)) {
               if(!Input.isPressed(64) && !Input.isHeld(64)) {
                  if(Input.isPressed(4) || Input.isHeld(4)) {
                     this.setDelta(moveStepBase, 0);
                  }
               } else {
                  this.setDelta(-moveStepBase, 0);
               }
            } else {
               this.setDelta(0, moveStepBase);
            }
         } else {
            this.setDelta(0, -moveStepBase);
         }

         this.handleAttackFrame();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Poses 30 to 32 belong to skill 0. shots[9] is loaded with frame 26 for the length of the pose
    * and released when the animation ends. After the release, a queued pose 21 to 23 plays.
    */
   public void handleHeroSkill() {
      if(super.pose >= 30 && super.pose <= 32) {
         this.activateUnit(super.shots[9], 26);
         if(super.animationDone) {
            this.releaseUnit(super.shots[9]);
            if(this.queuedAction >= 21 && this.queuedAction <= 23) {
               this.setIndex(this.queuedAction, false);
               this.queuedAction = -1;
            }
         } else if(Input.isAnyKeyPressed() && this.hasUpgrade(4)) {
            // With upgrade 4 owned, a key press during the skill queues pose - 9, which keeps the
            // facing: 31 becomes 22, and both give 1 when taken mod 3.
            this.queuedAction = super.pose - 9;
         }
      }

   }

   /**
    * Pose 27 plays once and then hands over to pose 28. In pose 28, each finished loop takes one
    * from turnCounter, so after 10 loops the hero moves to pose 36.
    */
   public void updateCountdown() {
      if(super.pose == 27) {
         if(super.animationDone) {
            this.setIndex(28, false);
         }
      } else if(super.pose == 28) {
         if(super.animationDone) {
            --this.turnCounter;
         }

         if(this.turnCounter == 0) {
            this.setIndex(36, false);
            this.turnCounter = 10;

            // Ends the launch that handleAttackFrame started in pose 28. Each fleeing monster gets
            // a random heading; defeated ones are set to pose 6, and those with flag 65536 and no
            // hp left get a random frame size and state 4.
            for(int index = super.world.spriteCount; --index > -1; ) {
               if((super.world.sprites[index].flags & 2048) != 0) {
                  Monster monster = (Monster)super.world.sprites[index];
                  if(monster.fleeing) {
                     monster.setDirection(GameUtil.randomInRange(0, 359));
                     monster.fleeing = false;
                     if(monster.defeated) {
                        monster.setIndex(6, false);
                     }

                     if(monster.hp <= 0 && (monster.flags & 65536) != 0) {
                        monster.setPositionArray(Monster.frameSizes[GameUtil.randomInRange(0, 4)]);
                        monster.setState(4);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Holds the hero still for the whole battle. The companion works through the monsters one at a
    * time, moving on each time its animation finishes.
    */
   public boolean updateBattle() {
      if(this.inBattle) {
         // Lazy first-frame setup: load the companion and pick a random sequence from the ones it
         // has.
         if(this.companion.animation == null) {
            this.companion.loadFrame(12, 0);
            this.companion.setIndex(GameUtil.randomInRange(0, this.companion.animation.sequences.length - 1), false);
            Sprite.setGlobalFlag(false);
         }

         if(this.companion.animationDone) {
            boolean found = false;

            int index;
            // Targets actors with flag 2048 but not 4096 that are not yet hidden. It hides the
            // monster, jumps the companion to it with a new random sequence, and makes it take an
            // attack. The early return limits this to one monster per finished animation.
            for(index = super.world.actorCount; --index > -1; ) {
               Sprite actor = super.world.actors[index];
               if((actor.flags & 2048) != 0 && (actor.flags & 4096) == 0) {
                  Monster monster = (Monster)actor;
                  if(!monster.hidden) {
                     found = true;
                     monster.hidden = true;
                     // A 0-or-1 roll: on 1, bossFlag is set and command 4 is sent. Command 2 is
                     // sent either way.
                     if(GameUtil.randomInRange(0, 1) == 1) {
                        Level.bossFlag = true;
                        Input.sendCommand(4);
                     } else {
                        Level.bossFlag = false;
                     }

                     Input.sendCommand(2);
                     this.companion.setIndex(GameUtil.randomInRange(0, this.companion.animation.sequences.length - 1), false);
                     this.companion.setPosition(monster.x, monster.y);
                     monster.attackTarget(true, this);
                     return true;
                  }
               }
            }

            // Once no unhidden target is left, the battle ends. Actors with flag 65536 are
            // unhidden, the player state is reset, the companion is released and hidden, and the
            // global flag is turned back on.
            if(!found) {
               for(index = super.world.actorCount; --index > -1; ) {
                  if((super.world.actors[index].flags & 65536) != 0) {
                     Monster monster = (Monster)super.world.actors[index];
                     monster.setHidden(false);
                  }
               }

               this.setInBattle(false);
               super.player.resetState(1, 0, 17, 0, 1, 0, 0);
               this.companion.releaseFrame();
               this.companion.animation = null;
               Level.bossFlag = false;
               Sprite.setGlobalFlag(true);
               this.companion.hide();
            }
         }

         this.setDelta(0, 0);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Loads only when the unit has no animation, so repeated calls during the pose keep it in step
    * without reloading. It copies the hero's pose and current frame.
    */
   public void activateUnit(Actor unit, int frameId) {
      if(unit.animation == null) {
         unit.loadFrame(frameId, 0);
         unit.setIndex(super.pose, false);
         unit.frame = super.frame;
      }

   }

   /**
    * Clears animation after releasing so activateUnit will load it again next time.
    */
   public void releaseUnit(Actor unit) {
      if(unit.animation != null) {
         unit.releaseFrame();
         unit.animation = null;
      }

   }

   public void setInBattle(boolean inBattle) {
      this.inBattle = inBattle;
   }

   /**
    * Shots from index 1 up flip with the hero; shots[0] is left as it is.
    */
   public void setFlipped(boolean flipped) {
      super.setFlipped(flipped);

      for(int index = super.shots.length; --index > 0; super.shots[index].setFlipped(flipped)) {
         ;
      }

   }

   /**
    * Besides changing pose, sets locked and invulnerable by pose range and forwards the pose to every
    * animated shot from index 1 up.
    */
   public void setIndex(int pose, boolean loop) {
      super.setIndex(pose, loop);
      // Poses 0 to 5 are idle and walk, with pose % 3 giving the facing (0 up, 1 down, 2 side).
      // Entering them clears the lock and invulnerability.
      if(super.pose < 6) {
         this.setInvulnerable(false);
         this.setLocked(false);
         this.resetPercent();
      } else if(super.pose > 5 && super.pose <= 20) {
         // Poses 19 and 20 also set invulnerable, which makes attackTarget ignore hits.
         if(super.pose > 18) {
            this.setInvulnerable(true);
         } else {
            this.setInvulnerable(false);
         }

         // Attack poses 6 to 20 set locked, which is what makes handleAttackFrame look up their
         // hit boxes.
         this.setLocked(true);
      } else if(super.pose >= 30 && super.pose <= 32) {
         this.setLocked(true);
      } else if(super.pose >= 21 && super.pose <= 23) {
         this.setLocked(true);
      } else if(super.pose == 28) {
         super.visible = true;
         this.setLocked(true);
      } else if(super.pose == 36) {
         this.setLocked(true);
      } else if(super.pose == 35) {
         this.setInvulnerable(true);
      }

      // pauseTimer counts down once per pose change and keeps invulnerable set until it reaches 0.
      // revive sets it to 40.
      if(pauseTimer > 0) {
         --pauseTimer;
         this.setInvulnerable(true);
         if(pauseTimer == 0) {
            this.setInvulnerable(false);
         }

         // Both branches reset powerLevel, so useSkill must set powerLevel after its setIndex
         // call, as it does.
         this.resetPercent();
      } else {
         this.resetPercent();
      }

      // Only shots with an animation loaded follow the new pose and the hero's visibility.
      for(int index = super.shots.length; --index > 0; ) {
         if(super.shots[index].animation != null) {
            super.shots[index].setIndex(pose, loop);
            super.shots[index].visible = super.visible;
         }
      }

   }

   public void setDifficulty(int difficulty) {
      super.setDifficulty(difficulty);

      for(int index = super.shots.length; --index > 0; super.shots[index].difficulty = difficulty) {
         ;
      }

   }

   /**
    * With upgrade 9 owned the amount is scaled by its percent: 100 coins at a multiplier of 150
    * adds 150.
    */
   public void addGoldScaled(int amount) {
      if(this.hasUpgrade(9)) {
         amount = amount * this.getUpgradeMultiplier(9) / 100;
      }

      coins += amount;
   }

   public void addCoins(int amount) {
      coins += amount;
   }

   // Script command 54: one item of this type goes into the bag.
   public void addItem(int typeId) {
      GameUi.addItem(typeId);
   }

   // Script command 60: heals, never above maxHealth.
   public void addHp(int amount) {
      health = Math.min(health + amount, maxHealth);
   }

   public static void setCoins(int amount) {
      coins = amount;
   }

   /**
    * In battle, and with skipEffects off, only the companion is drawn. Otherwise every shot from
    * index 1 up is first moved to the hero's position and pose.
    */
   public void onMessage(Graphics2 graphics, int offsetX, int offsetY) {
      boolean drawShield = true;
      if(this.inBattle && !skipEffects) {
         if(this.companion.animation != null) {
            this.companion.onMessage(graphics, offsetX, offsetY);
         }

      } else {
         for(int index = super.shots.length; --index > 0; super.shots[index].moveTo(super.x, super.y, super.pose, false)) {
            ;
         }

         // Drawing order sets layering: shots 4 and 3 and the weapon go behind the hero, and shots
         // 5, 2, 6, 8, 7 and 9 go in front. The hud shot 0 is drawn last.
         super.shots[4].onMessage(graphics, offsetX, offsetY);
         if(drawShield) {
            super.shots[3].onMessage(graphics, offsetX, offsetY);
         }

         // The weapon is drawn only when its animation has an image source.
         if(super.shots[1].animation.source != null) {
            super.shots[1].onMessage(graphics, offsetX, offsetY);
         }

         super.onMessage(graphics, offsetX, offsetY);
         super.shots[5].onMessage(graphics, offsetX, offsetY);
         super.shots[2].onMessage(graphics, offsetX, offsetY);
         super.shots[6].onMessage(graphics, offsetX, offsetY);
         super.shots[8].onMessage(graphics, offsetX, offsetY);
         super.shots[7].onMessage(graphics, offsetX, offsetY);
         super.shots[9].onMessage(graphics, offsetX, offsetY);
         if(!skipEffects) {
            ;
         }

         this.drawHud(graphics, offsetX, offsetY);
      }
   }

   /**
    * Updates the hero, then shots from the last index down to 1, then the companion if it is
    * loaded.
    */
   public void updateUnits() {
      super.updateUnits();
      int index = super.shots.length;

      while(true) {
         --index;
         if(index <= 0) {
            if(this.companion.animation != null) {
               this.companion.updateUnits();
            }

            return;
         }

         super.shots[index].updateUnits();
      }
   }

   public void updateUnitsLate() {
      super.updateUnitsLate();
      int index = super.shots.length;

      while(true) {
         --index;
         if(index <= 0) {
            if(this.companion.animation != null) {
               this.companion.updateUnitsLate();
            }

            return;
         }

         super.shots[index].updateUnitsLate();
      }
   }

   /**
    * Attack hits are resolved before controls run, so they use the pose and frame shown on this
    * frame rather than one changed by this frame's input.
    */
   public void act() {
      if(!this.handleEvents()) {
         this.handleAttackFrame();
         this.checkHitUnits();
         this.collideWithTiles();
         this.handleControls();
         this.applyTerrainEffect();
      }
   }

   /**
    * Gives attack poses a forward lunge. Poses 15 to 17 move 28 only on frame 1; the other ranges
    * move their distance up to the frame limit.
    */
   public void applyTerrainEffect() {
      if(super.pose >= 15 && super.frame == 1 && super.pose <= 17) {
         this.applyKnockback(28, 2);
      } else if(super.pose >= 18 && super.pose <= 20) {
         this.applyKnockback(6, 2);
      } else if(super.pose >= 30 && super.pose <= 32) {
         this.applyKnockback(16, 4);
      } else if(super.pose >= 21 && super.pose <= 23) {
         this.applyKnockback(16, 2);
      }

   }

   /**
    * Direction comes from pose % 3: 0 moves up, 1 down, 2 sideways by facing. For example, pose 19
    * with distance 6 moves down 6. Past lastFrame the distance becomes 0, which still sets a zero
    * delta and stops the lunge.
    */
   public void applyKnockback(int distance, int lastFrame) {
      if(super.frame > lastFrame) {
         distance = 0;
      }

      if(super.pose % 3 == 0) {
         this.setDelta(0, -distance);
      } else if(super.pose % 3 == 1) {
         this.setDelta(0, distance);
      } else if(super.pose % 3 == 2 && super.facingLeft) {
         this.setDelta(-distance, 0);
      } else {
         this.setDelta(distance, 0);
      }

   }

   public boolean attackTarget(Actor attacker) {
      // While invulnerable or frozen, hits are ignored entirely and no effect is shown.
      if(!invulnerable && !frozen) {
         // Base damage is the attacker's attack value minus defense, varied by 10 percent either
         // way with integer division: 50 gives a roll from 45 to 55. A non-dodged hit is clamped
         // to 1..9999 below.
         int damage = attacker.attack - defenseTotal;
         damage = GameUtil.randomInRange(damage * 9 / 10, damage * 11 / 10);
         // Kind 3 is a dodge and takes no health, though the effect still shows the rolled number.
         // Kind 1 means the hero stands right of the attacker; otherwise it is 0.
         int hitKind = 0;
         if(GameUtil.randomInRange(1, 100) < dodgeChance) {
            hitKind = 3;
         } else if(super.x > attacker.x) {
            hitKind = 1;
         }

         if(hitKind != 3) {
            if(this.hasUpgrade(6)) {
               // Upgrade 6 scales incoming damage by damageTakenPercent, which applyUpgrade sets
               // from that upgrade's multiplier.
               damage = damageTakenPercent * damage / 100;
            }

            damage = GeometryUtil.clamp(damage, 1, 9999);
            health -= damage;
            this.configureShot(0, 1, 1, super.x, super.y);
         }

         // The effect is placed in screen coordinates, taken relative to the camera and raised by
         // half the hero's height.
         super.world.addEffect(damage, (short)(super.x - super.world.cameraX), (short)(super.y - super.world.cameraY - (this.getHeight() >> 1)), hitKind);
         // Checked after every hit that gets through, so low health is topped up before the death
         // test.
         this.refillPotions();
         if(health <= 0) {
            GameUi.onDeath();
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public void drawHud(Graphics2 graphics, int offsetX, int offsetY) {
      super.shots[0].onMessageReset(graphics, offsetX, offsetY);
   }

   /**
    * Any touched monster that is not defeated calls onHit, once per monster per frame.
    */
   final void checkHitUnits() {
      int index = super.world.actorCount;

      while(--index > -1) {
         if((super.world.actors[index].flags & 2048) != 0) {
            Monster monster = (Monster)super.world.actors[index];
            if(!monster.defeated && this.collidesWith(monster, true)) {
               this.onHit();
            }
         } else if((super.world.actors[index].flags & 8192) != 0) {
            ;
         }
      }
   }

   /**
    * Runs only in locked poses. The script row is pose - 6, so pose 6 uses row 0, and the 32 rows
    * cover poses 6 to 37. The first 7-short record whose frame matches the current frame enables
    * the hit box for that frame.
    */
   final void handleAttackFrame() {
      if(super.locked) {
         short pushSpeed = 0;
         short pauseMillis = 0;
         this.setActive(false);
         int script = super.pose - 6;

         for(int offset = 0; offset < stageScripts[script].length; offset += 7) {
            if(super.frame == stageScripts[script][offset]) {
               this.setActive(true);
               // Facing left mirrors the box about the hero: x 4 with width 20 becomes -24,
               // covering -24 to -4.
               if(super.facingLeft) {
                  super.hitBox[0] = (short)(-(stageScripts[script][offset + 1] + stageScripts[script][offset + 3]));
               } else {
                  super.hitBox[0] = stageScripts[script][offset + 1];
               }

               super.hitBox[1] = stageScripts[script][offset + 2];
               super.hitBox[2] = stageScripts[script][offset + 3];
               super.hitBox[3] = stageScripts[script][offset + 4];
               pushSpeed = stageScripts[script][offset + 5];
               pauseMillis = stageScripts[script][offset + 6];
               break;
            }
         }

         // A gem effect may fire once per active frame. Then each live monster the box touches is
         // paused, and monsters it does not touch are unpaused.
         if(super.enabled) {
            this.triggerRandomEffect();
            int index = super.world.actorCount;

            while(true) {
               --index;
               if(index <= -1) {
                  // The sleep runs on the calling thread after all monsters are checked, holding
                  // the game for pauseMillis as an impact pause.
                  if(pauseMillis > 0) {
                     try {
                        Thread.sleep(pauseMillis);
                     } catch (InterruptedException exception) {
                        exception.printStackTrace();
                     }
                  }
                  break;
               }

               if((super.world.actors[index].flags & 2048) != 0) {
                  Monster monster = (Monster)super.world.actors[index];
                  if(!monster.defeated && this.collidesWith(monster, true)) {
                     ++super.world.pendingHits;
                     super.world.flashing = true;
                     super.world.comboTimer = -100;
                     monster.setPaused(true);
                     // Flag 4096 actors are not fought. Subtype 65 pays 1 to 300 gold with a
                     // message, and subtype 66 is defeated and marks bit state in the current
                     // scene's flags. The return skips the remaining actors, the pause and the
                     // shot spawning below.
                     if((monster.flags & 4096) != 0) {
                        if(monster.subtype == 65) {
                           monster.setIndex(1, false);
                           if(monster.deathTimer < 0) {
                              ++monster.deathTimer;
                           }

                           int gold = GameUtil.randomInRange(1, 300);
                           StringBuffer message = GameUi.hudText;
                           message.delete(0, message.length());
                           message.append("获得金钱");
                           message.append(gold);
                           super.world.showMessage(message.toString());
                           super.player.addGoldScaled(gold);
                        } else if(monster.subtype == 66) {
                           monster.setIndex(1, false);
                           monster.setDefeated(true);
                           monster.summonEffect(true);
                           MainCanvas.flags[GameLoop.sceneId] |= 1 << monster.state;
                        }
                        return;
                     } else if(!monster.attackTarget(false, this)) {
                        monster.updateFacing(0, 1, 2);
                        if(super.pose == 28) {
                           if(!monster.fleeing) {
                              // Monsters with flag 65536 are launched whatever their stage;
                              // others only below 5 hits.
                              if((monster.flags & 65536) == 0 && monster.stage < 5) {
                                 monster.setVelocity(GameUtil.randomInRange(40, 50), GameUtil.randomInRange(10, 20), 0, GameUtil.randomInRange(20, 40));
                                 monster.fleeing = true;
                              } else if((monster.flags & 65536) != 0) {
                                 monster.setVelocity(GameUtil.randomInRange(40, 50), GameUtil.randomInRange(10, 20), 0, GameUtil.randomInRange(20, 40));
                                 monster.fleeing = true;
                              }
                           }
                        } else if((monster.flags & 65536) == 0 || super.pose == 36) {
                           if(monster.stage < 5) {
                              monster.setSpeed(-pushSpeed);
                              monster.updateVelocity();
                           }
                        }
                     }
                  } else {
                     monster.setPaused(false);
                  }
               }
            }
         }

         // For poses 18 and up other than 28, three frames before the sequence ends, command 4 is
         // sent and shot 0 fires 40 pixels ahead in the facing direction. Pose 19 fires at y + 40.
         if(super.pose != 28) {
            if(super.pose >= 18) {
               if(super.frame == super.animation.sequences[super.pose].length - 3) {
                  Input.sendCommand(4);
                  int reach = 40;
                  if(super.pose % 3 == 0) {
                     this.configureShot(0, 1, 0, super.x, super.y - reach);
                  } else if(super.pose % 3 == 1) {
                     this.configureShot(0, 1, 0, super.x, super.y + reach);
                  } else if(super.pose % 3 == 2 && super.facingLeft) {
                     this.configureShot(0, 1, 0, super.x - reach, super.y);
                  } else {
                     this.configureShot(0, 1, 0, super.x + reach, super.y);
                  }
               }
            }
         }
      }
   }

   /**
    * The delta is cleared every frame, so the hero stops unless a direction key sets a new one
    * below.
    */
   final void handleControls() {
      this.setDelta(0, 0);
      // On the first held frame, an idle pose starts the first attack (pose 1 goes to 7), and a
      // combo pose 6 to 17 queues the next stage, pose + 3. Holding longer auto-advances: finished
      // poses 18 and up return to idle (18 goes to 0), and other finished poses step by 3 and
      // restart the count.
      if(Input.isHeld(256)) {
         ++this.repeatCount;
         if(this.repeatCount > 1) {
            this.aimLocked = false;
            if(super.pose >= 18 && super.animationDone) {
               this.setIndex(super.pose - 18, false);
            } else if(super.pose < 3) {
               this.setIndex(super.pose + 6, false);
            } else if(super.animationDone) {
               this.setIndex(super.pose + 3, false);
               this.repeatCount = 0;
            }
         } else if(super.pose < 3) {
            this.setIndex(super.pose + 6, false);
         } else if(super.pose > 5 && super.pose < 18) {
            if(!this.aimLocked) {
               this.queuedAction = super.pose + 3;
               this.aimLocked = true;
            }
         } else {
            this.aimLocked = false;
         }
      } else {
         this.repeatCount = 0;
      }

      // During an attack pose, a direction key waits for the last frame of the sequence and
      // returns early, so skill keys are not read that frame either. Walking uses pose 3 up, 4
      // down and 5 side, with flipping for left.
      if(!Input.isPressed(1) && !Input.isHeld(1)) {
         if(!Input.isPressed(16) && !Input.isHeld(16)) {
            if(!Input.isPressed(64) && !Input.isHeld(64)) {
               if(!Input.isPressed(4) && !Input.isHeld(4)) {
                  // Skill keys 128, 2, 32 and 8 use slots 0 to 3. Pressing 1024, 512 or 2048
                  // suppresses the idle handling below.
                  if(Input.isPressed(128)) {
                     this.useSkill(skillSlots[0]);
                  } else if(Input.isPressed(2)) {
                     this.useSkill(skillSlots[1]);
                  } else if(Input.isPressed(32)) {
                     this.useSkill(skillSlots[2]);
                  } else if(Input.isPressed(8)) {
                     this.useSkill(skillSlots[3]);
                  } else if(!Input.isPressed(1024) && !Input.isPressed(512) && !Input.isPressed(2048)) {
                     // With no key: walk poses drop to the idle pose of their facing (4 goes to
                     // 1). A finished attack plays its queued pose, or steps by 3 when the facings
                     // differ. A finished attack with nothing queued loops idle.
                     if(super.pose < 6) {
                        this.setIndex(super.pose % 3, false);
                        this.setActive(false);
                     } else if(super.animationDone && this.aimLocked) {
                        if(this.queuedAction % 3 == super.pose % 3) {
                           this.setIndex(this.queuedAction, false);
                        } else if(super.pose > 5 && super.pose < 18) {
                           this.setIndex(super.pose + 3, false);
                        }

                        this.aimLocked = false;
                     } else if(super.animationDone && !this.aimLocked) {
                        this.setIndex(super.pose % 3, true);
                     }
                  }
               } else {
                  if(super.pose > 5 && super.frame < super.animation.sequences[super.pose].length - 1) {
                     return;
                  }

                  this.setFlipped(false);
                  this.setDelta(moveStepBase, 0);
                  this.setIndex(5, false);
               }
            } else if(super.pose > 5) {
               if(super.frame < super.animation.sequences[super.pose].length - 1) {
                  return;
               }

               this.setFlipped(true);
               this.setDelta(-moveStepBase, 0);
               this.setIndex(5, false);
            } else {
               this.setFlipped(true);
               this.setDelta(-moveStepBase, 0);
               this.setIndex(5, false);
            }
         } else if(super.pose > 5) {
            if(super.frame < super.animation.sequences[super.pose].length - 1) {
               return;
            }

            this.setFlipped(false);
            this.setDelta(0, moveStepBase);
            this.setIndex(4, false);
         } else {
            this.setFlipped(false);
            this.setDelta(0, moveStepBase);
            this.setIndex(4, false);
         }
      } else if(super.pose > 5) {
         if(super.frame < super.animation.sequences[super.pose].length - 1) {
            return;
         }

         this.setFlipped(false);
         this.setDelta(0, -moveStepBase);
         this.setIndex(3, false);
      } else {
         this.setFlipped(false);
         this.setDelta(0, -moveStepBase);
         this.setIndex(3, false);
      }

   }

   public void setInvulnerable(boolean on) {
      invulnerable = on;
   }

   /**
    * Equipment is added after the upgrades, so it is never scaled: base attack 20 with upgrade 3
    * at 150 gives 30, and a +12 weapon makes 42. equipment must be set before this runs.
    */
   public static void recalcStats() {
      resetStats();

      for(int slot = 0; slot < equipment.length; ++slot) {
         addEquipmentStats(slot);
      }

   }

   /**
    * Use after an equipment change so both the totals and the weapon sprite follow slot 0.
    */
   public void reloadStats() {
      recalcStats();
      this.applyWeaponSprite();
   }

   public static void addEquipmentStats(int slot) {
      attackTotal += equipment[slot].getAttack();
      defenseTotal += equipment[slot].getDefense();
      speedTotal += equipment[slot].getSpeed();
   }

   /**
    * Clamps to 1..99 and reads row targetLevel - 1. It refills health and stamina and adds the
    * levels gained, never negative, to skillPoints.
    */
   final void loadLevel(int targetLevel) {
      targetLevel = GeometryUtil.clamp(targetLevel, 1, 99);
      // Progress restarts at 0 on every level load, including a load from a save.
      levelProgress = 0;
      int gainedLevels = targetLevel - level;
      // Loading the same or a lower level gives no points: going from 5 to 3 adds 0.
      if(gainedLevels < 0) {
         gainedLevels = 0;
      }

      level = targetLevel;
      short[] row = levelTable[targetLevel - 1];
      baseHealth = row[0];
      baseAttack = row[1];
      baseDefense = row[2];
      baseSpeed = row[3];
      baseDodgeChance = row[4];
      moveStep = row[5];
      recalcStats();
      health = maxHealth;
      stamina = 1000;
      skillPoints += gainedLevels;
   }

   /**
    * Upgrades apply last so they overwrite the plain copies: dodgeChance is set to base and then
    * replaced by upgrade 10's value.
    */
   public static void resetStats() {
      maxHealth = baseHealth;
      attackTotal = baseAttack;
      defenseTotal = baseDefense;
      speedTotal = baseSpeed;
      dodgeChance = baseDodgeChance;
      unusedLimit = 77;
      moveStepBase = moveStep;
      critMultiplier = 15;
      damageTakenPercent = 100;
      applyAllUpgrades();
   }

   /**
    * Visits upgrades 16 down to 0. An upgrade that is not owned has multiplier 100, which leaves
    * base values unchanged: 20 * 100 / 100 stays 20.
    */
   public static void applyAllUpgrades() {
      int upgrade = 17;

      while(true) {
         --upgrade;
         if(upgrade <= -1) {
            return;
         }

         applyUpgrade(upgrade);
      }
   }

   /**
    * Reads Actor.player, so a player instance must exist before any stat rebuild. Only upgrades 3,
    * 5, 6, 8, 10, 12 and 15 change stats here; for example, dodge base 10 at 130 gives 13.
    */
   public static void applyUpgrade(int upgrade) {
      int multiplier = Actor.player.getUpgradeMultiplier(upgrade);
      switch(upgrade) {
      case 3:
         attackTotal = baseAttack * multiplier / 100;
         return;
      case 5:
         critMultiplier = 15 * multiplier / 100;
         return;
      case 6:
         damageTakenPercent = 100 * multiplier / 100;
         return;
      case 8:
         unusedLimit = 77 * multiplier / 100;
         return;
      case 10:
         dodgeChance = baseDodgeChance * multiplier / 100;
         return;
      case 12:
         speedTotal = baseSpeed * multiplier / 100;
         return;
      case 15:
         moveStepBase = moveStep * multiplier / 100;
         return;
      default:
      }
   }

   public void setSkillPoints(int points) {
      skillPoints = points;
   }

   public void addSkillPoints(int points) {
      skillPoints += points;
   }

   /**
    * The file holds 32 rows, each a short count followed by that many shorts. handleAttackFrame
    * steps through each row in records of 7.
    */
   public void loadStageScripts(String path) {
      if(stageScripts == null) {
         stageScripts = new short[32][];
         DataInputStream stream = GeometryUtil.openStream(path);

         try {
            for(int row = 0; row < stageScripts.length; ++row) {
               short count = stream.readShort();
               stageScripts[row] = new short[count];

               for(int column = 0; column < count; ++column) {
                  stageScripts[row][column] = stream.readShort();
               }
            }

            stream.close();
         } catch (IOException exception) {
            exception.printStackTrace();
         }
      }

   }

   /**
    * The first short is the column count, shared by all 25 rows of ints.
    */
   public static void loadStatTable(String path) {
      if(statTable == null) {
         DataInputStream stream = GeometryUtil.openStream(path);

         try {
            statTable = new int[25][stream.readShort()];

            for(int row = 0; row < statTable.length; ++row) {
               for(int column = 0; column < statTable[row].length; ++column) {
                  statTable[row][column] = stream.readInt();
               }
            }

            stream.close();
         } catch (IOException exception) {
            exception.printStackTrace();
         }

      }
   }

   /**
    * Slot 0's typeId 0 to 8 picks the sprite for shots[1]. Any other typeId loads nothing after
    * the release. weaponType then copies the subtype of whatever shots[1] holds.
    */
   public void applyWeaponSprite() {
      int weapon = equipment[0].typeId;
      super.shots[1].releaseFrame();
      switch(weapon) {
      case 0:
         super.shots[1].loadFrame(10, 0);
         break;
      case 1:
         super.shots[1].loadFrame(47, 0);
         break;
      case 2:
         super.shots[1].loadFrame(48, 0);
         break;
      case 3:
         super.shots[1].loadFrame(49, 0);
         break;
      case 4:
         super.shots[1].loadFrame(50, 0);
         break;
      case 5:
         super.shots[1].loadFrame(51, 0);
         break;
      case 6:
         super.shots[1].loadFrame(52, 0);
         break;
      case 7:
         super.shots[1].loadFrame(53, 0);
         break;
      case 8:
         super.shots[1].loadFrame(96, 0);
         break;
      default:
         break;
      }

      weaponType = super.shots[1].subtype;
   }

   void gainExperience(int enemyLevel) {
      if(level != 100) {
         // Integer math throughout. Enemy 6 against level 5 gives 10 * (1 + 10/10) = 20, and the
         // factor is 1 - (-1/10) = 1, so 20 in all. Against level 16, (16 - 6)/10 = 1 makes the
         // factor 0 and nothing is gained.
         int gained = 10 * (1 + (enemyLevel - 1) * 2 / 10) * (1 - (level - enemyLevel) * 1 / 10);
         if(this.hasUpgrade(14)) {
            this.getUpgradeMultiplier(14);
            gained = gained * this.getUpgradeMultiplier(14) / 100;
         }

         if(gained > 0) {
            // Scaled by GameUtil.startIndex before it is added. At most one level is gained per
            // call, since loadLevel restarts progress at 0.
            levelProgress += gained * GameUtil.startIndex;
            int threshold = levelThresholds[level - 1];
            if(levelProgress >= threshold) {
               this.loadLevel(level + 1);
               super.world.startWing();
            }

         }
      }
   }

   public static void loadLevelTable(String path) {
      if(levelTable == null) {
         DataInputStream stream = GeometryUtil.openStream(path);

         try {
            int columns = stream.readShort();
            levelTable = new short[100][columns];

            for(int row = 0; row < levelTable.length; ++row) {
               for(int column = 0; column < columns; ++column) {
                  levelTable[row][column] = stream.readShort();
               }
            }

            stream.close();
         } catch (IOException exception) {
            exception.printStackTrace();
         }

      }
   }

   /**
    * The leading short is read and discarded; then 99 ints follow, one per level 1 to 99.
    */
   public void loadThresholds(String path) {
      if(levelThresholds == null) {
         levelThresholds = new int[99];

         try {
            DataInputStream stream = GeometryUtil.openStream(path);
            stream.readShort();

            for(int index = 0; index < levelThresholds.length; ++index) {
               levelThresholds[index] = stream.readInt();
            }

            stream.close();
         } catch (IOException exception) {
            exception.printStackTrace();
         }

      }
   }

   /**
    * A cost is deducted only when sceneId is above 8. In scenes up to 8 a skill with enough
    * stamina is free, and a skill without enough still fails with a message.
    */
   public boolean consumeStamina(int cost) {
      if(skipEffects) {
         return true;
      } else if(stamina >= cost) {
         if(GameLoop.sceneId > 8) {
            stamina -= cost;
         }

         return true;
      } else {
         super.world.showMessage("怒气不足");
         return false;
      }
   }

   /**
    * facing is pose % 3, and skill poses add it to their base: from pose 5, skill 0 goes to 32.
    * Each case sets powerLevel after setIndex, because setIndex resets it.
    */
   public void useSkill(int skill) {
      if(skill != -1) {
         int facing = super.pose % 3;
         switch(skill) {
         case 0:
            if(this.consumeStamina(150)) {
               this.setIndex(30 + facing, false);
               this.powerLevel = this.getUpgradeMultiplier(0);
            }

            return;
         case 1:
            if(super.locked) {
               return;
            }

            // Skill 1 uses stones from displayCount rather than stamina. Pose 35 is entered and
            // then left at once for returnPose as battle mode starts, using up one stone. With no
            // stones, a positive score opens grid 2 instead.
            if(GameScreen.displayCount > 0) {
               this.setIndex(35, false);
               this.powerLevel = this.getUpgradeMultiplier(1);
               if(!skipEffects) {
                  if(super.pose == 35) {
                     this.setIndex(super.returnPose, false);
                     this.setInBattle(true);
                  }

                  --GameScreen.displayCount;
               }
            } else if(GameUtil.score > 0) {
               GameUi.bindGrid(2);
            } else {
               super.world.showMessage("无怒气石");
            }
            break;
         case 2:
            if(this.consumeStamina(150)) {
               this.setIndex(18 + facing, false);
               this.powerLevel = this.getUpgradeMultiplier(2);
            }
            break;
         case 3:
            if(this.consumeStamina(150)) {
               this.setIndex(21 + facing, false);
               this.powerLevel = this.getUpgradeMultiplier(4);
            }
            break;
         case 4:
            if(this.consumeStamina(300)) {
               this.setIndex(24 + facing, false);
               this.powerLevel = this.getUpgradeMultiplier(11);
               if(!skipEffects) {
                  // Volley damage is attackTotal scaled by upgrade 11: 40 * 120 / 100 = 48.
                  this.spawnVolleyEx(2, 0, 5, 10, 10, 0, 11, 3, 0, attackTotal * this.getUpgradeMultiplier(11) / 100);
               }
            }
            break;
         case 5:
            if(this.consumeStamina(500)) {
               this.setIndex(27, false);
               this.powerLevel = this.getUpgradeMultiplier(16);
            }
         }

      }
   }

   /**
    * Maps an upgrade index to a skill id: 0 to 2 stay as they are, 4 becomes 3, 11 becomes 4 and
    * 16 becomes 5. A negative index, such as -1, also clears the slot. Other indices leave the
    * slot as it was but are still logged.
    */
   public void setSkillSlot(int upgrade, int slot) {
      skillLog[slot] = (byte)upgrade;
      if(upgrade < 3) {
         skillSlots[slot] = (byte)upgrade;
      } else if(upgrade == 4) {
         skillSlots[slot] = 3;
      } else if(upgrade == 11) {
         skillSlots[slot] = 4;
      } else if(upgrade == 16) {
         skillSlots[slot] = 5;
      }

   }

   /**
    * Order and sizes must match loadState exactly: four ints, four slot bytes, four log bytes,
    * upgrade levels from the last index down, skillPoints as one byte, then displayCount.
    * Experience keeps only its low eight bits, so values outside -128..127 come back changed.
    */
   public static void saveState(DataOutputStream stream) {
      try {
         // Current health and stamina are stored; loadState reads them back into savedHealth and
         // savedStamina.
         stream.writeInt(health);
         stream.writeInt(stamina);
         stream.writeInt(coins);
         stream.writeInt(level);

         for(int index = 0; index < skillSlots.length; ++index) {
            stream.writeByte(skillSlots[index]);
         }

         for(int index = 0; index < skillLog.length; ++index) {
            stream.writeByte(skillLog[index]);
         }

         // Upgrade levels are written in reverse order
         int upgrade = GameUi.upgradeLevels.length;

         while(true) {
            --upgrade;
            if(upgrade <= -1) {
               stream.writeByte(skillPoints);
               stream.writeInt(GameScreen.displayCount);
               break;
            }

            stream.writeByte(GameUi.upgradeLevels[upgrade]);
         }
      } catch (IOException exception) {
         exception.printStackTrace();
      }

   }

   public static void loadState(DataInputStream stream) {
      // Values are only staged here. initState applies them through loadLevel once a Player enters,
      // then puts back the saved health and stamina.
      needsLoad = true;

      try {
         savedHealth = stream.readInt();
         savedStamina = stream.readInt();
         coins = stream.readInt();
         level = stream.readInt();

         for(int index = 0; index < skillSlots.length; ++index) {
            skillSlots[index] = stream.readByte();
         }

         for(int index = 0; index < skillLog.length; ++index) {
            skillLog[index] = stream.readByte();
         }

         int upgrade = GameUi.upgradeLevels.length;

         while(true) {
            --upgrade;
            if(upgrade <= -1) {
               // readByte is signed, so the value comes back in -128..127.
               skillPoints = stream.readByte();
               GameScreen.displayCount = stream.readInt();
               break;
            }

            GameUi.upgradeLevels[upgrade] = stream.readByte();
         }
      } catch (IOException exception) {
         exception.printStackTrace();
         // Clearing the flag stops initState from applying a partial load. Fields read before the
         // failure keep their new values.
         needsLoad = false;
      }

   }

   void resetGame() {
      // Restores a new game: no coins, three starter units, empty skill slots and 5 stones.
      // loadLevel(1) runs before skillPoints is zeroed, so any points it adds are cleared
      // afterwards.
      setCoins(0);
      equipment = null;
      equipment = new Unit[3];
      equipment[0] = new Unit(0);
      equipment[1] = new Unit(9);
      equipment[2] = new Unit(17);
      weaponType = 10;

      for(int index = skillSlots.length; --index > -1; skillLog[index] = -1) {
         skillSlots[index] = -1;
      }

      GameScreen.displayCount = 5;
      this.loadLevel(1);
      this.setSkillPoints(0);
   }

   // Uses healing items automatically while health is below 30 percent
   private void refillPotions() {
      // 30 percent with integer math: maxHealth 250 gives 75. Items of typeId 7 are skipped.
      int limit = maxHealth * 3 / 10;
      if(health < limit) {
         for(int row = 0; row < GameUi.bag.length; ++row) {
            for(int column = 0; column < GameUi.bag[row].length; ++column) {
               Unit item = GameUi.bag[row][column];
               if(item != null && item.typeId != 7) {
                  // Keeps using the same cell until health reaches the limit or the cell empties.
                  // This relies on useItem doing one of the two.
                  while(health < limit && GameUi.bag[row][column] != null) {
                     GameUi.useItem(row, column);
                     super.world.showMessage("自动补血");
                  }
               }
            }
         }

      }
   }

   /**
    * Full health, and pauseTimer at 40 keeps the hero invulnerable through the next 40 setIndex
    * calls.
    */
   public static void revive() {
      health = maxHealth;
      pauseTimer = 40;
   }

   /**
    * Each pass of the loop adds one and each empty slot (-1) takes one back, so 4 slots with 1
    * empty gives 3. pick indexes the first filled positions and also chooses the gemSlots row.
    */
   private void triggerRandomEffect() {
      byte[] slots = equipment[0].slots;
      int filled = 0;

      int index;
      for(index = slots.length; --index > -1; ++filled) {
         if(slots[index] == -1) {
            --filled;
         }
      }

      if(filled != 0) {
         int pick = GameUtil.randomInRange(0, filled - 1);
         short chance = GameUi.gemSlots[pick][3];
         // The 0..100 roll passes when it is at or below the chance, so a chance of 20 fires on 21
         // of 101 values.
         if(GameUtil.randomInRange(0, 100) <= chance) {
            // The spawn angle follows the facing: up 90, down 270, side 180 when facing left and 0
            // otherwise.
            int angle = 0;
            int facing = super.pose % 3;
            if(facing == 0) {
               angle = 90;
            } else if(facing == 1) {
               angle = 270;
            } else if(facing == 2) {
               if(super.facingLeft) {
                  angle = 180;
               } else {
                  angle = 0;
               }
            }

            switch(slots[pick]) {
            case 0:
               this.spawnRing(84, angle);
               break;
            case 1:
               this.spawnBurst(85, angle);
               break;
            case 2:
               this.spawnBurst(86, angle);
               break;
            case 3:
               this.spawnVolley(8, 40, 0, 10, 10, 0, 87, 0, 1);
            }

         }
      }
   }

   /**
    * Spawns up to three shots at -30, 0 and +30 degrees around angle, at speed 20, carrying
    * attackTotal. It stops at the first empty result from getActor, so fewer may appear. The
    * sequence and flip follow the base angle.
    */
   public void spawnRing(int actorType, int angle) {
      for(int spread = -1; spread < 2; ++spread) {
         MovingSprite shot = (MovingSprite)super.world.getActor(actorType);
         if(shot == null) {
            return;
         }

         super.world.positionSprite(shot, 0, super.x, super.y);
         shot.setCountdown(10);
         shot.setDirectionAndSpeed(angle + spread * 30, 20);
         shot.setActionMode(2);
         shot.screen = super.screen;
         shot.setPhase(0);
         shot.setAttack(attackTotal);
         switch(angle) {
         case 0:
            shot.setIndex(2, false);
            shot.setFlipped(false);
            break;
         case 90:
            shot.setIndex(0, false);
            break;
         case 180:
            shot.setIndex(2, false);
            shot.setFlipped(true);
            break;
         case 270:
            shot.setIndex(1, false);
         default:
         }
      }

   }

   /**
    * Same fan as spawnRing at half the speed, with no sequence or flip set.
    */
   public void spawnBurst(int actorType, int angle) {
      for(int spread = -1; spread < 2; ++spread) {
         MovingSprite shot = (MovingSprite)super.world.getActor(actorType);
         if(shot == null) {
            return;
         }

         super.world.positionSprite(shot, 0, super.x, super.y);
         shot.setCountdown(10);
         shot.setDirectionAndSpeed(angle + spread * 30, 10);
         shot.setActionMode(2);
         shot.screen = super.screen;
         shot.setPhase(0);
         shot.setAttack(attackTotal);
      }

   }

   /**
    * Column 4 is the base percent and column 5 the step per level: base 110, step 5 and level 3
    * give 125. An upgrade that is not owned gives 100, which leaves scaled values unchanged.
    */
   public int getUpgradeMultiplier(int upgrade) {
      int multiplier = GameUi.upgradeTable[upgrade][4] + GameUi.upgradeTable[upgrade][5] * GameUi.upgradeLevels[upgrade];
      if(!this.hasUpgrade(upgrade)) {
         multiplier = 100;
      }

      return multiplier;
   }

   public void resetPercent() {
      this.powerLevel = 100;
   }

   public boolean hasUpgrade(int upgrade) {
      if(GameUi.upgradeLevels[upgrade] > 0) {
         return true;
      } else {
         return false;
      }
   }
}
