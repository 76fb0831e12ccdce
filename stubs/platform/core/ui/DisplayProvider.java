// Stand-in for the maker's wrapper: hands out the host's MIDP Display for a MIDlet.
package platform.core.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DisplayProvider {
    private DisplayProvider() {
    }

    public static a.a.b.m get(MIDlet midlet) {
        return new a.a.b.m(Display.getDisplay(midlet));
    }
}
