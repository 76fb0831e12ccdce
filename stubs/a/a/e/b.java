// Stand-in for the maker's wrapper: its record store error, for the MIDP RecordStoreException.
package a.a.e;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
