import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The properties menu (right soft key) as a player works it: it opens on the status page, left
 * and right turn the pages with wrap-around, and confirm acts on the bag, equipment or skill line.
 */
public class PropertiesTest {
    @BeforeClass
    public static void newGame() {
        Emu.bootToMenu();
        Emu.newGame();
        Emu.untilPlayable();
    }

    /**
     * Every test ends inside the menu. The right soft key closes it, so the next test starts from
     * the scene.
     */
    @After
    public void closeMenu() {
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("the scene again", () -> !Emu.inside("GameUi", null));
    }

    @Test
    public void aPotionHealsUpToFullAndLeavesTheBagButNotAtFullHealthNorTheStone() {
        // A fresh empty 3 × 4 bag makes the slots known: stone at [0][0], small potions at [0][1],
        // the medium potion at [0][2].
        GameUi.bag = new Unit[3][4];
        GameUi.addItemCount(7, 1);
        GameUi.addItemCount(0, 2);
        GameUi.addItemCount(1, 1);
        // Health is 150 below full. The first small potion leaves it 50 short, and the second is
        // capped at full.
        Player.health = Player.maxHealth - 150;
        open(Emu.RIGHT); // the bag: stone, small potion x2, medium potion x1
        Emu.press(Emu.FIRE);
        confirmText(); // the stone only says it works by itself
        // The stone stays in the bag with its count unchanged.
        assertEquals(1, GameUi.bag[0][0].variant);
        Emu.pressEach(1, Emu.DOWN, Emu.FIRE);
        assertEquals(Player.maxHealth - 50, Player.health);
        assertEquals(1, GameUi.bag[0][1].variant);
        Emu.pressEach(1, Emu.FIRE);
        assertEquals("no more than full", Player.maxHealth, Player.health);
        // A used-up slot becomes null, and the medium potion stays at [0][2].
        assertNull(GameUi.bag[0][1]);
        Emu.press(Emu.FIRE);
        confirmText(); // the cursor is on the medium potion now: health is full
        // The potion is refused at full health, so its count is unchanged.
        assertEquals(1, GameUi.bag[0][2].variant);

        GameUi.addItemCount(8, 1); // the first of the special items, on their own table
        // The item takes [0][1], the slot freed above.
        assertEquals("Nhân sâm", GameUi.bag[0][1].getName());
    }

    @Test
    public void upgradingEquipmentCostsCoinsAndIsRefusedWithoutEnough() {
        Unit weapon = Player.equipment[0];
        // Cost is buildTime × (bonus + 1), so at bonus 0 it is buildTime alone.
        int cost = weapon.buildTime * (weapon.bonus + 1);
        int attack = Player.attackTotal + weapon.getAttackAt(weapon.bonus + 1) - weapon.getAttack();
        // One coin short of the cost.
        Player.coins = cost - 1;
        open(Emu.RIGHT, Emu.RIGHT);
        upgrade();
        confirmText(); // not enough coins
        assertEquals(cost - 1, Player.coins);
        assertEquals(0, weapon.bonus);
        Player.coins = cost + 5;
        upgrade();
        // cost + 5 less the cost leaves 5.
        assertEquals(5, Player.coins);
        assertEquals(1, weapon.bonus);
        // Attack rises by the weapon's difference between the old and the new bonus.
        assertEquals(attack, Player.attackTotal);
    }

    @Test
    public void skillsNeedPointsAndLevelAndGoOnTheChosenKey() {
        Player.skillPoints = 1;
        open(Emu.LEFT); // wraps to the skills page, the first skill under the cursor
        skill(Emu.FIRE); // upgrade for the one point
        assertEquals(1, GameUi.upgradeLevels[0]);
        assertEquals(0, Player.skillPoints);
        skill(Emu.FIRE);
        confirmText(); // no points left
        assertEquals(1, GameUi.upgradeLevels[0]);

        Player.skillPoints = 5;
        Emu.pressEach(1, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN); // the fifth skill wants level 10
        skill(Emu.FIRE);
        confirmText();
        assertEquals(0, GameUi.upgradeLevels[4]);
        assertEquals(5, Player.skillPoints);
        GameUi.player.loadLevel(10);
        // Points are set again after loadLevel so the upgrade sees 5.
        Player.skillPoints = 5;
        skill(Emu.FIRE);
        assertEquals(1, GameUi.upgradeLevels[4]);
        skill(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // key 7, the third slot takes skill 3
        assertEquals(3, Player.skillSlots[2]);
    }

    /** Right soft key, then turns the pages with the given keys. */
    private static void open(int... turns) {
        Emu.press(Emu.SOFT_RIGHT);
        Emu.inBox("showMenu");
        Emu.pressEach(1, turns);
    }

    /** Confirms the text box the last action opened. */
    private static void confirmText() {
        Emu.inBox("showText");
        Emu.press(Emu.FIRE);
        Emu.waitFor("the menu again", () -> !Emu.inside("GameUi", "showText"));
    }

    /** Confirm on the equipment line opens the offer; confirm again buys. */
    private static void upgrade() {
        Emu.press(Emu.FIRE);
        Emu.inBox("page");
        Emu.press(Emu.FIRE);
        // One frame lets the purchase apply before the asserts.
        Emu.frames(1);
    }

    /** Confirm on the skill line, then picks from its choice with the given keys. */
    private static void skill(int... keys) {
        Emu.press(Emu.FIRE);
        Emu.inBox("skillAction");
        Emu.pressEach(1, keys);
    }
}
