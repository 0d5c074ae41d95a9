/**
 * Loads a skill from row id-1 of table "9002". The first value, kind, chooses which columns
 * follow, and effectId is the value right after that kind's columns: column 9 for kind 1, 14 for
 * kind 2, and 1 for an unknown kind. Fields a kind does not read stay zero, and values is
 * allocated only for kinds 2 and 3. Any exception, such as reading past the end of a short row, is
 * printed and leaves the remaining fields at their defaults.
 */
public final class PlayerData {
    byte effectId;
    byte attackPenalty;
    byte defenseBonus;
    byte defensePenalty;
    byte values[];
    byte area;
    byte targetsEnemy;
    byte castRange;
    byte defense;
    byte bonus;
    short damage;
    short mpCost;
    short attackBonus;
    byte chance;
    short healAmount;
    byte kind;
    byte summonKind;

    public PlayerData(byte id) {
        try {
            ResourceReader resourcereader = new ResourceReader("9002");
            short table[] = resourcereader.readShortTable((byte)(id - 1));
            byte pos = 0;
            kind = (byte)table[pos++];
            // each kind uses its own column layout; skipped columns are unused
            switch (kind) {
                // Kind 1 reads castRange, damage, mpCost, one skipped column, area, healAmount,
                // defense and targetsEnemy from columns 1 to 8.
                case 1:
                    castRange = (byte)table[pos++];
                    damage = table[pos++];
                    mpCost = table[pos++];
                    pos++;
                    area = (byte)table[pos++];
                    healAmount = table[pos++];
                    defense = (byte)table[pos++];
                    targetsEnemy = (byte)table[pos++];
                    break;

                // Kind 2 adds two values and the attack and defense modifiers, so its effectId
                // lands at column 14.
                case 2:
                    values = new byte[2];
                    castRange = (byte)table[pos++];
                    damage = table[pos++];
                    mpCost = table[pos++];
                    pos++;
                    values[0] = (byte)table[pos++];
                    values[1] = (byte)table[pos++];
                    area = (byte)table[pos++];
                    attackBonus = table[pos++];
                    defenseBonus = (byte)table[pos++];
                    attackPenalty = (byte)table[pos++];
                    defensePenalty = (byte)table[pos++];
                    defense = (byte)table[pos++];
                    targetsEnemy = (byte)table[pos++];
                    break;

                // Kind 3 has no range or cost: damage is at column 1, values at 3 and 4, and
                // effectId at 5.
                case 3:
                    values = new byte[2];
                    damage = table[pos++];
                    pos++;
                    values[0] = (byte)table[pos++];
                    values[1] = (byte)table[pos++];
                    break;

                // Kind 4 reads attackBonus at column 1, defenseBonus at 2, chance at 4 and bonus
                // at 5, with effectId at 6.
                case 4:
                    attackBonus = table[pos++];
                    defenseBonus = (byte)table[pos++];
                    pos++;
                    chance = (byte)table[pos++];
                    bonus = (byte)table[pos++];
                    break;

                // Kind 5 reads castRange, mpCost and, after a skipped column, summonKind at column
                // 4.
                case 5:
                    castRange = (byte)table[pos++];
                    mpCost = table[pos++];
                    pos++;
                    summonKind = (byte)table[pos++];
                    break;
            }
            effectId = (byte)table[pos++];
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
