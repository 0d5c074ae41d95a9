/**
 * A rectangle held as short x, y, width and height, all zero until set.
 */
public final class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect() {
    }
}
