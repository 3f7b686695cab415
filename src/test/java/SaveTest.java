import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * A reward, Save from the pause menu, back to the title, Continue: record 1 of p54_record brings
 * back the scene, the hero's place and pose, the tables and flags, equipment, bag and the player's
 * stats, skill points among them.
 */
public class SaveTest {
    @Test
    public void savedGameComesBackThroughContinue() {
        Emu.bootToMenu();
        Emu.newGame();
        Emu.untilPlayable();
        Level old = GameLoop.currentScene;
        // Scene 4 is used because its script gives the skill point the drop brings.
        GameLoop.startScene(4, -1, -1, -1, false);
        Emu.waitFor("scene 4", () -> GameLoop.currentScene != null && GameLoop.currentScene != old);
        Emu.untilPlayable();
        // Walking up leaves the hero in the still pose facing up (0); scenes start it facing down.
        Input.getCanvas().keyPressed(Emu.UP);
        Emu.frames(4);
        Input.getCanvas().keyReleased(Emu.UP);
        // Three frames after the release let the hero settle into the still pose.
        Emu.frames(3);
        // A drop as a monster leaves it, under the hero: scene 4's script gives one skill point.
        Emu.idle();
        GameScreen scene = (GameScreen) GameLoop.currentScene;
        final int points = Player.skillPoints;
        Sprite drop = scene.getActor(68);
        drop.setIndex(0, false);
        // y + 1 puts the drop just under the hero.
        scene.positionSprite(drop, 0, scene.player.x, scene.player.y + 1);
        Emu.waitFor("the reward", () -> Player.skillPoints != points);
        assertEquals(points + 1, Player.skillPoints);
        Emu.waitFor("the reward's text to close", () -> !Emu.inside("GameUi", null));

        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor("the pause menu", () -> Emu.inside("GameUi", "showPause"));
        // The game thread waits in the menu: give the game state something to keep.
        Actor hero = GameLoop.currentScene.player;
        int[] place = {hero.x, hero.y, hero.pose};
        // Every value below differs from a fresh game, so only a real restore can match them.
        GameUi.player.loadLevel(5);
        Player.health = 123;
        Player.stamina = 456;
        Player.coins = 789;
        GameScreen.displayCount = 9;
        GameUi.upgradeLevels[2] = 4;
        GameUi.player.setSkillSlot(2, 3);
        Player.equipment[0] = new Unit(5);
        Player.equipment[0].fillSlot(2);
        Player.equipment[1].bonus = 3;
        GameUi.addItemCount(1, 4);
        GameUi.addItemCount(9, 2);
        GameLoop.dataTable[149] = 100000;
        MainCanvas.flags[60] = 1;
        GameUi.hintFlags[2] = 1;
        // This snapshot is taken before saving and compared after Continue.
        String saved = state();

        Emu.pressEach(1, Emu.DOWN, Emu.FIRE); // Save
        Emu.waitFor("the saved text", () -> Emu.inside("GameUi", "showText"));
        Emu.waitFor("the pause menu again", () -> !Emu.inside("GameUi", "showText"));
        Emu.pressEach(1, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // Back to the main menu
        // The title runs in MainCanvas.onUpdate, and leaving the game clears the scene.
        Emu.waitFor("the title", () -> Emu.inside("MainCanvas", "onUpdate"));
        assertNull(GameLoop.currentScene);

        // As a fresh start finds them: nothing of the game in memory.
        Player.equipment = null;
        GameUi.resetForNewGame();
        Player.level = 1;
        Player.health = Player.stamina = Player.coins = Player.skillPoints = GameScreen.displayCount = 0;
        // The last key slot and log entry are reset to -1 as well.
        Player.skillSlots[3] = Player.skillLog[3] = -1;
        Arrays.fill(GameLoop.dataTable, 0);
        Arrays.fill(MainCanvas.flags, (byte) 0);
        // Scene 60 is New game's scene, so scene 4 after Continue can only come from the save.
        GameLoop.sceneId = 60;

        Emu.frames(12);
        Emu.titleToMenu();
        Emu.pressEach(Emu.TURN, Emu.UP); // Continue
        Emu.press(Emu.FIRE);
        // Waiting for Level.play lets the hero be placed before its position is read.
        Emu.waitFor("the saved scene", () -> GameLoop.currentScene != null && Emu.inside("Level", "play"));
        hero = GameLoop.currentScene.player;
        assertEquals(4, GameLoop.sceneId);
        assertArrayEquals(place, new int[]{hero.x, hero.y, hero.pose});
        assertEquals(saved, state());
    }

    /** Everything record 1 keeps besides the scene and the hero. */
    private static String state() {
        StringBuilder b = new StringBuilder();
        b.append("level ").append(Player.level).append(" max ").append(Player.maxHealth)
                .append(" health ").append(Player.health).append(" stamina ").append(Player.stamina)
                .append(" coins ").append(Player.coins).append(" points ").append(Player.skillPoints)
                .append(" stones ").append(GameScreen.displayCount)
                .append(" upgrades ").append(Arrays.toString(GameUi.upgradeLevels))
                .append(" keys ").append(Arrays.toString(Player.skillSlots)).append(Arrays.toString(Player.skillLog))
                .append(" table ").append(GameLoop.dataTable[149]).append(" flag ").append(MainCanvas.flags[60])
                .append(" guides ").append(Arrays.toString(GameUi.hintFlags)).append(" equipment");
        for (Unit u : Player.equipment) {
            b.append(' ').append(u.typeId).append('+').append(u.bonus).append(Arrays.toString(u.slots));
        }
        b.append(" bag");
        for (Unit[] row : GameUi.bag) {
            for (Unit u : row) {
                // Empty slots print as "-" so the position of each item counts in the comparison.
                b.append(u == null ? " -" : " " + u.typeId + "x" + u.variant + "/" + u.range);
            }
        }
        return b.toString();
    }
}
