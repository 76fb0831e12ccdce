// Stand-in for the maker's wrapper: its image, a thin adapter onto the MIDP Image of the host.
package a.a.b;

import javax.microedition.lcdui.Image;

public class r {
    private final Image image;

    private r(Image image) {
        this.image = image;
    }

    public static r b(int[] rgb, int width, int height, boolean alpha) {
        return new r(Image.createRGBImage(rgb, width, height, alpha));
    }

    public void a(int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }
}
