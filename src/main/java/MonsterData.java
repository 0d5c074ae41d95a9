/**
 * Loads a unit's definition from row id-1 of table "9001". loadStats always runs and sets the base
 * stats, a variable-length list of part indices, and the battle state (full HP and MP, empty
 * buffs, cleared flags). When full is set, loadExtra then reads hero columns that start right
 * after the base record, and initParts builds a fixed four-part layout instead of one row per
 * part. loadExtra needs the partCount set by loadStats, so that order is required.
 */
public final class MonsterData {
    byte strengthBonus;
    byte aiMode;
    byte movement;
    short animFrame;
    byte mapRow;
    byte mapCol;
    short screenX;
    short screenY;
    short pendingDamage;
    byte population;
    short maxHp;
    short maxMp;
    short currentHp;
    short currentMp;
    short attackByLevel[];
    byte defenseByLevel[];
    byte animId;
    byte side;
    byte kind;
    byte attackRange;
    byte dodgeChance;
    byte damageType;
    byte defenseType;
    byte sightRange;
    short hpRegen;
    short mpRegen;
    byte attackStyle;
    private byte partCount;
    byte parts[][];
    private byte partIndex[];
    byte activeBuffs[][];
    boolean hasActed;
    boolean hasMoved;
    boolean onField;
    byte unitLevel;
    int experience;
    short strength;
    short intelligence;
    short agility;
    byte strengthGrowth;
    byte intelligenceGrowth;
    byte agilityGrowth;
    short reviveGold;
    short reviveWood;
    PetData items[];
    byte weights[];
    short attackBonus;
    short defenseBonus;
    short moveBonus;
    boolean cannotMove;
    boolean cannotAttack;
    boolean invulnerable;
    byte intelligenceBonus;
    byte agilityBonus;
    byte mode;
    short killExp;
    byte effectId;

    public MonsterData(byte id, boolean full) {
        if (full) {
            loadStats((byte) (id - 1));
            loadExtra((byte) (id - 1));
        } else {
            loadStats((byte) (id - 1));
        }
        initParts(full);
    }

    /**
     * Column layout: column 0 is skipped, population is at 1, maxHp 2, maxMp 3, movement 4,
     * attacks 5 to 8, defenses 9 to 12, attackRange 13, column 14 is skipped, and columns 15 to 22
     * end with partCount.
     */
    private void loadStats(byte row) {
        ResourceReader resourcereader = new ResourceReader("9001");
        short table[] = resourcereader.readShortTable(row);
        byte pos = 0;
        pos++;
        population = (byte) table[pos++];
        maxHp = table[pos++];
        maxMp = table[pos++];
        movement = (byte) table[pos++];
        attackByLevel = new short[4];
        defenseByLevel = new byte[4];
        for (byte i = 0; i < attackByLevel.length; i++) {
            // The four levels are read by absolute index rather than through pos, which is then
            // moved past all eight values at once (5 + 8 = 13).
            attackByLevel[i] = table[i + 5];
            defenseByLevel[i] = (byte) table[i + attackByLevel.length + 5];
        }

        pos += attackByLevel.length + defenseByLevel.length;
        attackRange = (byte) table[pos++];
        pos++;
        dodgeChance = (byte) table[pos++];
        damageType = (byte) table[pos++];
        defenseType = (byte) table[pos++];
        sightRange = (byte) table[pos++];
        hpRegen = table[pos++];
        mpRegen = table[pos++];
        attackStyle = (byte) table[pos++];
        // Part indices start at column 23, so with 4 parts killExp is at 27, effectId at 28 and
        // aiMode at 29.
        partCount = (byte) table[pos++];
        partIndex = new byte[partCount];
        for (byte i = 0; i < partCount; i++)
            partIndex[i] = (byte) table[pos++];

        killExp = table[pos++];
        effectId = (byte) table[pos++];
        aiMode = (byte) table[pos++];
        animId = 0;
        activeBuffs = new byte[4][2];
        currentHp = maxHp;
        currentMp = maxMp;
        attackBonus = 0;
        defenseBonus = 0;
        moveBonus = 0;
        mode = 0;
        cannotMove = false;
        cannotAttack = false;
        invulnerable = false;
        hasActed = false;
        hasMoved = false;
    }

    private void loadExtra(byte row) {
        ResourceReader resourcereader = new ResourceReader("9001");
        short table[] = resourcereader.readShortTable(row);
        // the extra columns follow the base record read by loadStats
        byte pos = (byte) (26 + partCount);
        unitLevel = (byte) table[pos++];
        // experience comes from a short column, so its value stays within short range even though
        // the field is an int.
        experience = table[pos++];
        strength = table[pos++];
        intelligence = table[pos++];
        agility = table[pos++];
        strengthGrowth = (byte) table[pos++];
        intelligenceGrowth = (byte) table[pos++];
        agilityGrowth = (byte) table[pos++];
        reviveGold = table[pos++];
        reviveWood = table[pos++];
        items = new PetData[6];
        weights = new byte[6];
        for (byte i = 0; i < weights.length; i++)
            weights[i] = -1;

    }

    private void initParts(boolean full) {
        if (full) {
            // The full layout has four parts with template values in columns 1 to 3; column 0 is
            // replaced below.
            parts = (new byte[][]{
                    {
                            -1, 1, 4, 0
                    }, {
                    -1, 0, 4, 0
            }, {
                    -1, 0, 4, 0
            }, {
                    -1, 0, 2, 0
            }
            });

            // Uses the part indices at positions 0, 4, 8 and 12, so a full unit needs at least 13
            // part indices; each is lowered by one, so an index of 5 gives 4.
            parts[0][0] = (byte) (partIndex[0] - 1);
            parts[1][0] = (byte) (partIndex[4] - 1);
            parts[2][0] = (byte) (partIndex[8] - 1);
            parts[3][0] = (byte) (partIndex[12] - 1);
            intelligenceBonus = agilityBonus = 0;
            defenseBonus = 0;
            mode = 0;
            return;
        }

        // Otherwise each part gets a row holding its index minus one, followed by 1, 1, 0.
        parts = new byte[partCount][4];
        for (byte i = 0; i < partCount; i++) {
            parts[i][0] = (byte) (partIndex[i] - 1);
            parts[i][1] = 1;
            parts[i][2] = 1;
            parts[i][3] = 0;
        }

    }
}
