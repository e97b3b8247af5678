/*
 * Keeps the items in an access-ordered LinkedHashMap, so each get or put moves a key to the recent
 * end and eviction drops the least recently used one with its file. Setters create a missing item
 * through item(), while getters return a fresh empty one instead. Public calls lock the map, and
 * read and write keep its use order through the file.
 */
package com.eltefen.kahani.ranumondal;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached URIs, each with its CacheItem, least recently used first. One item more than the
 * size given drops the least recently used one and deletes its downloaded file. The map is saved
 * as a text file with one line an item: key, file name, downloaded, status and progress, split by
 * tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String relativePath, String path, boolean result);
    }

    /**
     * With size 0, each put evicts the entry it just added, so EMPTY never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order; 16 and 0.75 are the library's default
        // capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put: with size 2 holding a and b, putting c makes size() 3,
                // so a, the eldest, is removed and its file deleted if it was downloaded.
                if (size() <= size)
                    return false;

                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                // Items without a file name have no file to delete, and the listener hears only of
                // downloaded files.
                if (item.downloaded && item.fileName.length() > 0) {
                    String path = getFilePath(item);
                    boolean deleted = new File(path).delete();
                    if (listener != null)
                        listener.onDeleted(eldest.getKey(), path, deleted);
                }
                // The entry leaves the map even when the delete fails; the listener then gets
                // false.
                return true;
            }
        };
    }

    /** Found without a Context: the app's own folder on external storage. */
    public String getDirectory() {
        // The folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.eltefen.kahani.ranumondal/cache/audio").getPath();
    }

    /** The URI's last path segment, numbered when another item or file has that name already. */
    public synchronized String createFileName(String key) {
        // Example: a key ending in same.mp3, while another key's item holds same.mp3, gets
        // 1_same.mp3, then 2_same.mp3 if that is taken too. The name is not reserved: until
        // setFileName stores it, another call can return it again.
        String name = lastPathSegment(key);
        // A URI with no path segment, such as a bare host, falls back to audio.
        if (name.length() == 0)
            name = "audio";
        String fileName = name;
        for (int i = 1; isTaken(key, fileName); i++)
            fileName = i + "_" + name;
        return fileName;
    }

    private boolean isTaken(String key, String fileName) {
        // The first item holding the name decides, and the name counts as free when that item is
        // the key's own, even if the file exists; only a name no item holds is checked on disk.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (fileName.equals(entry.getValue().fileName))
                return !entry.getKey().equals(key);
        return new File(getDirectory(), fileName).exists();
    }

    private String getFilePath(CacheItem item) {
        // An empty file name gives an empty path, not the folder itself.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    public synchronized String getDisplayName(String key) {
        return getItem(key).displayName;
    }

    public synchronized CacheItem getItem(String key) {
        // This get counts as a use and moves the key to the recent end; contains does not.
        CacheItem item = items.get(key);
        // The empty item is new and never stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    private static String lastPathSegment(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    // the item of the key, created when it is missing
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // read does not store display names, so loaded items get theirs here too.
            item.displayName = lastPathSegment(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        // The listener runs on the caller's thread while the map's lock is held.
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Takes the entries of other over into this map, over any of the same key. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then other; putAll puts each entry again, so merged keys become most
        // recent, may evict older ones, and share their CacheItem objects with other.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Reads the app's private file of that name. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException, which passes the catch
        // below untouched so callers can tell it from a bad file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Limit -1 keeps trailing empty fields; a line with fewer than five fields, an
                // unknown status or a bad number throws a RuntimeException, turned into
                // IOException below.
                String[] fields = line.split("\t", -1);
                CacheItem item = map.item(fields[0]);
                item.fileName = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
        } catch (RuntimeException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }

    /** Writes the app's private file of that name, least recently used item first. */
    synchronized void write(Context context, String fileName) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded
                        + "\t" + item.status + "\t" + item.progress + "\n");
            }
        }
    }

}
