public final class SpriteFrame {
    public byte index;
    public byte group;
    public short srcX;
    public short srcY;
    public short dstX;
    public short dstY;
    public byte flipX;
    public byte flipY;

    public SpriteFrame() {
    }
}
