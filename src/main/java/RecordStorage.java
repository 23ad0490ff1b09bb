import javax.microedition.rms.RecordStore;

/**
 * Base class to handle RMS data storage operations
 */
public abstract class RecordStorage {

    /**
     * RMS store name
     */
    private String storeName;

    /**
     * Record storage
     */
    private RecordStore recordStore;

    /**
     * Create new RecordStorage for the
     * given store name.
     *
     * @param storeName
     */
    RecordStorage(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Opens the record store and loads its data,
     * or creates the default data if the store is empty.
     *
     * @throws Exception
     */
    public final void open() throws Exception {
        // Every failure, including one from loadData or createDefaultData, closes the store and is
        // rethrown as a plain Exception whose message carries the store name and the step.
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);

            // An empty store gets default data written once; any later open reads that record back
            // through loadData instead.
            if (recordStore.getNumRecords() > 0) {
                loadData();
            } else {
                createDefaultData();
            }

        } catch (Exception e) {
            close();
            throw new Exception(storeName + "::open::" + e);
        }
    }

    /**
     * Close the record store.
     *
     * @throws Exception
     */
    public final void close() throws Exception {
        // Calling close before open, after a close, or after a failed openRecordStore, does
        // nothing because recordStore is null.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e) {
                throw new Exception(storeName + "::close::" + e);
            }
        }
    }

    /**
     * Returns open record store
     *
     * @return RecordStore
     */
    public final RecordStore getRecordStore() {
        return recordStore;
    }

    /**
     * Returns record store name
     *
     * @return String
     */
    public final String getStoreName() {
        return storeName;
    }

    /**
     * Runs only when the store already holds at least one record, with the store open.
     */
    abstract void loadData() throws Exception;

    /**
     * Runs only when the store has no records, with the store open, so it must add the first
     * record.
     */
    abstract void createDefaultData() throws Exception;
}
