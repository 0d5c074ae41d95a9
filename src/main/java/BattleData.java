public final class BattleData {
    byte version;
    boolean enabled;
    boolean flags[];
    boolean unlocked[];
    byte bytesA[];
    byte bytesB[];
    byte bytesC[];
    short shorts[][];
    byte col;
    byte row;
    short posX;
    short posY;
    short matrix[][];
    byte typeA;
    byte typeB;
    byte typeC;
    private byte header[];
    short gridA[][];
    short gridB[][];
    short gridC[][];
    short gridD[][];

    public BattleData(byte index) {
        col = row = index;
        typeC = 0;
        bytesC = new byte[13];
        for (byte i = 0; i < bytesC.length; i++)
            bytesC[i] = 1;
    }

    public BattleData() {
        version = 1;
        enabled = false;
        row = col = 0;
        posX = posY = 0;
        typeA = 0;
        flags = new boolean[8];
        unlocked = new boolean[10];
        shorts = new short[2][2];
        header = new byte[3];
        matrix = new short[3][2];
        gridB = new short[7][4];
        gridA = new short[7][5];
        gridC = new short[13][3];
        gridD = new short[13][3];
        bytesA = new byte[8];
        bytesB = new byte[10];
        bytesC = new byte[13];
        ResourceReader resourcereader = new ResourceReader("9000");
        short table[] = resourcereader.readShortTable((byte) 0);
        short pos = 0;
        for (byte i = 0; i < 2; i++) {
            shorts[i][0] = table[pos++];
            shorts[i][1] = table[pos++];
        }

        for (byte i = 0; i < 3; i++) {
            matrix[i][0] = table[pos++];
            matrix[i][1] = table[pos++];
        }

        typeB = (byte) table[pos++];
        for (byte i = 0; i < header.length; i++)
            header[i] = (byte) table[pos++];

        pos++;
        // grids are stored column by column
        for (byte i = 0; i < gridB[0].length; i++) {
            for (byte j = 0; j < gridB.length; j++)
                gridB[j][i] = table[pos++];

        }

        for (byte i = 0; i < gridA[0].length; i++) {
            for (byte j = 0; j < gridA.length; j++)
                gridA[j][i] = table[pos++];

        }

        for (byte i = 0; i < gridC[0].length; i++) {
            for (byte j = 0; j < gridC.length; j++)
                gridC[j][i] = table[pos++];

        }

        for (byte i = 0; i < gridD[0].length; i++) {
            for (byte j = 0; j < gridD.length; j++)
                gridD[j][i] = table[pos++];

        }

    }
}
