/**
 * Holds an item's type and stats, looked up from shared tables by typeId. The one-argument
 * constructor sizes a slot array from column 5 of statTable (1 for typeId 0) with every slot
 * starting at -1; the two-argument one sets the category and range from typeId ranges. Attack and
 * defense scale the base stat by tenths of a level or bonus.
 */
public class Unit {
    public int category;
    public int typeId;
    public int variant;
    public int range;
    public int buildTime;
    public int bonus;
    public byte[] slots = null;
    public int cooldown;

    public Unit(int typeId) {
        this.typeId = typeId;
        int size = Player.statTable[typeId][5];
        if (typeId == 0) {
            size = 1;
        }
        this.slots = new byte[size];
        for (int j = 0; j < this.slots.length; j++) {
            this.slots[j] = -1;
        }
        this.cooldown = Player.statTable[typeId][7];
        this.buildTime = Player.statTable[typeId][6];
    }

    public Unit(int typeId, int variant) {
        this.typeId = typeId;
        this.variant = variant;
        // typeId below 5 gives category 4, 5 to 7 give 3, and 8 or more give 5, which indexes
        // specialStats at typeId - 8.
        if (typeId < 8) {
            if (typeId < 5) {
                this.category = 4;
            } else {
                this.category = 3;
            }
            this.range = GameUi.equipStats[typeId][1];
        } else {
            this.category = 5;
            this.range = GameUi.specialStats[typeId - 8][3];
        }
        this.buildTime = Player.statTable[typeId][6];
        this.cooldown = Player.statTable[typeId][7];
    }

    public String getName() {
        String name = null;
        if (this.category < 3) {
            name = GameUi.itemTable[this.typeId][0];
        } else if (this.category == 3) {
            name = GameUi.itemTable[this.typeId][0];
        } else if (this.category == 4) {
            name = GameUi.equipTable[this.typeId][0];
        } else if (this.category == 5) {
            name = GameUi.specialTable[this.typeId - 8][0];
        }
        return name;
    }

    public int getAttackAt(int level) {
        // Integer arithmetic: base 25 at level 3 gives 25 * 13 / 10 = 32.
        return Player.statTable[this.typeId][0] * (10 + level) / 10;
    }

    public int getAttack() {
        return Player.statTable[this.typeId][0] * (10 + this.bonus) / 10;
    }

    public int getDefenseAt(int level) {
        return Player.statTable[this.typeId][1] * (10 + level) / 10;
    }

    public int getDefense() {
        return Player.statTable[this.typeId][1] * (10 + this.bonus) / 10;
    }

    public int getSpeed() {
        return Player.statTable[this.typeId][2];
    }

    public void fillSlot(int value) {
        // Writes into the first free (-1) slot only; when none is free nothing changes. The value
        // is cast to byte.
        for (int j = 0; j < this.slots.length; j++) {
            if (this.slots[j] == -1) {
                this.slots[j] = (byte) value;
                break;
            }
        }
    }
}
