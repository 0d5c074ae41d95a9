public final class SpriteSheet2 {
    public int screenWidth;
    public int screenHeight;
    public int tileWidth;
    public int tileHeight;
    private ImageEntry imageEntries[];
    private SpriteFrame frames[];
    public Item items[];
    private Slot cellTable[][];
    public KeyValueTable tiles[][];
    public ByteTriple nodes[][];
    public Rect rects[][];
    public TileLayer layers[];

    public SpriteSheet2(String s) {
        load(s);
    }

    private boolean load(String s) {
        DataFile datafile = new DataFile();
        datafile.setPath(s);
        datafile.readHeader();
        datafile.readStrings();
        datafile.readFrameRecords();
        datafile.readGroups();
        datafile.readSegments();
        datafile.readNodes();
        datafile.readIndexes();
        datafile.readLinks();
        screenWidth = datafile.width;
        screenHeight = datafile.height;
        tileWidth = datafile.mode;
        tileHeight = datafile.flags;
        imageEntries = datafile.stringEntries;
        frames = datafile.frames;
        items = null;
        cellTable = datafile.segments;
        tiles = datafile.nodes;
        nodes = datafile.indexes;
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
                layers[i] = new TileLayer(frames, imageEntries, screenWidth / tileWidth, screenHeight / tileHeight, tileWidth, tileHeight, cellTable[i].length);
                for (int j = 0; cellTable[i] != null && j < cellTable[i].length; j++) {
                    layers[i].setTile(cellTable[i][j].kind, cellTable[i][j].index, cellTable[i][j].count);
                }

                layers[i].loadTileImages();
            }

        }
    }

    public final void loadImages() {
        for (int i = 0; imageEntries != null && i < imageEntries.length; i++) {
            imageEntries[i].image = ImageLoader.loadImage(new StringBuffer().append("m/").append(imageEntries[i].path).toString());
        }
    }
}
