/*
 * One layer of map tiles. The constructor picks the storage: a dense [col][row] grid, or a sparse
 * list of (col, row, tile) triples when that list is smaller than the grid. setTile writes to
 * whichever storage was chosen and also records tiles bigger than a cell in largeTiles.
 * loadTileImages crops each frame out of its source image into the static tileImages and tileIds,
 * which all layers share, then drops the source images. release clears those statics along with
 * the layer's frames and images.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileLayer extends Layer {
    private int cellWidth;
    private int cellHeight;
    public byte data[][];
    private int viewWidth;
    private int viewHeight;
    private SpriteFrame frames[];
    private ImageEntry images[];
    public static Image tileImages[];
    public static short tileIds[];
    private byte largeTiles[];
    private int mode;
    private int length;
    private int cursor;

    public TileLayer(SpriteFrame frames[], ImageEntry images[], int viewWidth, int viewHeight, int cellWidth, int cellHeight, int length) {
        cursor = 0;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.frames = frames;
        this.images = images;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.length = length;
        // sparse tile lists are kept as (col, row, tile) triples
        if (this.length * 3 < this.viewWidth * this.viewHeight) {
            data = new byte[this.length][3];
            mode = 1;
        } else {
            data = new byte[this.viewWidth][this.viewHeight];
            mode = 0;
        }
        cursor = 0;
    }

    public final void loadTileImages() {
        // tileImages is static, so only a call that finds it null builds it; later calls on any
        // layer go straight to clearing the source images.
        if (tileImages == null) {
            tileImages = new Image[frames.length];
            tileIds = new short[frames.length];
            for (int i = 0; frames != null && i < frames.length; i++) {
                short x = frames[i].srcX;
                short y = frames[i].srcY;
                short width = frames[i].width;
                short height = frames[i].height;
                // flipX alone mirrors horizontally; flipY alone maps to a mirror plus a 180-degree
                // turn, which is a vertical flip; both together give a plain 180-degree turn.
                int transform = Sprite.TRANS_NONE;
                byte flipX = frames[i].flipX;
                byte flipY = frames[i].flipY;
                if (flipX == 0 && flipY == 0)
                    transform = Sprite.TRANS_NONE;
                else if (flipX == 1 && flipY == 0)
                    transform = Sprite.TRANS_MIRROR;
                else if (flipX == 0 && flipY == 1)
                    transform = Sprite.TRANS_MIRROR_ROT180;
                else if (flipX == 1 && flipY == 1)
                    transform = Sprite.TRANS_ROT180;
                byte imageType = frames[i].imageType;
                ImageEntry entry = null;
                // Type 0, or a type with no matching entry, leaves no source, so tileImages[i]
                // stays null for that frame.
                if (imageType != 0) {
                    for (int l = 0; images != null && l < images.length; l++) {
                        if (images[l].type != imageType)
                            continue;
                        entry = images[l];
                        break;
                    }

                }
                ImageEntry source = entry;
                if (source != null)
                    tileImages[i] = Image.createImage(source.image, x, y, width, height, transform);
                // The mask keeps tile ids 128 to 255 positive instead of negative; a byte of -1
                // becomes 255.
                tileIds[i] = (short) (frames[i].tileId & 0xff);
            }

        }
        // Every call drops the source images, so rebuilding the statics after release needs the
        // images loaded again.
        for (int i = 0; i < images.length; i++)
            images[i].image = null;

    }

    public final void release() {
        for (int i = 0; tileImages != null && i < tileImages.length; i++)
            tileImages[i] = null;

        tileImages = null;
        for (int j = 0; frames != null && j < frames.length; j++)
            frames[j] = null;

        frames = null;
        for (int k = 0; images != null && k < images.length; k++)
            images[k] = null;

        images = null;
        tileIds = null;
        // Requests collection once the references to the cropped and source images have been
        // dropped.
        System.gc();
    }

    /**
     * In sparse mode each call appends at cursor, so a layer accepts at most length calls; in
     * dense mode col and row must lie within the view size.
     */
    public final void setTile(byte col, byte row, byte tile) {
        if (mode == 0)
            data[col][row] = tile;
        else if (mode == 1) {
            data[cursor][0] = col;
            data[cursor][1] = row;
            data[cursor][2] = tile;
            cursor++;
        }
        SpriteFrame frame = null;
        // Tile 0 skips the frame lookup and never counts as large; any other tile uses the first
        // frame with that id.
        if (tile != 0) {
            for (int i = 0; frames != null && i < frames.length; i++) {
                if (frames[i].tileId != tile)
                    continue;
                frame = frames[i];
                break;
            }

        }
        SpriteFrame match = frame;
        // remember tiles larger than a cell
        if (frame != null && (frame.width > cellWidth || match.height > cellHeight))
            if (largeTiles == null) {
                largeTiles = new byte[3];
                largeTiles[largeTiles.length - 3] = col;
                largeTiles[largeTiles.length - 2] = row;
                largeTiles[largeTiles.length - 1] = tile;
            } else {
                // largeTiles grows by copying into an array three bytes longer for each large
                // tile, so entries stay in the order they were set.
                byte grown[] = new byte[largeTiles.length + 3];
                System.arraycopy(largeTiles, 0, grown, 0, largeTiles.length);
                largeTiles = grown;
                largeTiles[largeTiles.length - 3] = col;
                largeTiles[largeTiles.length - 2] = row;
                largeTiles[largeTiles.length - 1] = tile;
            }
    }
}
