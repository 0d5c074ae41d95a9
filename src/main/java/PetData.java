public final class PetData {
    byte kind;
    short hp;
    byte attack;
    short defense;
    short speed;
    byte rank;
    byte fire;
    byte water;
    byte earth;
    byte wind;
    byte light;
    byte dark;

    public PetData(byte id) {
        ResourceReader resourcereader = new ResourceReader("9003");
        short table[] = resourcereader.readShortTable(id);
        byte pos = 2;
        kind = (byte) table[pos++];
        pos++;
        pos++;
        hp = table[pos++];
        attack = (byte) table[pos++];
        defense = table[pos++];
        speed = table[pos++];
        fire = (byte) table[pos++];
        water = (byte) table[pos++];
        earth = (byte) table[pos++];
        wind = (byte) table[pos++];
        light = (byte) table[pos++];
        dark = (byte) table[pos++];
        rank = (byte) table[pos++];
    }
}
