package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ru.belrivex.mobile.MainCanvas;

/**
 * Layout of the "Cache" store: record 1 holds the index count in its first byte, index i lives at
 * record i + 2, and later records hold image bytes.
 */
public final class ImageCache implements Runnable {

    private boolean ready;
    private boolean running;
    private long usedMemory;
    private long memoryLimit;
    private boolean saveRequested;
    private boolean flushRequested;

    private static ImageCache instance;
    private static RecordStore recordStore;

    private static Vector dirtyIndices;
    private static TimedSlotStore[] cacheIndex;

    private static Vector pendingUrls;
    private static Hashtable pendingData;
    private static Vector pendingListeners;
    private static Hashtable imagesByKey;

    /**
     * Returns the singleton instance, creating it on first call (lazy init).
     * Used wherever the app requests an image from the cache.
     */
    public static ImageCache getInstance() {
        if (instance != null) return instance;
        return instance = new ImageCache();
    }

    /**
     * Constructor: ImageCache
     * Initializes storages and state flags, opens (or creates) the "Cache" record store,
     * sets the memory limit to half of the free memory and starts a background thread
     * to sync index and data.
     */
    private ImageCache() {
        running = true;
        flushRequested = false;
        ready = false;
        memoryLimit = 0L;
        usedMemory = 0L;
        saveRequested = false;
        try {
            imagesByKey = new Hashtable();
            pendingData = new Hashtable();
            pendingUrls = new Vector();
            pendingListeners = new Vector();
            dirtyIndices = new Vector();
            recordStore = openStore();
            ready = true;
            // The limit is fixed at half the free heap at creation: 4,000,000 free bytes give
            // 2,000,000.
            memoryLimit = Runtime.getRuntime().freeMemory() >> 1;
            new Thread(this).start();
            GraphicsHelper.pause(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the RMS RecordStore named "Cache".
     * If first open works, enumerates all records once for validation.
     * If anything fails (corrupt store), closes, deletes the store, and reopens a fresh empty one.
     * Catches and prints exceptions but does not propagate.
     */
    private static RecordStore openStore() {
        RecordStore store = null;
        try {
            // Walking every record id serves as a read check; any exception leads to deleting and
            // recreating an empty store. Returns null if recreating fails too.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("Cache", true)).enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) enumeration.nextRecordId();
            enumeration.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (store != null) store.closeRecordStore();
                store = null;
                RecordStore.deleteRecordStore("Cache");
                GraphicsHelper.pause(100);
                store = RecordStore.openRecordStore("Cache", true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return store;
    }

    /**
     * Resets the cache by clearing dirty/pending data, closing and deleting the store,
     * reopening it, and recreating the index store.
     * Silently ignores exceptions if the store doesn't exist or is already closed.
     */
    public static void reset() {
        try {
            if (recordStore != null) {
                dirtyIndices.removeAllElements();
                pendingData.clear();
                recordStore.closeRecordStore();
                // Deleting first makes record ids restart at 1, so createStore puts the config at
                // id 1 and the indexes at 2 to 17, as run expects.
                RecordStore.deleteRecordStore("Cache");
                recordStore = openStore();
                createStore();
            } else RecordStore.deleteRecordStore("Cache");
        } catch (Exception e) {
        }
    }

    /** Creates the initial index records in the record store.
     * Writes a configuration record with 16 index slots,
     * then adds each TimedSlotStore as its own record.
     * Closes and reopens the store to flush to disk.
     */
    private static void createStore() {
        try {
            cacheIndex = new TimedSlotStore[16];
            // Only the first byte, the index count 16, is read back by run.
            recordStore.addRecord(new byte[]{16, 0, 0, 0, 0}, 0, 5);
            for (int i = 0; i < 16; i++) {
                cacheIndex[i] = new TimedSlotStore(25);
                byte[] b = cacheIndex[i].getData();
                recordStore.addRecord(b, 0, b.length);
            }
            recordStore.closeRecordStore();
            GraphicsHelper.pause(100);
            recordStore = openStore();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the RMS record id for the given image id in the index
     * and reads that record. Returns null when not found.
     */
    private static byte[] readRecord(int imageId) {
        // The first index reporting a positive record id wins; 0 or less means the image is not
        // stored, as for every image while the worker has not read the index yet.
        int slot = 0;
        byte[] data = null;
        for (int i = 0; cacheIndex != null && i < cacheIndex.length; i++) {
            if ((slot = cacheIndex[i].getValue(imageId)) > 0) break;
        }
        if (slot > 0) {
            try {
                data = recordStore.getRecord(slot);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Writes (or appends) a record to the RecordStore.
     * If recordId > 0 — updates; otherwise — adds new record and returns the new id.
     * Errors (e.g. store full) are silently ignored.
     */
    private static int writeRecord(int recordId, byte[] data) {
        // When an add fails, the result stays 0, and callers store that as the record id.
        int result = recordId;
        try {
            if (recordId > 0) {
                recordStore.setRecord(recordId, data, 0, data.length);
            } else {
                result = recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the cached image for the given URL.
     * 1) Returns null if the URL is null or empty.
     * 2) Checks in-memory hashtable (key includes the size suffix if a size is given).
     * 3) Tries reading the file from local jar assets (jar://... URLs).
     * 4) Tries reading bytes from on-disk store (readRecord).
     * 5) If not available locally, enqueues a request by pushing URL (and size) into pending lists.
     */
    public final Image getImage(String url, Drawable drawable) {
        return this.getImage(url, drawable, 0, 0);
    }

    public final Image getImage(String url, Drawable listener, int width, int height) {
        Image image = null;
        if (url == null || url.trim().equals("")) return null;
        // Sized requests get their own key: "a.png" at 32 by 16 becomes "a.png?32x16", so each
        // size is cached separately.
        String temp = width <= 0 && height <= 0 ? url : new StringBuffer().append(url).append("?").append(width).append("x").append(height).toString();
        Integer key = new Integer(temp.hashCode());
        if (imagesByKey.containsKey(key)) {
            image = (Image) imagesByKey.get(key);
        } else if (url.startsWith("jar://")) {
            try {
                image = Image.createImage(url.substring(6));
                imagesByKey.put(key, image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            byte[] data;
            if ((data = readRecord(temp.hashCode())) != null) {
                image = Image.createImage(data, 0, data.length);
                imagesByKey.put(key, image);
            } else {
                int h = height;
                int w = width;
                Drawable target = listener;
                String requestUrl = url;
                // pendingUrls holds pairs: a URL, then an int[]{width, height}. An unsized URL
                // already queued is not queued again; sized requests always are. The pair is
                // added under the lock run() sends under, so no URL goes without its size.
                synchronized (pendingUrls) {
                    if (!pendingUrls.contains(requestUrl) || w > 0 || h > 0) {
                        pendingUrls.addElement(requestUrl);
                        pendingUrls.addElement((new int[]{w, h}));
                    }
                }
                // The listener is queued even when its URL was already pending, so several
                // listeners can wait on one download.
                pendingListeners.addElement(target);
            }
        }
        return image;
    }

    public final void requestFlush() {
        flushRequested = true;
    }

    public final void requestSave() {
        saveRequested = true;
    }

    /**
     * Called when an image has been (downloaded) loaded.
     * 1. If data is null — ignores the call (no-op).
     * 2. Attempts to decode bytes into an Image (on failure the image stays null).
     * 3. Computes an estimated memory cost: image area * 2.
     * 4. If adding estimated cost would exceed memoryLimit, clears the in-memory hash.
     * 5. Iterates pending listeners vector:
     * - For each listener, calls matchesHash(id).
     * - If it matches, invokes listener.onImageLoaded(id, image, data),
     * - Puts decoded image (if not null) into imagesByKey.
     * - Adds estimated mem to usedMemory the first time, and removes the listener from pending.
     * - Back up index when listener removed so next element not skipped.
     */
    public final void onImageLoaded(int imageId, byte[] data) {
        if (data == null) return;
        Image image;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            image = null;
        }
        // Counts 2 bytes per pixel: a 100 by 50 image counts as 10,000.
        long estimatedMemory = image != null ? image.getWidth() * image.getHeight() << 1 : 0L;
        // Crossing the limit drops every in-memory image, not just some.
        if (usedMemory + estimatedMemory > memoryLimit) {
            imagesByKey.clear();
            usedMemory = 0L;
        }
        for (int j = 0; j < pendingListeners.size(); j++) {
            Drawable listener;
            if ((listener = (Drawable) pendingListeners.elementAt(j)).matchesHash(imageId)) {
                listener.onImageLoaded(imageId, image, data);
                // The memory is counted once, when the image first goes into memory.
                if (image != null && imagesByKey.put(new Integer(imageId), image) == null) usedMemory += estimatedMemory;
                // Steps back after removal so the element shifted into position j is not skipped.
                pendingListeners.removeElementAt(j--);
            }
        }
    }

    /**
     * Public entry to queue image bytes for saving.
     * Synchronizes pendingData and puts the data under the image's id key.
     * The background run() thread persists queued data to disk when a save is requested.
     */
    public static void storeData(int imageId, byte[] imageData) {
        synchronized (pendingData) {
            pendingData.put(new Integer(imageId), imageData);
        }
    }


    /**
     * Background worker that:
     * 1. Initializes or reads existing index/config from the record store.
     * 2. Runs a loop while the system runs and not requested to exit:
     * - If flush requested, sends pending requests.
     * - Writes pending data to index slots (first tries to reuse slots already present,
     * then adds a new record)
     * - Persists dirty index records back to the store (batched by index slot)
     * - Sleeps at certain intervals to give other threads CPU.
     * 3. On exit, closes the record store.
     */
    public final void run() {
        if (ready) {
            try {
                if (recordStore.getNumRecords() > 0) {
                    byte[] b;
                    if ((b = recordStore.getRecord(1)) != null && b.length > 0) {
                        // b[0] is a signed byte, so this count tops out at 127 indexes.
                        cacheIndex = new TimedSlotStore[b[0]];
                        for (int i = 0; i < cacheIndex.length; i++)
                            cacheIndex[i] = new TimedSlotStore(recordStore.getRecord(i + 2));
                    } else
                        createStore();
                } else
                    createStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (!MainCanvas.exitRequested && running) {
            synchronized (pendingUrls) {
                if (flushRequested && pendingUrls.size() > 0) {
                    PacketWriter w = new PacketWriter((short) 400);
                    // Packet type 400. The count is half the vector size because each request is a
                    // URL plus its size entry. Each size goes out as a 0 byte, or as a 1 byte
                    // followed by width and height ints.
                    w.writeShort((short) (pendingUrls.size() >> 1));
                    for (int i = 0; i < pendingUrls.size(); i++) {
                        Object e;
                        if ((e = pendingUrls.elementAt(i)) instanceof String) w.writeString((String) e);
                        else {
                            int[] size;
                            if ((size = (int[]) e)[0] <= 0 && size[1] <= 0) w.writeByte((byte) 0);
                            else {
                                w.writeByte((byte) 1);
                                w.writeInt(size[0]);
                                w.writeInt(size[1]);
                            }
                        }
                    }
                    PacketSender.enqueue(w);
                    pendingUrls.removeAllElements();
                    flushRequested = false;
                } else if (flushRequested) {
                    flushRequested = false;
                }
            }
            // isEmpty is checked without the lock, and saveRequested stays set until there is data
            // to write.
            if (saveRequested && !pendingData.isEmpty()) {
                synchronized (pendingData) {
                    Enumeration enumeration = pendingData.keys();
                    l1:
                    while (enumeration.hasMoreElements()) {
                        Integer key = (Integer) enumeration.nextElement();
                        byte[] data = (byte[]) pendingData.get(key);
                        int imageId = key;
                        // First choice is an index with released slots, writing over the record
                        // id its findReleasedValue reports. Otherwise a new record goes to the
                        // first index with free room. With no room anywhere, the data is dropped
                        // along with the rest of pendingData.
                        for (int j = 0; j < cacheIndex.length; j++) {
                            if (cacheIndex[j].getReleasedCount() > 0) {
                                int slot;
                                writeRecord(slot = cacheIndex[j].findReleasedValue(), data);
                                cacheIndex[j].allocate(imageId, slot, data.length);
                                dirtyIndices.addElement(new Integer(j));
                                continue l1;
                            }
                        }
                        for (int j = 0; j < cacheIndex.length; j++) {
                            if (cacheIndex[j].getFreeCount() > 0) {
                                int recordId = writeRecord(0, data);
                                cacheIndex[j].allocate(imageId, recordId, data.length);
                                dirtyIndices.addElement(new Integer(j));
                                break;
                            }
                        }
                    }
                    // Cleared whether or not every entry found a slot.
                    pendingData.clear();
                    saveRequested = false;
                }
            }
            GraphicsHelper.pause(10);
            synchronized (dirtyIndices) {
                int lastIndex = -1;
                for (int j = 0; j < dirtyIndices.size(); j++) {
                    int index;
                    // Only consecutive repeats are skipped, so an index dirtied twice with another
                    // in between is written twice.
                    if ((index = ((Integer) dirtyIndices.elementAt(j)).intValue()) != lastIndex) {
                        byte[] data = cacheIndex[index].getData();
                        try {
                            recordStore.setRecord(index + 2, data, 0, data.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lastIndex = index;
                    }
                }
                dirtyIndices.removeAllElements();
                GraphicsHelper.pause(10);
            }
            // Each pass pauses about 520 ms in total, so flush and save requests take effect on
            // the next pass.
            GraphicsHelper.pause(500);
        }
        // Reached only after the loop ends through exitRequested or stop.
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e2) {
        }
    }

    public final void stop() {
        running = false;
        try {
            if (recordStore != null) recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
