public final class MonsterData {
    byte cursor;
    byte phase;
    byte dropType;
    short index;
    byte rank;
    byte flag;
    short baseHp;
    short baseMp;
    short baseAtk;
    byte skillCount;
    short exp;
    short gold;
    short minLevel;
    short maxLevel;
    short stats[];
    byte statFlags[];
    byte race;
    byte element;
    byte size;
    byte attackCount;
    byte attackType;
    byte skillType;
    byte aiType;
    byte target;
    short width;
    short height;
    byte animCount;
    private byte partCount;
    byte parts[][];
    private byte partIndex[];
    byte partTable[][];
    boolean alive;
    boolean visible;
    boolean dead;
    byte state;
    int timer;
    short hpMax;
    short mpMax;
    short atkMax;
    byte lvlA;
    byte lvlB;
    byte lvlC;
    short defMax;
    short spdMax;
    PetData petData[];
    byte weights[];
    short posX;
    short posY;
    short posZ;
    boolean hit;
    boolean moved;
    boolean dying;
    byte turn;
    byte frame;
    byte mode;
    short bonus;
    byte ext;

    public MonsterData(byte id, boolean full) {
        if (full) {
            loadStats((byte) (id - 1));
            loadExtra((byte) (id - 1));
        } else {
            loadStats((byte) (id - 1));
        }
        initParts(full);
    }

    private void loadStats(byte row) {
        ResourceReader resourcereader = new ResourceReader("9001");
        short table[] = resourcereader.readShortTable(row);
        byte pos = 0;
        pos++;
        skillCount = (byte) table[pos++];
        exp = table[pos++];
        gold = table[pos++];
        dropType = (byte) table[pos++];
        stats = new short[4];
        statFlags = new byte[4];
        for (byte i = 0; i < stats.length; i++) {
            stats[i] = table[i + 5];
            statFlags[i] = (byte) table[i + stats.length + 5];
        }

        pos += stats.length + statFlags.length;
        attackCount = (byte) table[pos++];
        pos++;
        attackType = (byte) table[pos++];
        skillType = (byte) table[pos++];
        aiType = (byte) table[pos++];
        target = (byte) table[pos++];
        width = table[pos++];
        height = table[pos++];
        animCount = (byte) table[pos++];
        partCount = (byte) table[pos++];
        partIndex = new byte[partCount];
        for (byte i = 0; i < partCount; i++)
            partIndex[i] = (byte) table[pos++];

        bonus = table[pos++];
        ext = (byte) table[pos++];
        phase = (byte) table[pos++];
        race = 0;
        partTable = new byte[4][2];
        minLevel = exp;
        maxLevel = gold;
        posX = 0;
        posY = 0;
        posZ = 0;
        mode = 0;
        hit = false;
        moved = false;
        dying = false;
        alive = false;
        visible = false;
    }

    private void loadExtra(byte row) {
        ResourceReader resourcereader = new ResourceReader("9001");
        short table[] = resourcereader.readShortTable(row);
        // the extra columns follow the base record read by loadStats
        byte pos = (byte) (26 + partCount);
        state = (byte) table[pos++];
        timer = table[pos++];
        hpMax = table[pos++];
        mpMax = table[pos++];
        atkMax = table[pos++];
        lvlA = (byte) table[pos++];
        lvlB = (byte) table[pos++];
        lvlC = (byte) table[pos++];
        defMax = table[pos++];
        spdMax = table[pos++];
        petData = new PetData[6];
        weights = new byte[6];
        for (byte i = 0; i < weights.length; i++)
            weights[i] = -1;

    }

    private void initParts(boolean full) {
        if (full) {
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

            parts[0][0] = (byte) (partIndex[0] - 1);
            parts[1][0] = (byte) (partIndex[4] - 1);
            parts[2][0] = (byte) (partIndex[8] - 1);
            parts[3][0] = (byte) (partIndex[12] - 1);
            turn = frame = 0;
            posY = 0;
            mode = 0;
            return;
        }

        parts = new byte[partCount][4];
        for (byte i = 0; i < partCount; i++) {
            parts[i][0] = (byte) (partIndex[i] - 1);
            parts[i][1] = 1;
            parts[i][2] = 1;
            parts[i][3] = 0;
        }

    }
}
