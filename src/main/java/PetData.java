/**
 * Reads an item's bonuses from row id of table "9003"; the unit and skill tables instead read row
 * id-1. Columns 0, 1, 3 and 4 are skipped, kind is at column 2, and the bonuses run from mpRegen
 * at 5 to hpRegen at 15.
 */
public final class PetData {
    byte kind;
    short mpRegen;
    byte attack;
    short hpBonus;
    short mpBonus;
    byte hpRegen;
    byte strength;
    byte intelligence;
    byte agility;
    byte armor;
    byte moveBonus;
    byte rangeBonus;

    public PetData(byte id) {
        ResourceReader resourcereader = new ResourceReader("9003");
        short table[] = resourcereader.readShortTable(id);
        byte pos = 2;
        kind = (byte) table[pos++];
        pos++;
        pos++;
        mpRegen = table[pos++];
        attack = (byte) table[pos++];
        hpBonus = table[pos++];
        mpBonus = table[pos++];
        strength = (byte) table[pos++];
        intelligence = (byte) table[pos++];
        agility = (byte) table[pos++];
        armor = (byte) table[pos++];
        moveBonus = (byte) table[pos++];
        rangeBonus = (byte) table[pos++];
        hpRegen = (byte) table[pos++];
    }
}
