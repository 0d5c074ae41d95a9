/**
 * One tile placement (column, row and tile number), fed to TileLayer.setTile by
 * TileMap.buildLayers.
 */
public final class Slot {
    public byte col;
    public byte row;
    public byte tile;

    public Slot() {
    }
}
