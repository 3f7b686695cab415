import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Scene scripts as GameScreen runs them. Each test writes its own scene file into the test class
 * path and enters it the way command 26 does (GameLoop.startScene while a scene plays), the first
 * time from the scene New game starts.
 */
public class ScriptTest {
    /**
     * Comparison codes go into cond as a bare word, operation codes into calc as a literal. The
     * second test shows 2 is less-than, 3 at-most and 5 at-least, and that operations 2 to 4
     * multiply, divide and take the remainder.
     */
    static final int EQ = 0, NE = 1, GT = 4, ADD = 0, SUB = 1;

    @Test
    public void aSceneScriptRunsThroughItsDialogsChoiceAndCountdownIntoTheNextScene() throws Exception {
        // The loop counts 50 down from 3 to 0 while 51 gains 2 on each pass, so 51 ends at 6 and
        // the if sets 52 to 1. The choice stores its answer in 53, and command 45 starts slot 2.
        Emu.writeScene(90, new int[0][], new String[]{"A", "B", "C", "x|y|z"},
                on(0, -1, -1, -1, block(
                        set(50, lit(3)),
                        set(51, lit(0)),
                        loop(cond(tab(50), GT, lit(0)),
                                block(calc(50, tab(50), SUB, lit(1)), calc(51, tab(51), ADD, lit(2)))),
                        when(cond(tab(51), EQ, lit(6)), block(set(52, lit(1))), block(set(52, lit(2)))),
                        cmd(27, lit(0), lit(0), lit(1)),
                        cmd(38, tab(53), lit(0), lit(2), lit(3)),
                        cmd(45, lit(2), lit(3), lit(1)))),
                // Slot 2 runs out: variable 30 names it, then the scene changes; nothing after that runs.
                on(12, -1, -1, -1, block(
                        set(54, var(30)),
                        cmd(26, lit(91), lit(140), lit(150), lit(1), lit(1)),
                        set(55, lit(1)))));
        Emu.writeScene(91, new int[0][], new String[0]);
        enter(90);
        // The wait below checks for a different Level object, not a different id, so this one is
        // kept.
        Level scene90 = GameLoop.currentScene;
        Emu.waitFor("the dialog", () -> Emu.inside("GameUi", "showDialog"));
        // The end is exclusive, so this reads variables 50, 51 and 52.
        assertArrayEquals("set, while and if ran before the dialog", new int[]{0, 6, 1}, table(50, 53));
        Emu.press(Emu.FIRE);
        Emu.frames(3);
        Emu.press(Emu.FIRE); // the choice's question
        Emu.waitFor("the choice", () -> Emu.inside("GameUi", "showChoice"));
        // One DOWN selects the second option, so 53 gets 1.
        Emu.pressEach(1, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("scene 91", () -> GameLoop.currentScene != null && GameLoop.currentScene != scene90);
        Actor player = GameLoop.currentScene.player;
        // 54 gets 2 from variable 30. 55 stays 0 because the scene change ends the handler.
        assertArrayEquals("choice, expired slot, nothing after the change", new int[]{1, 2, 0}, table(53, 56));
        // 140, 150 and facing left all come from command 26's operands.
        assertEquals(140, player.x);
        assertEquals(150, player.y);
        assertTrue(player.facingLeft);
    }

    @Test
    public void blocksAreSkippedByLengthAndOperandsFollowTheirKinds() throws Exception {
        // Comparisons 0..5 of 3:3, 2:3 and 4:3 add 4, 2 and 1 when true; operations 0..4 on 7 and 3.
        int[] left = {3, 2, 4};
        // 18 comparison ifs (6 codes times 3 left values) and then 5 calcs.
        int[][] ops = new int[23][];
        for (int op = 0; op < 6; op++) {
            // 4 >> k gives 4, 2 and 1, so each bit of 80 + op records which of 3:3, 2:3 and 4:3
            // held.
            for (int k = 0; k < 3; k++)
                ops[op * 3 + k] = when(cond(lit(left[k]), op, lit(3)), block(calc(80 + op, tab(80 + op), ADD, lit(4 >> k))), block());
        }
        for (int op = 0; op < 5; op++)
            ops[18 + op] = calc(90 + op, lit(7), op, lit(3));
        // The skipped then, else and loop blocks hold two statements each. 71, 73, 74 and 75
        // staying 0 shows the whole block is passed over by its length word.
        Emu.writeScene(92, new int[0][], new String[0],
                on(0, -1, -1, -1, block(
                        when(cond(lit(3), EQ, lit(3)), block(set(70, lit(1))), block(set(70, lit(2)), set(71, lit(1)))),
                        when(cond(lit(3), NE, lit(3)), block(set(72, lit(1)), set(73, lit(1))), block(set(72, lit(2)))),
                        loop(cond(lit(1), EQ, lit(2)), block(set(74, lit(1)), set(75, lit(1)))),
                        set(76, var(77)), // no such variable: reads as 77
                        // Destinations of kinds other than 2 are skipped with their operands; 38 opens nothing.
                        cmd(1, lit(77), lit(5)),
                        cmd(2, var(77), lit(5), lit(6)),
                        cmd(3, lit(77), lit(5), lit(0), lit(6)),
                        cmd(38, lit(77), lit(0), lit(0), lit(0)),
                        cmd(39, lit(77), lit(0)),
                        set(78, lit(1)))),
                on(0, -1, -1, -1, block(ops)));
        // Both handlers on event 0 run.
        enter(92);
        Emu.frames(2);
        // 76 reads 77 from the unknown variable, and 77 stays 0 because no command wrote to it. 78
        // being 1 shows the skipped commands' operands were all consumed.
        assertArrayEquals(new int[]{1, 0, 2, 0, 0, 0, 77, 0, 1}, table(70, 79));
        // 4 for ==, 2+1 for !=, 2 for <, 4+2 for <=, 1 for >, 4+1 for >=.
        assertArrayEquals(new int[]{4, 3, 2, 6, 1, 5}, table(80, 86));
        assertArrayEquals(new int[]{10, 4, 21, 2, 1}, table(90, 95));
    }

    @Test
    public void queuedEventsRunEveryHandlerWhoseFiltersMatch() throws Exception {
        // Eleven type-40 actors (ids 1..11) and a type-41 one (id 12) on the player raise event 5
        // in the same frame, more than the queue first holds; the handlers take each out of use.
        int[][] actors = new int[12][];
        for (int i = 0; i < 12; i++)
            actors[i] = new int[]{i < 11 ? 40 : 41, 56, 72, 0, 0, 1};
        // For each event both the type-40 handler and the catch-all run: 60 counts 11, 61 sums ids
        // 1..11 to 66, and 62 counts all 12. 63 gets var(1), 41. Source 11 and state 1 don't match
        // actor 12, and event 13 is never raised.
        Emu.writeScene(93, actors, new String[0],
                on(5, 40, -1, -1, block(calc(60, tab(60), ADD, lit(1)), calc(61, tab(61), ADD, var(2)), cmd(22, var(2)))),
                on(5, -1, -1, -1, block(calc(62, tab(62), ADD, lit(1)))),
                on(5, 41, 12, 0, block(set(63, var(1)), cmd(22, var(2)))),
                on(5, 41, 11, -1, block(set(64, lit(1)))),
                on(5, 41, -1, 1, block(set(65, lit(1)))),
                on(13, -1, -1, -1, block(set(66, lit(1)))));
        enter(93);
        Emu.frames(5);
        assertArrayEquals(new int[]{11, 66, 12, 41, 0, 0, 0}, table(60, 67));
    }

    /** Starts scene id from the running one as command 26 does; the first time, New game's scene. */
    private static void enter(int id) {
        // startScene is called from a running scene, so the first call boots and starts New game.
        if (GameLoop.currentScene == null) {
            Emu.bootToMenu();
            Emu.newGame();
            Emu.untilPlayable();
        }
        // The old scene is captured before the call. The wait compares identity, so entering the
        // same id again is still seen.
        Level old = GameLoop.currentScene;
        GameLoop.startScene(id, -1, -1, -1, false);
        Emu.waitFor("scene " + id, () -> GameLoop.currentScene != null && GameLoop.currentScene != old);
    }

    private static int[] table(int from, int to) {
        return Arrays.copyOfRange(GameLoop.dataTable, from, to);
    }

    // Script words: operand [kind][value], statement [hdr][cmd] operands, block [L][count] statements.

    private static int[] cat(int[]... parts) {
        int[] a = {};
        for (int[] p : parts) {
            int n = a.length;
            a = Arrays.copyOf(a, n + p.length);
            System.arraycopy(p, 0, a, n, p.length);
        }
        return a;
    }

    private static int[] lit(int v) {
        return new int[]{0, v};
    }

    private static int[] var(int v) {
        return new int[]{1, v};
    }

    private static int[] tab(int v) {
        return new int[]{2, v};
    }

    private static int[] cmd(int cmd, int[]... operands) {
        return cat(new int[]{0, cmd}, cat(operands));
    }

    /**
     * L counts the count word plus the body. For example, block(set(70, lit(1))) is 7, 1, then 0,
     * 1, 2, 70, 0, 1, and an empty block is 1, 0.
     */
    private static int[] block(int[]... statements) {
        int[] body = cat(statements);
        return cat(new int[]{body.length + 1, statements.length}, body);
    }

    private static int[] cond(int[] a, int op, int[] b) {
        return cat(a, new int[]{op}, b);
    }

    private static int[] when(int[] cond, int[] then, int[] otherwise) {
        // Both blocks are always written, so an if without an else takes block().
        return cat(new int[]{0, 4, 0}, cond, then, otherwise);
    }

    private static int[] loop(int[] cond, int[] body) {
        return cat(new int[]{0, 5, 0}, cond, body);
    }

    private static int[] set(int i, int[] v) {
        return cmd(1, tab(i), v);
    }

    private static int[] calc(int i, int[] a, int op, int[] b) {
        return cmd(3, tab(i), a, lit(op), b);
    }

    /** A handler: event, type, source, state (-1 any), then its block. */
    private static int[] on(int event, int type, int source, int state, int[] block) {
        // -1 in type, source or state matches any value.
        return cat(new int[]{event, type, source, state}, block);
    }
}
