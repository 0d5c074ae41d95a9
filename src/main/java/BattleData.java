/**
 * Holds one side's economy and tech state for a battle. The no-argument constructor loads the
 * shared rules from table "9000" row 0 in a fixed order: two base upgrade cost pairs, three income
 * pairs, the population cap, three header bytes, one skipped value, then four cost grids stored
 * column by column, 156 values in all. The byte constructor sets only the weapon and armor levels
 * and marks all 13 upgrade states as 1, leaving the cost arrays null.
 */
public final class BattleData {
    byte baseLevel;
    boolean enabled;
    boolean canBuild[];
    boolean canTrain[];
    byte buildStates[];
    byte bytesB[];
    byte upgradeStates[];
    short baseUpgradeCosts[][];
    byte weaponLevel;
    byte armorLevel;
    short gold;
    short wood;
    short income[][];
    byte heroesOnField;
    byte populationCap;
    byte typeC;
    private byte header[];
    short trainCosts[][];
    short buildCosts[][];
    short upgradeCosts[][];
    short shopItems[][];

    public BattleData(byte index) {
        weaponLevel = armorLevel = index;
        typeC = 0;
        upgradeStates = new byte[13];
        for (byte i = 0; i < upgradeStates.length; i++)
            upgradeStates[i] = 1;
    }

    public BattleData() {
        baseLevel = 1;
        enabled = false;
        armorLevel = weaponLevel = 0;
        gold = wood = 0;
        heroesOnField = 0;
        canBuild = new boolean[8];
        canTrain = new boolean[10];
        baseUpgradeCosts = new short[2][2];
        header = new byte[3];
        income = new short[3][2];
        buildCosts = new short[7][4];
        trainCosts = new short[7][5];
        upgradeCosts = new short[13][3];
        shopItems = new short[13][3];
        buildStates = new byte[8];
        bytesB = new byte[10];
        upgradeStates = new byte[13];
        ResourceReader resourcereader = new ResourceReader("9000");
        short table[] = resourcereader.readShortTable((byte) 0);
        short pos = 0;
        for (byte i = 0; i < 2; i++) {
            baseUpgradeCosts[i][0] = table[pos++];
            baseUpgradeCosts[i][1] = table[pos++];
        }

        for (byte i = 0; i < 3; i++) {
            income[i][0] = table[pos++];
            income[i][1] = table[pos++];
        }

        populationCap = (byte) table[pos++];
        for (byte i = 0; i < header.length; i++)
            header[i] = (byte) table[pos++];

        // Index 14 is skipped, so the first grid starts at index 15.
        pos++;
        // grids are stored column by column
        for (byte i = 0; i < buildCosts[0].length; i++) {
            // Each outer pass fills one column down every row; for buildCosts the first 7 values
            // fill column 0 of rows 0 to 6, and the grid ends at index 42.
            for (byte j = 0; j < buildCosts.length; j++)
                buildCosts[j][i] = table[pos++];

        }

        // Reading continues at index 43: trainCosts take 35 values, upgradeCosts take 39 from
        // index 78, and shopItems take 39 from index 117.
        for (byte i = 0; i < trainCosts[0].length; i++) {
            for (byte j = 0; j < trainCosts.length; j++)
                trainCosts[j][i] = table[pos++];

        }

        for (byte i = 0; i < upgradeCosts[0].length; i++) {
            for (byte j = 0; j < upgradeCosts.length; j++)
                upgradeCosts[j][i] = table[pos++];

        }

        for (byte i = 0; i < shopItems[0].length; i++) {
            for (byte j = 0; j < shopItems.length; j++)
                shopItems[j][i] = table[pos++];

        }

    }
}
