// Stand-in for the maker's wrapper: reads the game's data files from the class path.
package com.solsatra.android.wrapper;

import java.io.InputStream;

public final class ResourceLoader {
    private ResourceLoader() {
    }

    public static InputStream getResourceAsStream(String name) {
        return ResourceLoader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }
}
