/*
 * Persists items of one class as JSON with Moshi. Each item is stored as <id>.json in an item
 * folder, and an index file holds the ids as a JSON list of strings, in list order. The
 * constructor creates the folders under the app files directory, lets subclasses adjust Moshi
 * through two hooks, builds the adapters and then loads. Add writes the item file and then the
 * index, while the removals delete item files and rewrite the index. Items are cast to
 * TransferStorage, whose id names both the file and the index entry.
 */
package app.persist;

import android.content.Context;

import com.weldavia.shared.client.transfer.TransferStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.squareup.moshi.Types;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.JsonAdapter;

import okio.BufferedSource;
import okio.BufferedSink;
import okio.Okio;
import okio.Buffer;

import app.log.Log2;

/**
 * Persist to json files in user files folder
 */
public abstract class ItemStore {

    // Adapter for the list of item ids stored in the index file
    private JsonAdapter indexSerializer;
    /**
     * Adapter for the item class passed to the constructor; it reads and writes each <id>.json
     * file.
     */
    private JsonAdapter itemSerializer;
    private File indexFile;
    private File itemDir;
    protected String name;
    /**
     * Raw list, newest first after add; load replaces it whole and release sets it to null.
     */
    protected List items;
    protected Context context;

    // Hook to adjust the builder before the adapters are created
    protected void configureBuilder(Moshi.Builder builder) {
    }

    /**
     * Called from the superclass constructor, so a subclass's own fields are not yet assigned when
     * this runs.
     */
    protected void configure(Moshi builder) {
    }

    /**
     * name is only the simple class name and appears only in log messages.
     */
    protected ItemStore(Context context, Class itemClass, String storeName, String indexFileName, String itemDirName) {
        this.context = context;
        this.name = itemClass.getSimpleName();

        File topDir = new File(this.context.getFilesDir(), storeName);
        if (!topDir.exists()) {
            Log2.debug("Persister", "creating " + this.name + " " + topDir.getAbsolutePath());
            topDir.mkdir();
        }
        this.indexFile = new File(topDir, indexFileName);  // holds list of item file names without .json extension

        // stores json items
        this.itemDir = new File(topDir, itemDirName);
        if (!this.itemDir.exists()) {
            Log2.debug("Persister", "creating " + this.name + " " + this.itemDir.getAbsolutePath());
            this.itemDir.mkdir();
        }

        Moshi.Builder builder = new Moshi.Builder();
        // Runs before build so anything the subclass adds to the builder is part of the Moshi used
        // for both adapters.
        configureBuilder(builder);

        Moshi op = builder.build();
        // configure here some options
        configure(op);

        // The index is read and written as List<String>.
        this.indexSerializer = op.adapter(Types.newParameterizedType(List.class, String.class));
        this.itemSerializer = op.adapter(itemClass);

        // Starts empty so a missing or unreadable index leaves an empty store; load only replaces
        // this list after the whole index is read.
        items = new ArrayList();
        load();
    }

    // returns any item type
    public static Object readValue(JsonAdapter adapter, InputStream input) throws IOException {
        // Closing the Okio buffer also closes the wrapped source and the stream passed in; an
        // error while closing is printed, not thrown.
        BufferedSource buff = null;
        try {
            buff = Okio.buffer(Okio.source(input));
            return adapter.fromJson(buff);
        } finally {
            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // reads a list
    private static List readList(JsonAdapter adapter, InputStream input) throws IOException {
        List ret;
        BufferedSource buff = null;
        try {
            buff = Okio.buffer(Okio.source(input));
            ret = (List) adapter.fromJson(buff);
        } finally {
            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static void writeValue(JsonAdapter adapter, Object obj, OutputStream output) throws IOException {
        // Serializes into an in-memory Buffer first and only then copies the bytes to output;
        // output is closed in every case, so callers pass a fresh stream.
        BufferedSink result = new Buffer();
        try {
            adapter.toJson(result, obj);
            result.buffer().writeTo(output);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // returns list of only item's ids
    private List collectIds() {
        // Ids keep the order of items, so the saved index keeps the newest-first order.
        List<String> idList = new ArrayList<>();
        for (TransferStorage item : (List<TransferStorage>) this.items) {
            idList.add(item.getId());
        }
        return idList;
    }

    public void add(TransferStorage item) {
        // Inserting at 0 puts the newest item first; saveItem's result is not checked, so the
        // index is rewritten either way.
        items.add(0, item);
        saveItem(item);
        saveIndex();
    }

    public void remove(TransferStorage item) {
        removeItem(item, true);
    }


    /**
     * Nothing happens unless the list held an equal item; passing saveIndex false lets a caller
     * remove several items and save the index once.
     */
    public void removeItem(TransferStorage item, boolean saveIndex) {
        if (item != null) {
            boolean ok = items.remove(item);
            if (ok) {
                String id = item.getId();
                File file = new File(itemDir, id + ".json");
                boolean deleted = file.delete();
                Log2.debug("Persister", file.getAbsolutePath() + " deleted=" + deleted + " " + ok);
                if (saveIndex) saveIndex();
            }
        }
    }

    /**
     * Does nothing when no item has this id.
     */
    public void removeById(String id) {
        TransferStorage item = findById(id);
        if (item != null) this.remove(item);
    }

    /**
     * Unlike removeItem, the file is deleted even when the item was not in the list; the index is
     * saved once at the end, even for an empty list.
     */
    public void removeAll(List item_list) {
        for (TransferStorage item : (List<TransferStorage>) item_list) {
            items.remove(item);
            String id = item.getId();
            Log2.debug("Persister", "notifyDelete item " + id);
            File file = new File(itemDir, id + ".json");
            boolean deleted = file.delete();
            Log2.debug("Persister", file.getAbsolutePath() + " deleted=" + deleted);
        }
        saveIndex();
    }

    /**
     * Linear scan that returns the first match, or null.
     */
    public TransferStorage findById(String id) {
        for (TransferStorage p : (List<TransferStorage>) items) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the internal list itself; changes made through it are not written until saveItem or
     * saveIndex runs.
     */
    public List getItems() {
        return items;
    }

    public int size2() {
        return items.size();
    }

    // Loads the index, then every item it lists; items that fail to load are skipped
    public void load() {
        // With no index file the current list is left as it is.
        if (this.indexFile.exists()) {
            try {
                List<String> ids = readList(this.indexSerializer, new FileInputStream(this.indexFile));
                Log2.debug("Persister", "Found " + ids.size() + " " + this.name);
                List local_items = new ArrayList<>();
                for (String id : ids) {
                    try {
                        File file = new File(itemDir, id + ".json");
                        // An item that fails to read is logged and skipped, so the list can be
                        // shorter than the index, which is not rewritten here.
                        TransferStorage item = (TransferStorage) readValue(this.itemSerializer, new FileInputStream(file));
                        local_items.add(item);
                    } catch (Exception e) {
                        Log2.error("Persister", "Load item " + this.name + " failed: " + e.toString());
                    }
                }
                // Set only after every id was tried; if the index itself fails, the earlier list
                // stays.
                this.items = local_items;
                Log2.debug("Persister", "Loaded " + local_items.size() + " " + this.name);
            } catch (Exception e) {
                Log2.errorWithThrowable("Persister", "Load index failed: " + e.toString(), e);
            }
        }
    }

    /**
     * The other methods use items, so none should be called after this.
     */
    public void release() {
        items = null;
        context = null;
    }

    // it will overwrite any existing file
    public boolean saveItem(TransferStorage item) {
        String id = item.getId();
        try {
            File file = new File(itemDir, id + ".json");
            Log2.debug("Persister", "save item to " + file.getAbsolutePath());
            // Any exception is logged and turned into a false result.
            writeValue(this.itemSerializer, item, new FileOutputStream(file));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error("Persister", "save item: " + id + " " + e.toString());
        }
        return false;
    }

    /**
     * Rewrites the whole index from the current list; failures are logged, not thrown.
     */
    public void saveIndex() {
        Log2.debug("Persister", "saveIndex " + this.name + " " + this.indexFile.getAbsolutePath());
        try {
            List ids = collectIds();
            writeValue(this.indexSerializer, ids, new FileOutputStream(this.indexFile));
        } catch (Exception e) {
            Log2.errorWithThrowable("Persister", "saveIndex failed: " + e.toString(), e);
        }
    }

}
