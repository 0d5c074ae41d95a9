import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image loadImage(String string) {
        if (string == null || string.equals(""))
            return null;
        Object object = null;
        if (!string.startsWith("/"))
            string = new StringBuffer().append("/").append(string).toString();
        try {
            // other extensions are packed resources
            if (string.toLowerCase().endsWith(".png") || string.toLowerCase().endsWith(".jpg") || string.toLowerCase().endsWith(".gif"))
                object = Image.createImage(string);
            else
                object = loadResourceImage(string);
        } catch (IOException e) {
            object = null;
        }
        return ((Image) (object));
    }

    public static Image loadResourceImage(String string) {
        ResourceReader resourcereader = new ResourceReader(string);
        Image image = resourcereader.toImage();
        resourcereader.clear();
        return image;
    }

    public ImageLoader() {
    }
}
