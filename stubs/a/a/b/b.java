// Stand-in for the maker's wrapper: its canvas, a thin adapter onto the MIDP Canvas of the host.
package a.a.b;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class b extends Canvas {
    private final q graphics = new q();

    protected b() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        graphics.g = g;
        d(graphics);
    }

    public abstract void d(q graphics);

    protected final void sizeChanged(int width, int height) {
        I(width, height);
    }

    public void I(int width, int height) {
    }

    protected final void keyPressed(int keyCode) {
        bh(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        bi(keyCode);
    }

    protected void bh(int keyCode) {
    }

    protected void bi(int keyCode) {
    }

    protected final void hideNotify() {
        cC();
    }

    protected final void showNotify() {
        cD();
    }

    public void cC() {
    }

    public void cD() {
    }

    public final void dA() {
        repaint();
        serviceRepaints();
    }
}
