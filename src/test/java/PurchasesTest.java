import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Purchases as the game makes them: in a new game the rage-stone skill on key 1, with no stones
 * left and the skill pack bought, opens the rage-stone offer (GameUi.bindGrid(2)) on the game
 * thread; the test answers its boxes with keys.
 */
public class PurchasesTest {
    /**
     * This index into currentScene2.values counts stone purchases and rises by one with each paid
     * one.
     */
    static final int STONES = 2;

    @BeforeClass
    public static void newGame() {
        Emu.bootToMenu();
        Emu.newGame();
        Emu.untilPlayable();
    }

    @Before
    public void outOfStones() {
        // Key 1 gets the rage-stone skill, and the values and displayCount below give the state
        // the offer needs: pack bought, no stones left.
        GameUi.player.setSkillSlot(1, 0);
        MainCanvas.currentScene2.values[6] = 1;
        MainCanvas.currentScene2.resetTimer();
        GameScreen.displayCount = 0;
    }

    @After
    public void unpaid() {
        // paid is static, so every test starts unpaid whatever the last one set.
        BillingScreen.paid = false;
    }

    @Test
    public void unpaidPurchaseSendsNothingCountsNothingAndGivesNothing() {
        int bought = MainCanvas.currentScene2.values[STONES];
        int sent = StatsReporter.requestCount;
        buyStones();
        assertEquals(bought, MainCanvas.currentScene2.values[STONES]);
        assertEquals(sent, StatsReporter.requestCount);
        assertEquals(0, GameScreen.displayCount);
    }

    @Test
    public void paidPurchaseSendsItsSmsCountsSavesAndGivesThisPurchasesStones() {
        BillingScreen.paid = true;
        int bought = MainCanvas.currentScene2.values[STONES];
        int stones = GameUtil.sampleCount;
        int sent = StatsReporter.requestCount;
        buyStones();
        // A price of 2 at one message each makes two requests.
        assertEquals("price 2 at 1 a message", sent + 2, StatsReporter.requestCount);
        assertEquals(bought + 1, MainCanvas.currentScene2.values[STONES]);
        assertEquals(stones, GameScreen.displayCount);
        assertEquals(0, MainCanvas.currentScene2.balance);

        // A restart builds the billing table again from the record store.
        reinit();
        assertEquals(bought + 1, MainCanvas.currentScene2.values[STONES]);
        // After the rebuild the table gives one stone more than this purchase did.
        assertEquals("the next purchase gives one more", stones + 1, GameUtil.sampleCount);
    }

    /** Key 1, then confirm on the offer and on the result text. */
    private static void buyStones() {
        Emu.press('1');
        Emu.inBox("page");
        Emu.press(Emu.FIRE);
        Emu.inBox("showTimedText");
        Emu.press(Emu.FIRE);
        Emu.waitFor("the scene again", () -> !Emu.inside("GameUi", null));
    }

    /** As MainCanvas does at start-up. */
    private static void reinit() {
        MainCanvas.currentScene2 = new DisplayFacade();
        MainCanvas.currentScene2.init();
    }
}
