import javax.microedition.rms.RecordStore;

/**
 * Numbered save records kept in the phone's record store, one store per record number
 * ("r1" holds record 1), each with a single record. Callers do not guard against failures, so
 * every error is swallowed here: a record that cannot be read does not exist.
 */
public final class SaveStore {
    public static boolean exists(int n) {
        return read(n) != null;
    }

    public static byte[] read(int n) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("r" + n, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void write(int n, byte[] data, int len) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("r" + n, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, len);
            } else {
                store.setRecord(1, data, 0, len);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
