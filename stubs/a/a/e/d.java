// Stand-in for the maker's wrapper: its store-not-found error, for the MIDP RecordStoreNotFoundException.
package a.a.e;

public class d extends b {
    public d(String message) {
        super(message);
    }
}
