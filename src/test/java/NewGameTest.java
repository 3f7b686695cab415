import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game as the menu starts it: scene 60 with its sprites, and the player walking in it. */
public class NewGameTest {
    /**
     * Both tests share this one game. Only the walking test moves the player, and it reads the
     * start position first.
     */
    @BeforeClass
    public static void newGame() {
        Emu.bootToMenu();
        Emu.newGame();
        Emu.untilPlayable();
    }

    @Test
    public void newGameBuildsScene60WithPlayerAndMonstersAtLevel1() {
        Level scene = GameLoop.currentScene;
        assertEquals(60, GameLoop.sceneId);
        Actor player = scene.player;
        assertTrue(player instanceof Player);
        assertEquals(15, player.subtype);
        assertTrue((player.flags & 0x20) != 0);
        assertSame(player, scene.currentSprite);
        assertSame("the sprites and the HUD see the same player", player, Actor.player);
        assertSame(player, GameScreen.gameState);

        // NPC 40, monsters 2, 2 and 24, chest 65, jar 66, door 41, in file order.
        int[] types = {15, 40, 2, 2, 24, 65, 66, 41};
        for (int i = 0; i < types.length; i++) {
            Sprite s = scene.sprites[i];
            assertEquals(types[i], s.subtype);
            // Only indexes 2 to 6 are Monsters: the three monsters, the chest and the jar. The
            // player, the NPC and the door are not.
            assertEquals("sprite " + i, i >= 2 && i <= 6, s instanceof Monster);
        }
        for (int i = 2; i <= 4; i++) {
            Monster m = (Monster) scene.sprites[i];
            // The three monsters share scene 60's single record, so all of them have the same
            // stats.
            assertEquals("scene 60's /ed.bin record", 1280, m.hp);
            assertEquals(28, m.defense);
            assertEquals(58, m.attack);
        }

        // Level 1 from the level table, full health.
        assertEquals(1, Player.level);
        assertEquals(500, Player.maxHealth);
        assertEquals(500, Player.health);
    }

    @Test
    public void thePlayerWalksWithTheKeysUntilAWallStopsIt() {
        Actor player = GameLoop.currentScene.player;
        assertEquals(56, player.x);
        assertEquals(72, player.y);

        // 4 px a frame down to the wall whose top is at y 96 (box bottom 3 below y, one px short).
        hold(Emu.DOWN, 10);
        assertEquals(56, player.x);
        assertEquals(92, player.y);

        // Left to the border column (box left 7 left of x, border ends at x 16).
        hold(Emu.LEFT, 14);
        assertEquals(23, player.x);
        assertEquals(92, player.y);
        assertTrue(player.facingLeft);
    }

    /**
     * Two frames after the release let the player stop before the test reads its position.
     */
    private static void hold(int key, int frames) {
        Input.getCanvas().keyPressed(key);
        Emu.frames(frames);
        Input.getCanvas().keyReleased(key);
        Emu.frames(2);
    }
}
