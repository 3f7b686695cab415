/*
 * Checks GeometryUtil.split against the default device font, measuring each width with that same
 * font so the expected lines follow from the font the emulator boots with.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** GeometryUtil.split: pieces at the separator, each wrapped to a width of the device font. */
public class TextTest {
    static Font font;

    @BeforeClass
    public static void device() {
        Emu.boot();
        font = Font.getDefaultFont();
    }

    @Test
    public void splitsAtTheSeparatorKeepingEmptyPieces() {
        assertArrayEquals(new String[]{"ab", "", "c", ""}, GeometryUtil.split("ab||c|", '|', 1000));
    }

    @Test
    public void wrapsAtTheLastSpaceThatFits() {
        // The limit is the width of "aaa bb", so each longer run breaks at its last fitting space.
        int width = font.stringWidth("aaa bb");
        assertArrayEquals(new String[]{"aaa", "bbb", "ccc dd"}, GeometryUtil.split("aaa bbb ccc dd", '|', width));
    }

    @Test
    public void breaksAWordWithoutSpacesBetweenCharacters() {
        int width = font.stringWidth("abc");
        assertArrayEquals(new String[]{"abc", "def", "g"}, GeometryUtil.split("abcdefg", '|', width));
    }

    /**
     * The five-second timeout fails the run if a sub-character width stops the wrap from
     * advancing.
     */
    @Test(timeout = 5000)
    public void aWidthBelowOneCharacterStillGivesOneCharacterALine() {
        assertArrayEquals(new String[]{"a", "b"}, GeometryUtil.split("ab", '|', 1));
    }
}
