public final class ActionData {
    private byte arg1;
    private byte arg2;
    byte count;
    byte x;
    byte y;
    byte pairs[][];
    byte quads[][];
    byte limit;
    byte subtype;
    byte type;
    byte param;
    byte flagA;
    byte flagB;
    byte depth;

    public ActionData(byte id) {

        ResourceReader resourcereader;
        resourcereader =  new ResourceReader(new StringBuffer().append("m/").append(BattleScene.instance.chapter).append("b").toString());


        short table[] = resourcereader.readShortTable(id);
        byte pos = 0;
        type = (byte) table[pos++];
        switch (type) {
            case 2:
                y = (byte) table[pos++];
                x = (byte) table[pos++];
                depth = (byte) table[pos++];
                param = (byte) table[pos++];
                break;

            case 4:
                y = (byte) table[pos++];
                x = (byte) table[pos++];
                depth = (byte) table[pos++];
                param = (byte) table[pos++];
                break;

            case 1:
                param = (byte) table[pos++];
                break;

            case 3:
                flagA = (byte) table[pos++];
                flagB = (byte) table[pos++];
                break;
        }
        subtype = (byte) table[pos++];

        byte pairCount = (byte) table[pos++];
        pairs = new byte[pairCount][2];
        for (byte i = 0; i < pairCount; i++) {
            pairs[i][0] = (byte) table[pos++];
            pairs[i][1] = (byte) table[pos++];

        }

        switch (subtype) {
            case 2:
                byte quadCount = (byte) table[pos++];
                quads = new byte[quadCount][4];
                for (byte i = 0; i < quadCount; i++) {
                    quads[i][1] = (byte) table[pos++];
                    quads[i][0] = (byte) table[pos++];
                    quads[i][2] = (byte) table[pos++];
                    quads[i][3] = (byte) table[pos++];

                }
                break;

            case 5:
                arg1 = (byte) table[pos++];
                arg2 = (byte) table[pos++];
                count = (byte) (BattleScene.randomInRange(arg1, arg2) - 1);
                break;

            case 6:
                limit = (byte) table[pos++];
                break;
        }
    }
}
