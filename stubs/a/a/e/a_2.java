// Stand-in for the maker's wrapper: its record store, a thin adapter onto the MIDP RecordStore of the host.
package a.a.e;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class a_2 {
    private final RecordStore store;

    private a_2(RecordStore store) {
        this.store = store;
    }

    public static a_2 b(String name, boolean create) throws d {
        try {
            return new a_2(RecordStore.openRecordStore(name, create));
        } catch (RecordStoreException e) {
            throw new d(e.getMessage());
        }
    }

    public void dY() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public int dZ() throws b {
        try {
            return store.getNumRecords();
        } catch (RecordStoreException e) {
            throw new b(e.getMessage());
        }
    }

    public byte[] bD(int id) throws b {
        try {
            return store.getRecord(id);
        } catch (RecordStoreException e) {
            throw new b(e.getMessage());
        }
    }

    public void b(int id, byte[] data, int offset, int length) throws b {
        try {
            store.setRecord(id, data, offset, length);
        } catch (RecordStoreException e) {
            throw new b(e.getMessage());
        }
    }

    public int e(byte[] data, int offset, int length) throws b {
        try {
            return store.addRecord(data, offset, length);
        } catch (RecordStoreException e) {
            throw new b(e.getMessage());
        }
    }
}
