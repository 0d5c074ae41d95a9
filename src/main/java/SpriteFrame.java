/**
 * Describes one tile: its id, the image type to crop it from, its source rectangle and its flip
 * flags.
 */
public final class SpriteFrame {
    public byte tileId;
    public byte imageType;
    public short srcX;
    public short srcY;
    public short width;
    public short height;
    public byte flipX;
    public byte flipY;

    public SpriteFrame() {
    }
}
