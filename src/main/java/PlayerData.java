public final class PlayerData {
    byte checksum;
    byte rank;
    byte slots;
    byte tier;
    byte values[];
    byte attack;
    byte agility;
    byte level;
    byte defense;
    byte bonus;
    short hp;
    short mp;
    short range;
    byte chance;
    short cooldown;
    byte kind;
    byte stance;

    public PlayerData(byte id) {
        try {
            ResourceReader resourcereader = new ResourceReader("9002");
            short table[] = resourcereader.readShortTable((byte)(id - 1));
            byte pos = 0;
            kind = (byte)table[pos++];
            // each kind uses its own column layout; skipped columns are unused
            switch (kind) {
                case 1:
                    level = (byte)table[pos++];
                    hp = table[pos++];
                    mp = table[pos++];
                    pos++;
                    attack = (byte)table[pos++];
                    cooldown = table[pos++];
                    defense = (byte)table[pos++];
                    agility = (byte)table[pos++];
                    break;

                case 2:
                    values = new byte[2];
                    level = (byte)table[pos++];
                    hp = table[pos++];
                    mp = table[pos++];
                    pos++;
                    values[0] = (byte)table[pos++];
                    values[1] = (byte)table[pos++];
                    attack = (byte)table[pos++];
                    range = table[pos++];
                    slots = (byte)table[pos++];
                    rank = (byte)table[pos++];
                    tier = (byte)table[pos++];
                    defense = (byte)table[pos++];
                    agility = (byte)table[pos++];
                    break;

                case 3:
                    values = new byte[2];
                    hp = table[pos++];
                    pos++;
                    values[0] = (byte)table[pos++];
                    values[1] = (byte)table[pos++];
                    break;

                case 4:
                    range = table[pos++];
                    slots = (byte)table[pos++];
                    pos++;
                    chance = (byte)table[pos++];
                    bonus = (byte)table[pos++];
                    break;

                case 5:
                    level = (byte)table[pos++];
                    mp = table[pos++];
                    pos++;
                    stance = (byte)table[pos++];
                    break;
            }
            checksum = (byte)table[pos++];
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
