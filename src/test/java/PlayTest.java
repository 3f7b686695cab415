import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fights and the scene rules under them, each in a small scene the test writes (background 0: a
 * 20 x 20 map of 16 px tiles) and enters from New game's scene, the way command 26 does.
 */
public class PlayTest {
    static final int MONSTER = 0x800;

    @BeforeClass
    public static void newGame() {
        Emu.bootToMenu();
        Emu.newGame();
        Emu.untilPlayable();
    }

    @Test
    public void aHitLowersTheMonstersHpAndShowsTheNumberAndCombo() throws Exception {
        // A monster of another team (so it does not fight back) just right of and below the
        // player, inside the downward swing. Scene 40's /ed.bin record, not scene 60's.
        GameScreen scene = enter(40, monsterBelow());
        // Index 0 is the player, and the sprites the test wrote follow it.
        Monster m = (Monster) scene.sprites[1];
        assertEquals(1180, m.hp);
        assertEquals(22, m.defense);
        assertEquals(48, m.attack);

        Emu.press(Emu.FIRE);
        Emu.waitFor("the hit", () -> m.hp < 1180);
        // One more frame puts the hit's floating number into the effect list.
        Emu.frames(1);
        int lost = 1180 - m.hp;
        assertEquals("combo count", 1, scene.pendingHits);
        boolean shown = false;
        for (int[] e : scene.effects)
            shown |= e[0] == lost && (e[5] == 1 || e[5] == 2);
        assertTrue("a floating " + lost, shown);
    }

    @Test
    public void aTapOfFireShorterThanAFrameStillSwings() throws Exception {
        // Pressed and released between two frames: only the latched press tells of it.
        Monster m = (Monster) enter(40, monsterBelow()).sprites[1];
        Emu.idle();
        Input.getCanvas().keyPressed(Emu.FIRE);
        Input.getCanvas().keyReleased(Emu.FIRE);
        Emu.waitFor("the hit", () -> m.hp < 1180);
    }

    @Test
    public void aMonsterLeftOfThePlayerDodgesOnlyAtTheDodgeChance() throws Exception {
        // Left of the player, the hit rolls for a dodge; with no chance it always lands.
        Monster m = (Monster) enter(40, new int[]{2, 55, 92, MONSTER, 1, 1, 0, 0, 0}).sprites[1];
        Emu.idle();
        int chance = Player.dodgeChance;
        Player.dodgeChance = 0;
        Emu.press(Emu.FIRE);
        Emu.waitFor("the hit", () -> m.hp < 1180);
        // dodgeChance is static, and the later tests in this JVM read it.
        Player.dodgeChance = chance;
    }

    @Test
    public void theBossPicksFromItsStagesMovesAndFansItsShotsAtThePlayerWhileShotsLast() throws Exception {
        // Type 63 is the stage-1 boss: its moves come from moveChoices rows 3 to 5.
        GameScreen scene = enter(41, new int[]{63, 88, 120, 0x10800, 1, 1, 0, 0, 0});
        Monster boss = (Monster) scene.sprites[1];
        Emu.press(Emu.SOFT_LEFT); // the game thread waits in the pause menu while the test drives the boss
        Emu.inBox("showPause");
        for (int i = 0; i < 40; i++) {
            // setState(-1) before each call lets updateAttack choose a new move each round.
            boss.setState(-1);
            boss.updateAttack();
            if (boss.bossState == 0)
                assertTrue("row 3 is {0, 1}: " + boss.primaryValue, boss.primaryValue <= 1);
            if (boss.bossState == 2)
                assertEquals("row 5 is {1}", 1, boss.attackPattern);
        }

        // The player just right of the boss and far below: the middle shot of five flies at 271.
        scene.player.x = boss.x + 1;
        scene.player.y = boss.y + 300;
        boss.cooldown = 80;
        // The snapshot of which sprites are in use means only shots this attack activates are
        // counted.
        boolean[] inUse = new boolean[scene.spriteCount];
        for (int i = 0; i < inUse.length; i++)
            inUse[i] = scene.sprites[i].active;
        boss.setState(3);
        boss.updateAttack();
        int[] directions = new int[5];
        int n = 0;
        for (int i = 0; i < inUse.length; i++) {
            if (scene.sprites[i].subtype == 5 && scene.sprites[i].active && !inUse[i])
                directions[n++] = ((Actor) scene.sprites[i]).direction;
        }
        Arrays.sort(directions);
        // These are 271 and then ±30 and ±60: the five shots are spaced 30 apart around the
        // direction at the player.
        assertArrayEquals(new int[]{211, 241, 271, 301, 331}, directions);

        // With no shot free the fan ends without one.
        while (scene.getActor(5) != null)
            ;
        // getActor has taken every free type-5 copy, so this attack finds none.
        boss.cooldown = 80;
        boss.setState(3);
        boss.updateAttack();
        assertEquals(-2, boss.bossState);
        // This closes the pause menu and lets the game thread run again.
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void aKillGivesExperienceAndReachingTheThresholdRaisesTheLevel() throws Exception {
        assertEquals(1, Player.level);
        int attack = Player.attackTotal;

        // Scene 20: enemy level 17 gives 80, below level 1's 200.
        kill(enter(20, monsterBelow()));
        assertEquals(1, Player.level);
        assertEquals(80, Player.levelProgress);

        // Scene 40: enemy level 37 gives 320 more: level 2, row 2 of the level table, refilled.
        GameScreen scene = enter(40, monsterBelow());
        kill(scene);
        // 80 + 320 = 400 passes level 1's threshold of 200.
        assertEquals(2, Player.level);
        assertTrue("the level-up sprite rises", scene.wingTimer > 0);
        assertEquals(0, Player.levelProgress);
        assertEquals(550, Player.maxHealth);
        assertEquals(550, Player.health);
        // Attack rises by 12, which is row 2's 132 less row 1's 120.
        assertEquals(132 - 120, Player.attackTotal - attack);
    }

    @Test
    public void theSceneIsDrawnByYAndTheCameraFollowsThePlayerInsideTheMap() throws Exception {
        GameScreen scene = enter(94, new int[]{40, 200, 200, 0, 0, 1}, new int[]{40, 120, 100, 0, 0, 1},
                new int[]{40, 150, 150, 0, 0, 0}, new int[]{41, 250, 60, 0, 0, 1});
        Sprite[] s = scene.sprites;
        // Two frames let the game thread build the draw list for the new scene.
        Emu.frames(2);
        // Read between two frames: the game thread sorts the list again in every frame.
        Sprite[] drawn;
        int frame;
        do {
            Emu.idle();
            frame = GameLoop.getFrameCount();
            drawn = Arrays.copyOf(scene.drawList, 4);
        } while (!Emu.inside("GameLoop", "limitFrameRate") || GameLoop.getFrameCount() != frame);
        // The order is y 60, then the player, then y 100 and y 200. s[3], written with 0 in its
        // last field, is not drawn.
        assertArrayEquals("visible sprites in use, by y", new Sprite[]{s[4], s[0], s[2], s[1]}, drawn);

        int w = scene.screenWidth, h = scene.screenHeight;
        Actor player = scene.player;
        // The map is 20 × 16 = 320 px. Near the origin the camera stays at 0, mid-map it centres
        // on the player, and at the far corner it stops at 320 less the screen size.
        int[][] spots = {{40, 40, 0, 0}, {200, 150, 200 - w / 2, 150 - h / 2}, {296, 296, 320 - w, 320 - h}};
        for (int[] p : spots) {
            Emu.idle();
            player.x = p[0];
            player.y = p[1];
            // Two frames let the camera and the background scroll catch up with the moved player.
            Emu.frames(2);
            assertEquals(p[2], scene.cameraX);
            assertEquals(p[3], scene.cameraY);
            assertEquals(p[2], scene.background.scrollX);
            assertEquals(p[3], scene.background.scrollY);
        }
    }

    @Test
    public void poolCopiesAreHandedOutUntilNoneIsFreeAndComeBackOnceInvisible() throws Exception {
        // An invisible scene sprite of pool type 23 (two pool copies) in use: it stays in use.
        GameScreen scene = enter(95, new int[]{23, 100, 100, 0, 0, 0});
        Sprite own = scene.sprites[1];
        Sprite[] got = new Sprite[3];
        Emu.idle();
        for (int i = 0; i < 3; i++)
            got[i] = scene.getActor(23);
        assertNotNull(got[0]);
        assertNotNull(got[1]);
        assertNotSame(got[0], got[1]);
        // Type 23 has two pool copies, so the third request gets null.
        assertNull("pool exhausted", got[2]);
        for (int i = 0; i < 2; i++) {
            assertNotSame(own, got[i]);
            assertEquals(23, got[i].subtype);
            assertTrue(got[i].active);
        }

        // A timed copy hides itself when its count runs out and goes back to the pool.
        Emu.idle();
        ((MovingSprite) got[0]).setCountdown(1);
        Emu.frames(3);
        assertFalse(got[0].active);
        // Going back to the pool clears active only, and visible stays set.
        assertTrue(got[0].visible);
        assertTrue(got[1].active);
        assertTrue("a scene sprite is not recycled", own.active);
        assertFalse(own.visible);
        Emu.idle();
        // The copy that was freed is handed out again.
        assertSame(got[0], scene.getActor(23));
    }

    /** Player 56,72 facing down; a type-2 monster of team 1 at 57,92 that only wanders. */
    private static int[] monsterBelow() {
        // x 57 is one right of the player's 56, and y 92 is 20 below its 72.
        return new int[]{2, 57, 92, MONSTER, 1, 1, 0, 0, 0};
    }

    /** Sets the monster to die on the next hit and swings at it. */
    private static void kill(GameScreen scene) {
        Monster m = (Monster) scene.sprites[1];
        Emu.idle();
        // With hp at 1, any hit that lands kills.
        m.hp = 1;
        Emu.press(Emu.FIRE);
        Emu.waitFor("the kill", () -> m.hp <= 0);
        Emu.frames(1);
    }

    /** Writes scene id with the player and the given sprites, enters it and waits until it plays. */
    private static GameScreen enter(int id, int[]... sprites) throws Exception {
        Emu.writeScene(id, sprites, new String[0]);
        Level old = GameLoop.currentScene;
        GameLoop.startScene(id, -1, -1, -1, false);
        // The wait needs a new scene object in runFrame, so the scene is playing and not only
        // loaded.
        Emu.waitFor("scene " + id, () -> GameLoop.currentScene != old && GameLoop.currentScene != null
                && Emu.inside("Level", "runFrame"));
        return (GameScreen) GameLoop.currentScene;
    }
}
