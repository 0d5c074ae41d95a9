/**
 * Loads a tile map file through DataFile and turns its tile placements into drawable layers. The
 * constructor reads the header, image entries, frames, groups, segments, nodes, blocks and links
 * in sequence. It keeps the map size, tile size, image entries, frames, placement lists, unit
 * nodes and blocks. loadImages has to run before buildLayers, because the first layer's
 * loadTileImages crops tiles from the entries' images and then clears them.
 */
public final class TileMap {
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    private ImageEntry imageEntries[];
    private SpriteFrame frames[];
    public Item items[];
    private Slot cellTable[][];
    public KeyValueTable unitNodes[][];
    public ByteTriple blocks[][];
    public Rect rects[][];
    public TileLayer layers[];

    public TileMap(String path) {
        load(path);
    }

    private boolean load(String path) {
        DataFile datafile = new DataFile();
        datafile.setPath(path);
        datafile.readHeader();
        datafile.readImageEntries();
        datafile.readFrameRecords();
        datafile.readGroups();
        datafile.readSegments();
        datafile.readNodes();
        datafile.readBlocks();
        datafile.readLinks();
        mapWidth = datafile.width;
        mapHeight = datafile.height;
        tileWidth = datafile.tileWidth;
        tileHeight = datafile.tileHeight;
        imageEntries = datafile.imageEntries;
        frames = datafile.frames;
        items = null;
        cellTable = datafile.segments;
        unitNodes = datafile.nodes;
        blocks = datafile.blocks;
        rects = null;
        for (int i = 0; rects != null && i < rects.length; i++) {
            for (int j = 0; rects[i] != null && j < rects[i].length; j++) {
                int k = 0;
                Item item = null;
                for (int l = 0; items != null && l < items.length; l++) {
                    if (k == 0) {
                        item = items[l];
                        break;
                    }
                }
                if (item != null) {
                    // rects are stored by their centre; move them to the top-left corner
                    rects[i][j].width = 0;
                    rects[i][j].height = 0;
                    rects[i][j].x = (short) (rects[i][j].x - rects[i][j].width / 2);
                    rects[i][j].y = (short) (rects[i][j].y - rects[i][j].height / 2);
                }
            }

        }

        return true;
    }

    public final void buildLayers() {
        if (cellTable != null && cellTable.length > 0) {
            layers = new TileLayer[cellTable.length];
            for (int i = 0; cellTable != null && i < cellTable.length; i++) {
                // Each row of cellTable becomes one layer whose grid is the map size divided by
                // the tile size; for example, 480 by 320 pixels with 16-pixel tiles gives 30 by 20
                // cells. The layer's sparse capacity is that row's slot count.
                layers[i] = new TileLayer(frames, imageEntries, mapWidth / tileWidth, mapHeight / tileHeight, tileWidth, tileHeight, cellTable[i].length);
                for (int j = 0; cellTable[i] != null && j < cellTable[i].length; j++) {
                    layers[i].setTile(cellTable[i][j].col, cellTable[i][j].row, cellTable[i][j].tile);
                }

                // Runs after all tiles of the layer are set; the shared tile images are built by
                // the first layer that finds them unbuilt.
                layers[i].loadTileImages();
            }

        }
    }

    public final void loadImages() {
        for (int i = 0; imageEntries != null && i < imageEntries.length; i++) {
            // Paths are relative to "m/", and ImageLoader adds the leading slash, so an entry path
            // "t1.png" loads "/m/t1.png".
            imageEntries[i].image = ImageLoader.loadImage(new StringBuffer().append("m/").append(imageEntries[i].path).toString());
        }
    }
}
