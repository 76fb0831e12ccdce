// Stand-in for the maker's wrapper: its MIDlet base, a thin adapter onto the MIDP MIDlet of the host.
package a.a.d;

import javax.microedition.midlet.MIDlet;

public abstract class c extends MIDlet {
    public final void dT() {
        notifyDestroyed();
    }
}
