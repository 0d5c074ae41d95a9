/*
 * Loads images by path and returns null for an empty path or on an IOException. Paths ending in
 * .png, .jpg or .gif go to Image.createImage. Any other path is read through ResourceReader and
 * converted there, and the reader is cleared afterwards.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image loadImage(String path) {
        if (path == null || path.equals(""))
            return null;
        Image image = null;
        // The leading slash makes the name absolute, so "m/a.png" becomes "/m/a.png".
        if (!path.startsWith("/"))
            path = new StringBuffer().append("/").append(path).toString();
        try {
            // other extensions are packed resources
            if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".gif"))
                image = Image.createImage(path);
            else
                image = loadResourceImage(path);
        } catch (IOException e) {
            image = null;
        }
        return image;
    }

    public static Image loadResourceImage(String path) {
        ResourceReader resourcereader = new ResourceReader(path);
        Image image = resourcereader.toImage();
        resourcereader.clear();
        return image;
    }

    public ImageLoader() {
    }
}
