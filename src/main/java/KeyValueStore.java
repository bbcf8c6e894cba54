/*
 * Keeps a list of strings as a single record: save writes an int count and then each element's
 * toString in modified UTF-8, and load reads that same layout back from record 1. Both open the
 * store by name, creating it if absent, and close it before returning. Any exception is printed
 * rather than thrown, so load then returns whatever it had read so far, which may be an empty
 * list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * A list of string values kept, in order, in one record of the MIDP record store of that name.
 */
final class KeyValueStore {
    private String name;
    private Vector defaults;

    /**
     * @param name record store name.
     * @param defaults what load gives while the store holds nothing; null for an empty Vector.
     */
    KeyValueStore(String name, Vector defaults) {
        this.name = name;
        this.defaults = defaults;
    }

    /**
     * Only record 1 is read, so its layout must match what save writes. When the store is empty,
     * the defaults Vector itself is returned rather than a copy, so a caller that edits the result
     * also edits the defaults.
     */
    public Vector load() {
        Vector values = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    values.addElement(in.readUTF());
                }
            } else if (defaults != null) {
                values = defaults;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Error " + e);
        }
        return values;
    }

    /**
     * Each element passes through toString, so load gives non-string elements back as strings. The
     * record is built in full before the store is opened. An existing record 1 is overwritten;
     * otherwise the bytes are added as the store's first record.
     */
    public void save(Vector values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (int i = 0; i < values.size(); i++) {
                out.writeUTF(values.elementAt(i).toString());
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Error " + e);
        }
    }
}
