/**
 * Holds a clips array of Property values; the constructor leaves it null.
 */
public final class Group {
    public Property clips[];

    public Group() {
    }
}
