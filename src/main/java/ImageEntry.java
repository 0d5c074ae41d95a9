/*
 * Pairs an image type code and resource path with its Image, which is null until loaded.
 */
import javax.microedition.lcdui.Image;

public final class ImageEntry {
    public byte type;
    public String path;
    public Image image;

    public ImageEntry() {
    }
}
