/*
 * Persists Cache entries to an append-only file and reloads them on construction. The file is a
 * run of records, each a four-byte length followed by that many bytes of Java serialisation
 * holding the Key and then its value. The constructor reads all records under a shared lock into
 * the inherited map. Each later put updates memory and appends one record under an exclusive lock,
 * so on reload the last record for a key wins. If loading hits a problem and the cache is
 * writable, the file is deleted and rebuilt from the entries that did load.
 */
package seed.minerva.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import oneLiners.OneLiners;

import seed.minerva.MinervaSettings;

public class CacheFile extends Cache {

    private static final long serialVersionUID = 1;
    private String fileName;
    private boolean readOnly;

    public CacheFile(String fileName) {
        this(fileName, false);
    }

    public CacheFile(String fileName, boolean rdOnly) {

        // A null name with read-only gives a memory-only cache: fileName stays null, so writeItem
        // never touches disk.
        if (fileName == null && rdOnly) {
            return;
        }

        OneLiners.makePath(fileName);
        this.fileName = fileName;
        this.readOnly = rdOnly;

        int i = 0;
        FileInputStream fin = null;
        DataInputStream din = null;
        FileLock lock = null;
        boolean problem = false;
        try {
            fin = new FileInputStream(fileName);
            din = new DataInputStream(fin);
            // A shared lock from offset zero over the whole possible length lets other readers
            // proceed while it excludes the exclusive lock a writer takes in writeItem.
            lock = fin.getChannel().lock(0, Long.MAX_VALUE, true);
            do {
                try {
                    byte[] data = null;
                    int size = din.readInt();
                    int actuallyReadCount;
                    if (size <= 0)
                        actuallyReadCount = 0;
                    else {
                        data = new byte[size];
                        actuallyReadCount = din.readNBytes(data, 0, size);
                    }

                    // A short read means the file ends mid-record, e.g. size 500 with 120 bytes
                    // left gives a count of 120, so loading stops and the file is later rebuilt; a
                    // negative size also lands here, against a count of zero.
                    if (actuallyReadCount != size) {
                        System.err.println(
                                "WARNING: Error reading from cache file '"
                                        + fileName
                                        + "'. Next chunk size is "
                                        + "reported as "
                                        + size
                                        + " bytes but only read "
                                        + actuallyReadCount
                                        + " bytes. Truncating and abandoning cache.");
                        problem = true;
                        break;
                    }

                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    ObjectInputStream oin = new ObjectInputStream(bin);
                    Key key = (Key) oin.readObject();
                    Object value = oin.readObject();
                    // super.put stores in memory only; the overridden put would append each loaded
                    // record to the same file again.
                    super.put(key, value);

                    oin.close();
                    bin.close();
                    i++;
                }

                catch (InvalidClassException e) {
                    System.err.println(
                            "WARNING: Unable to load "
                                    + i
                                    + "'th key/value pair from cache file '"
                                    + fileName
                                    + "'\n"
                                    + "Class type mismatches local copy, ignoring cache entry. Exception message was: "
                                    + e.getMessage());
                    problem = true;
                }

                catch (ClassNotFoundException e) {
                    System.err.println(
                            "WARNING: Unable to load "
                                    + i
                                    + "'th key/value pair from cache file '"
                                    + fileName
                                    + "'\n"
                                    + "Class type does not exist locally, ignoring cache entry. Exception message was: "
                                    + e.getMessage());
                    problem = true;
                }
            }
            while (fin.available() > 0);
        } catch (FileNotFoundException err) {
            // A missing file counts as a problem, so a writable cache runs the rebuild below,
            // which for a missing file has nothing to delete and, with the map just cleared,
            // nothing to write.
            if (MinervaSettings.getDbgLevel() > 1) System.out.println("No cache file '" + fileName + "', Starting new cache.");
            clear();
            problem = true;
        } catch (IOException err) {
            // Any other read failure, such as the file ending inside a length field, stops the
            // loop but keeps the i entries already stored.
            System.err.println("WARNING: Error reading '" + fileName + "', keeping the " + i + " entries read before it.");
            err.printStackTrace();
            problem = true;
        }

        if (lock != null) try {
            lock.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (din != null) try {
            din.close();
        } catch (IOException e) {
        }
        if (fin != null) try {
            fin.close();
        } catch (IOException e) {
        }

        if (problem && !rdOnly) {
            //rewrite the file with those that were successfully loaded if it was not read-only.
            System.err.println("Due to cache load failue, rewriting successfully loaded items to new cache file and restarting cache from scratch.");
            // The loaded entries are copied out before clear() empties the map; writeItem then
            // appends each one to the new file, one record per key.
            HashMap<Key, Object> loaded = new HashMap<Key, Object>(map);
            clear();
            new File(fileName).delete();//delete bad cache.
            for (Map.Entry<Key, Object> item : loaded.entrySet()) {
                writeItem(item.getKey(), item.getValue());
            }
        }
    }

    public void put(Key key, Object value) {
        super.put(key, value);
        writeItem(key, value);
    }

    /**
     * Serialises key and value into one buffer first so the length prefix is known, then appends
     * length and bytes while holding the lock, matching the record format the constructor reads.
     * Write failures are printed and dropped, leaving the entry in memory only.
     */
    private void writeItem(Key key, Object value) {

        if (fileName == null || readOnly)
            return;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(bos);
            oout.writeObject(key);
            oout.writeObject(value);
            oout.flush();
            oout.close();
            bos.close();

            byte[] data = bos.toByteArray();

            try (FileOutputStream fout = new FileOutputStream(fileName, true)) {
                FileLock lock = fout.getChannel().lock();
                DataOutputStream dout = new DataOutputStream(fout);
                dout.writeInt(data.length);
                dout.write(data);
                lock.release();
                dout.close();
            }
        } catch (IOException e) {
            System.out.println("WARNING: Unable to write to cache file '" + fileName + "'. Not caching.");
            e.printStackTrace();
        }
    }

    /**
     * Empties only the in-memory map; records already in the file come back on the next load.
     */
    public void clear() {
        super.clear();
    }

    public void addProperty(String name, Object value) {
        throw new RuntimeException("Properties not supported");
    }

    public void removeProperty(String name) {
        throw new RuntimeException("Properties not supported");
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Only later writes use the new name or read-only flag; the entries in memory are not
     * reloaded.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
