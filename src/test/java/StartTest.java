import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as XMIDlet and MainCanvas join it: logos, music prompt, title, menu, Settings. */
public class StartTest {
    @Test
    public void bootsThroughPromptAndTitleToAMenuWhoseSettingsWork() {
        Emu.boot();
        Emu.waitFor("the music prompt", () -> Emu.inside("MainCanvas", "askMusicOption"));
        assertTrue("20 logo frames come first", GameLoop.getFrameCount() >= 20);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor("the title", () -> Emu.inside("MainCanvas", "onUpdate"));
        assertTrue("left soft key turns music on", GeometryUtil.musicOn);
        Emu.frames(12);
        Emu.titleToMenu();

        // Three steps up put Settings in the centre; its second option turns music off.
        Emu.pressEach(Emu.TURN, Emu.UP, Emu.UP, Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the settings choice", () -> Emu.inside("GameUi", "showChoice"));
        // One DOWN moves to the second option, the one that turns music off.
        Emu.pressEach(1, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the menu again", () -> !Emu.inside("GameUi", null));
        assertFalse(GeometryUtil.musicOn);
    }
}
