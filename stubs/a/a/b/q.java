// Stand-in for the maker's wrapper: its graphics, a thin adapter onto the MIDP Graphics of the host.
package a.a.b;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class q {
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    Graphics g;

    public void setColor(int color) {
        g.setColor(color);
    }

    public void s(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void p(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void r(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void q(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public int dO() {
        return g.getClipX();
    }

    public int dP() {
        return g.getClipY();
    }

    public int dN() {
        return g.getClipWidth();
    }

    public int dM() {
        return g.getClipHeight();
    }

    /**
     * drawRGB as MIDP means it: kept inside the clip, and blended where alpha is asked for, which
     * the host's own drawRGB leaves undone (it copies the pixels), so those go through an image.
     */
    public void a(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
        if (alpha) {
            int[] rows = new int[width * height];
            for (int j = 0; j < height; j++) {
                System.arraycopy(rgb, offset + j * scanLength, rows, j * width, width);
            }
            g.drawImage(Image.createRGBImage(rows, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right > left && bottom > top) {
            g.drawRGB(rgb, offset + (top - y) * scanLength + left - x, scanLength, left, top, right - left, bottom - top, false);
        }
    }

    public void drawString(String text, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public static int fontHeight() {
        return font.getHeight();
    }
}
