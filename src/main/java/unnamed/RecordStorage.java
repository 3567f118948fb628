/*
 * Keeps persistent settings in a record store named "jms": open either loads or creates a 22-byte
 * header record and a user data record, and mirrors the header fields in static fields. The shared
 * store handle is opened lazily by ensureOpen and closed again by closeStore at the end of open.
 * It also reads count-prefixed string lists from resource files, which loadPlayers turns into
 * media players.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

    /**
     * System data array.
     */
    public static byte[] header;
    /**
     * User data array.
     */
    public static byte[] data;
    /**
     * RecordStore.
     */
    private static RecordStore store;
    /**
     * Creation time.
     */
    public static long createdTime;
    /**
     * Last modification time.
     */
    public static long modifiedTime;
    /**
     * Both are saved in the header after the two timestamps. Volume is written as one byte, so
     * only its low 8 bits survive.
     */
    public static boolean enabled;
    public static int volume;

    static {
        store = null;
    }

    /**
     * Write system data to store.
     */
    private static void writeHeader() throws IOException {
        DataOutputStream dos = RecordOutputStream.create(1, header, 0, "jms");

        try {
            // The layout is 4+8+8+1+1 = 22 bytes, matching HEADER_SIZE in open. The leading int is
            // written as 0 and skipped on read, so this order must stay in step with open.
            dos.writeInt(0);
            dos.writeLong(createdTime);
            dos.writeLong(modifiedTime);
            dos.writeBoolean(enabled);
            dos.writeByte(volume);

            dos.flush();
        } finally {
            dos.close();
        }
    }

    /**
     * Read system data from store.
     */
    public static void open(int dataSize) throws IOException {
        final int HEADER_SIZE = 22;

        try {
            ensureOpen(true);

            // Fewer than two records means a fresh store, so both records are added and the
            // timestamps are set to now before the header is written.
            if (store.getNumRecords() < 2) {
                header = new byte[HEADER_SIZE];
                store.addRecord(header, 0, HEADER_SIZE);

                createdTime = modifiedTime = System.currentTimeMillis();

                data = new byte[dataSize];
                store.addRecord(data, 0, dataSize);
                // The header goes in after the data: its writer opens and closes the store again.
                writeHeader();
                return;
            } else {
                header = store.getRecord(1);
                data = store.getRecord(2);

                DataInputStream truncated = new DataInputStream(new ByteArrayInputStream(header, 0, HEADER_SIZE));
                try {
                    truncated.readInt();
                    createdTime = truncated.readLong();
                    modifiedTime = truncated.
                            readLong();
                    enabled = truncated.readBoolean();
                    // The unsigned read gives 0..255, so a volume of 300 saved through writeByte
                    // comes back as 44.
                    volume = truncated.readUnsignedByte();
                } finally {
                    truncated.close();
                }
            }
        } catch (RecordStoreException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            // Runs on every exit, including the early return after initialisation, so open never
            // leaves its handle behind.
            closeStore(false);
        }
    }

    /**
     * Get file with game recources.
     *
     * @return DataInputStream.
     */
    public static DataInputStream openResource(String resource) throws IOException {
        // A slash is prepended so the name resolves from the root of the application's resources.
        return new DataInputStream(BaseScreen.midlet.getClass().getResourceAsStream("/" + resource));
    }

    private static String[] readStrings(String file, ProgressCounter pc) throws IOException {
        String[] result;
        DataInputStream dis = openResource(file);

        try {
            // The format is an unsigned 16-bit count followed by that many modified-UTF-8 strings,
            // and progress advances once per string.
            int count = dis.readUnsignedShort();
            result = new String[count];

            for (int i = 0; i < result.length; ++i) {
                result[i] = dis.readUTF();

                if (pc != null) {
                    pc.advance();
                }
            }
        } finally {
            dis.close();
        }

        return result;
    }

    /**
     * Restore multimedia from file.
     *
     * @param file File name.
     */
    public static MediaPlayer[] loadPlayers(String file, ProgressCounter pc) throws IOException {
        String[] names = readStrings(file, pc);
        MediaPlayer[] result = new MediaPlayer[names.length];

        for (int i = 0; i < names.length; ++i) {
            try {
                // A failing entry stays null and skips its progress step, so the array length
                // still equals the name count.
                result[i] = MediaPlayer.open(names[i]);

                if (pc != null) {
                    pc.advance();
                }
            } catch (Throwable ex) {
            }
        }

        return result;
    }

    /**
     * Close RecordStore.
     *
     * @param release If false, keep closing until the store reports it is closed.
     */
    private static void closeStore(boolean release) {
        try {
            ensureOpen(false);

            // Without release, the close repeats until closeRecordStore throws, which undoes every
            // nested open of the store; with release, only one close is made.
            do {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                    break;
                }
            } while (!release);
        } catch (RecordStoreException ex) {
        }
        // Cleared so that the next ensureOpen opens a new handle.
        store = null;
    }

    /**
     * Open the RecordStore if it is not open yet.
     */
    private static void ensureOpen(boolean create) throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("jms", create);
        }
    }
}
