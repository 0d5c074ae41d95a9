/**
 * Builds one scripted battle event from row id of the chapter's event table, which is read as a
 * flat list of shorts by a single cursor moving left to right. The first value picks a trigger
 * layout: a map cell with radius and turn, a turn alone, or a unit with a hurt flag. Next come the
 * subtype, a counted list of dialogue pairs, and a payload that depends on the subtype: spawn
 * records, an item range rolled once here, or a leaving unit. Fields outside the chosen layouts
 * stay zero or null.
 */
public final class ActionData {
    private byte firstItem;
    private byte lastItem;
    byte itemId;
    byte row;
    byte col;
    byte dialogue[][];
    byte spawns[][];
    byte leavingUnit;
    byte subtype;
    byte type;
    byte triggerTurn;
    byte unitId;
    byte onHurt;
    byte radius;

    public ActionData(byte id) {

        ResourceReader resourcereader;
        // BattleScene.instance must already be set, because its chapter picks the file; for
        // example, chapter 3 reads "m/3b".
        resourcereader =  new ResourceReader(new StringBuffer().append("m/").append(BattleScene.instance.chapter).append("b").toString());


        short table[] = resourcereader.readShortTable(id);
        byte pos = 0;
        type = (byte) table[pos++];
        // A type outside 1 to 4 consumes nothing here, so the subtype is then the second value.
        switch (type) {
            case 2:
                col = (byte) table[pos++];
                row = (byte) table[pos++];
                radius = (byte) table[pos++];
                triggerTurn = (byte) table[pos++];
                break;

            case 4:
                col = (byte) table[pos++];
                row = (byte) table[pos++];
                radius = (byte) table[pos++];
                triggerTurn = (byte) table[pos++];
                break;

            case 1:
                triggerTurn = (byte) table[pos++];
                break;

            case 3:
                unitId = (byte) table[pos++];
                onHurt = (byte) table[pos++];
                break;
        }
        subtype = (byte) table[pos++];

        byte pairCount = (byte) table[pos++];
        // A count of 0 leaves an empty array, and reading moves straight on to the subtype
        // payload.
        dialogue = new byte[pairCount][2];
        for (byte i = 0; i < pairCount; i++) {
            dialogue[i][0] = (byte) table[pos++];
            dialogue[i][1] = (byte) table[pos++];

        }

        switch (subtype) {
            case 2:
                byte quadCount = (byte) table[pos++];
                spawns = new byte[quadCount][4];
                for (byte i = 0; i < quadCount; i++) {
                    // The first two values of each spawn record are stored swapped: the first
                    // value read goes to index 1 and the second to index 0.
                    spawns[i][1] = (byte) table[pos++];
                    spawns[i][0] = (byte) table[pos++];
                    spawns[i][2] = (byte) table[pos++];
                    spawns[i][3] = (byte) table[pos++];

                }
                break;

            case 5:
                firstItem = (byte) table[pos++];
                lastItem = (byte) table[pos++];
                // The roll happens at construction, so two ActionData built from the same row may
                // hold different items; the result is lowered by one, so a roll of 4 gives itemId
                // 3.
                itemId = (byte) (BattleScene.randomInRange(firstItem, lastItem) - 1);
                break;

            case 6:
                leavingUnit = (byte) table[pos++];
                break;
        }
    }
}
