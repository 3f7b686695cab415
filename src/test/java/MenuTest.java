import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rotating main menu: up and down turn it with wrap-around, confirm acts on the centre entry,
 * and with X6GAME FALSE (the JAD) there are five entries, no game centre.
 */
public class MenuTest {
    @Test
    public void turnsBothWaysWithWrapAndConfirmsTheCentreEntry() {
        Emu.bootToMenu();

        // New game, Continue, Help, Settings, Exit: three turns down wrap below the first entry
        // and put Help in the centre (with a sixth entry it would be Settings).
        Emu.pressEach(Emu.TURN, Emu.ARROW_DOWN, Emu.ARROW_DOWN, Emu.ARROW_DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the help page", () -> Emu.inside("GameUi", "showInfo"));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("the menu again", () -> !Emu.inside("GameUi", null));

        // Three turns up wrap back to New game, one more puts Continue in the centre. Without a
        // save it says so and the menu stays.
        Emu.pressEach(Emu.TURN, Emu.ARROW_UP, Emu.ARROW_UP, Emu.ARROW_UP, Emu.UP);
        Emu.press(Emu.FIRE);
        // Both must hold: the timed text has to come from loadGame, so it is the no-save message
        // and not some other text.
        Emu.waitFor("the no-save text", () -> Emu.inside("MainCanvas", "loadGame") && Emu.inside("GameUi", "showTimedText"));
        Emu.waitFor("the menu again", () -> !Emu.inside("GameUi", null));
        // No scene was started, so Continue without a save left the game in the menu.
        assertNull(GameLoop.currentScene);

        // One turn down: New game, which starts scene 60.
        Emu.pressEach(Emu.TURN, Emu.DOWN);
        Emu.newGame();
        assertEquals(60, GameLoop.sceneId);
    }
}
