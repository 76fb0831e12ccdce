// Stand-in for the maker's wrapper: its display, a thin adapter onto the MIDP Display of the host.
package a.a.b;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class m {
    private final Display display;

    public m(Display display) {
        this.display = display;
    }

    public Object dI() {
        return display.getCurrent();
    }

    public void a(Displayable screen) {
        display.setCurrent(screen);
    }
}
