/*
 * Fonts created once when the class loads, plus an image loader that returns null instead of
 * throwing when the image cannot be created, so callers must check the result.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Resources {
    public static final Font boldFont = Font.getFont(
                                                Font.FACE_SYSTEM, 
                                                Font.STYLE_BOLD, 
                                                Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(
                                                Font.FACE_PROPORTIONAL, 
                                                Font.STYLE_PLAIN, 
                                                Font.SIZE_SMALL);
    private Resources() {
    }

    public static final Image loadImage(String name) {
        Image img;
        try {
            img = Image.createImage(name);
        } catch (Exception e) {
        	img = null;
        }
        return img;
    }
}
