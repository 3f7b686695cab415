import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Hits as the boss of scene 5 deals them on the game thread: potions refill low health, health
 * gone uses a revive stone, and without one the unpaid revive offer ends the game at the title.
 */
public class DeathTest {
    static final int STONE = 7;

    @Before
    public void bossScene() {
        // Frame count 0 means the MIDlet has not been booted in this JVM yet. Statics live on
        // between tests, so it boots only once.
        if (GameLoop.getFrameCount() == 0) {
            Emu.bootToMenu();
        } else if (GameLoop.currentScene == null) {
            Emu.frames(12);
            Emu.titleToMenu();
        }
        if (GameLoop.currentScene == null) {
            Emu.newGame();
            Emu.untilPlayable();
        }
        Level old = GameLoop.currentScene;
        GameLoop.startScene(5, -1, -1, -1, false);
        // Comparing against old keeps the scene already running from satisfying the wait.
        Emu.waitFor("scene 5", () -> GameLoop.currentScene != null && GameLoop.currentScene != old);
        // Each test starts with an empty 3 by 4 bag. The first item added goes to [0][0], the next
        // to [0][1].
        GameUi.bag = new Unit[3][4];
    }

    @Test
    public void lowHealthDrinksPotionsUpToThirtyPercentButNeverTheStone() {
        GameUi.addItemCount(STONE, 1);
        GameUi.addItemCount(0, 9);
        // maxHealth 200 gives a limit of 60. Starting at 61, any hit drops health below it.
        int limit = Player.maxHealth * 3 / 10;
        Player.health = limit + 1;
        untilHit();
        Emu.press(Emu.SOFT_LEFT); // the game thread waits in the pause menu while we look
        Emu.inBox("showPause");
        int heal = GameUi.bag[0][1].range;
        assertTrue("used potions", GameUi.bag[0][1].variant < 9);
        // Potions stop once health is back at the limit, so one potion's heal bounds the
        // overshoot.
        assertTrue("stopped at " + limit + ": " + Player.health, Player.health >= limit && Player.health < limit + heal);
        assertEquals(STONE, GameUi.bag[0][0].typeId);
        assertEquals(1, GameUi.bag[0][0].variant);
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void deathUsesTheReviveStoneForFullHealthAndRage() {
        GameUi.addItemCount(STONE, 1);
        // Zero stamina here proves that the 1000 checked below comes from the stone.
        Player.stamina = 0;
        Player.health = 1;
        Emu.waitFor("the revive text", () -> untilDeath() && Emu.inside("GameUi", "showTimedText"));
        assertEquals(Player.maxHealth, Player.health);
        assertEquals(1000, Player.stamina);
        assertNull("the stone is gone", GameUi.bag[0][0]);
        Emu.waitFor("the scene again", () -> !Emu.inside("GameUi", null));
    }

    @Test
    public void deathWithoutStoneAndUnpaidReviveGoesToTheTitle() {
        // Read before the death. It must be unchanged afterwards, showing the revive was not paid.
        int bought = MainCanvas.currentScene2.values[STONE];
        Player.health = 1;
        Emu.waitFor("the revive offer", () -> untilDeath() && Emu.inside("GameUi", "page"));
        Emu.inBox("page");
        Emu.press(Emu.FIRE);
        Emu.inBox("showText");
        Emu.press(Emu.FIRE);
        Emu.waitFor("the title", () -> Emu.inside("MainCanvas", "onUpdate"));
        assertNull(GameLoop.currentScene);
        assertTrue(Player.health <= 0);
        assertEquals(bought, MainCanvas.currentScene2.values[STONE]);
        assertNull(GameUi.bag[0][0]);
    }

    /** Confirms the scene's own boxes until a hit changes health. */
    private static void untilHit() {
        int health = Player.health;
        Emu.waitFor("a hit", () -> {
            if (Emu.inside("GameUi", null) && !Emu.inside("Player", "attackTarget")) {
                Emu.press(Emu.FIRE);
            }
            // Any change to health ends the wait, a potion's refill included.
            return Player.health != health;
        });
    }

    /** Confirms the scene's own boxes; true once health is gone and the death menu runs. */
    private static boolean untilDeath() {
        if (Emu.inside("GameUi", "onDeath")) {
            return true;
        }
        if (Emu.inside("GameUi", null)) {
            Emu.press(Emu.FIRE);
        }
        return false;
    }
}
