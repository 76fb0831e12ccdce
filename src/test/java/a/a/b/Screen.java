package a.a.b;

import javax.microedition.lcdui.Image;

/** Test helper: the stubs' graphics onto an offscreen image, and the texts drawn through it. */
public final class Screen extends q {
    public final Image image;
    public final StringBuilder texts = new StringBuilder();

    public Screen(int width, int height) {
        image = Image.createImage(width, height);
        g = image.getGraphics();
    }

    public void drawString(String text, int x, int y, int anchor) {
        texts.append(text).append('\n');
        super.drawString(text, x, y, anchor);
    }

    public int pixel(int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }
}
