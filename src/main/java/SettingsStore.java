import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class handles the storage for game settings.
 * Store includes the ability to update those settings
 * if needed.
 */
public final class SettingsStore extends RecordStorage {

    /** Current unlocked level */
    private int unlockedLevel = 0;

    /** Current lives */
    private int lives = 2;

    /** Current coin count */
    private int coinCount = 50;

    /** Current score */
    private int totalScore = 0;

    /**
     * Primary constructor.
     *
     * @param storeName
     */
    public SettingsStore(String storeName) {
        super(storeName);
    }

    /**
     * Loads store data.
     * Opens the record store, loads the record
     * data and closes the store again.
     *
     * @throws Exception
     */
    public final void load() throws Exception {
        try {
            // open fills the fields either from the record or by writing the current field values
            // as defaults. The store is closed again right after.
            open();
            if (getRecordStore() != null) {
                close();
            }
        } catch (Exception e) {
            throw new Exception("Error loading Settings" + e);
        }
    }

    /**
     * Return current unlocked level.
     *
     * @return int
     */
    public final int getUnlockedLevel() {
        return unlockedLevel;
    }

    /**
     * Return current key count
     *
     * @return int
     */
    public final int getLives() {
        return lives;
    }

    /**
     * Return current coin count.
     *
     * @return int
     */
    public final int getCoinCount() {
        return this.coinCount;
    }

    /**
     * Return current total score.
     *
     * @return int
     */
    public final int getTotalScore() {
        return this.totalScore;
    }

    /**
     * Update setting store and save changes
     * to the store parameters.
     *
     * @param unlockedLevel
     * @param lives
     * @param coinCount
     * @param totalScore
     * @throws Exception
     */
    public final void update(int unlockedLevel, int lives, int coinCount, int totalScore)
            throws Exception {
        try {
            // open must run before save, because save writes through the open store and relies on
            // record 1 existing, which open guarantees.
            open();
            this.unlockedLevel = unlockedLevel;
            this.lives = lives;
            this.coinCount = coinCount;
            this.totalScore = totalScore;
            save();
            if (getRecordStore() != null) {
                close();
            }
        } catch (Exception e) {
            close();
            throw new Exception(getStoreName() + "::updateSettings::" + e);
        }
    }

    /**
     * Load data from store.
     *
     * @throws Exception
     */
    protected final void loadData() throws Exception {
        try {
            // The settings live only in record 1, as four ints in order: unlocked level, keys,
            // coins and score.
            byte[] buffer = getRecordStore().getRecord(1);
            // A record shorter than 16 bytes makes readInt fail, and that surfaces here as a
            // loadData exception.
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(buffer, 0, buffer.length));

            unlockedLevel = dataIn.readInt();
            lives = dataIn.readInt();
            this.coinCount = dataIn.readInt();
            this.totalScore = dataIn.readInt();

        } catch (Exception e) {
            throw new Exception(getStoreName() + "::loadData::" + e);
        }
    }

    /**
     * Resets all the default settings.
     *
     * @throws Exception
     */
    public final void reset() throws Exception {
        try {
            open();
            // These defaults must match the field initialisers, since createDefaultData writes
            // whatever the fields hold.
            unlockedLevel = 0;
            lives = 2;
            this.coinCount = 50;
            this.totalScore = 0;
            save();
            if (getRecordStore() != null) {
                close();
            }
        } catch (Exception e) {
            close();
            throw new Exception(getStoreName() + "::resetSettings::" + e);
        }
    }

    /**
     * Create Default data for record store.
     *
     * @throws Exception
     */
    protected final void createDefaultData() throws Exception {
        try {
            ByteArrayOutputStream bAOutStream = new ByteArrayOutputStream();
            DataOutputStream dataOutStream = new DataOutputStream(bAOutStream);
            // The write order must match the read order in loadData.
            dataOutStream.writeInt(unlockedLevel);
            dataOutStream.writeInt(lives);
            dataOutStream.writeInt(this.coinCount);
            dataOutStream.writeInt(this.totalScore);
            dataOutStream.flush();
            dataOutStream.close();
            byte[] buffer = bAOutStream.toByteArray();
            getRecordStore().addRecord(buffer, 0, buffer.length);
        } catch (Exception e) {
            throw new Exception(getStoreName() + "::createDefaultData::" + e);
        }
    }

    /**
     * Helper method to store (write) data.
     *
     * @throws Exception
     */
    private void save() throws Exception {
        try {
            ByteArrayOutputStream bAOutStream = new ByteArrayOutputStream();
            DataOutputStream dataOutStream = new DataOutputStream(bAOutStream);
            dataOutStream.writeInt(unlockedLevel);
            dataOutStream.writeInt(lives);
            dataOutStream.writeInt(this.coinCount);
            dataOutStream.writeInt(this.totalScore);
            dataOutStream.flush();
            dataOutStream.close();
            byte[] buffer = bAOutStream.toByteArray();

            // Overwrites record 1 in place. The layout must stay in step with loadData and
            // createDefaultData.
            getRecordStore().setRecord(1, buffer, 0, buffer.length);
        } catch (Exception e) {
            throw new Exception(getStoreName() + "::updateData::" + e);
        }
    }
}
