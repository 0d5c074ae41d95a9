public final class Slot {
    public byte kind;
    public byte index;
    public byte count;

    public Slot() {
    }
}
