/*
 * Keeps an in-memory map of cached audio items for one named cache file and starts downloads,
 * loads and saves of that map through separate services. Every change is reported as a local
 * broadcast. Callers use the AudioCacheApi methods or start commands handled in onStartCommand.
 * Downloads go to FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and
 * downloads that belong to other cache files go to AudioCacheUpdater. Four receivers registered in
 * onCreate take the results back, update cacheMap, the pending-download set and the foreground
 * count, and rebroadcast them under AudioCache actions. A load requested during a save waits in
 * pendingFileName until the save ends, and maps are shared by file name through a static registry.
 */
package com.eltefen.kahani.ranumondal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The four receivers are created and registered once in onCreate, guarded by null checks so a
     * receiver is never registered twice, and are unregistered and set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast helper and the status listener send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused for the start-of-download notification
     * and for every progress update, so each caller sets only the fields it changes before calling
     * build.
     */
    private NotificationCompat.Builder notificationBuilder;

/**
 * Name of the cache file the current cacheMap belongs to, empty until openCache runs. It is the
 * default target for SAVE_CACHE and LOAD_CACHE, and it is sent with each download as
 * AUDIO_CACHE_FILENAME so the downloader receiver can match results to the open file.
 */
String currentFileName = "";
/**
 * A load requested while a save was running, or empty when none is waiting. The saver receiver
 * starts it once the current save reports SAVED, CANCELLED or ERROR.
 */
private String pendingFileName = "";
/**
 * File whose save is running, or empty. startSaver sets it and refuses to start a second save of
 * the same name while it is set, and the saver receiver ignores results for any other name.
 */
private String savingFileName;
/**
 * File whose load is running, or empty. loadCache drops a repeated request for this name, and
 * loader results for other names are ignored unless they are merge-and-delete results.
 */
private String loadingFileName;
/**
 * Set on each status change and each accepted load, and compared with lastSaveTime by hasChanged.
 * Example: a change at 1000 and a save at 900 count as changed; after SAVED sets lastSaveTime to
 * 2000 they no longer do.
 */
private long lastChangeTime;
private long lastSaveTime;

/**
 * Counts the downloads that keep the service in the foreground. showForeground raises it for every
 * download call that is not already pending; that call lowers it again when it queued nothing. Each
 * terminal event (downloaded, cancelled, error) of a tracked key lowers it. Reaching zero saves the
 * cache and removes the foreground notification.
 */
private int activeDownloads;
/**
 * Keys whose download this service queued or saw reported as DOWNLOADING. The set is null rather
 * than empty when nothing is pending, so each removal site sets it back to null after removing the
 * last key.
 */
private Set<String> pendingDownloads;

/**
 * Static registry of maps by cache file name, shared by all instances and read through
 * getCacheMap. It is created as a ConcurrentHashMap on the first registration.
 */
private static Map<String, AudioCacheMap> cacheMaps;

/**
 * Turns a map's delete result into a DELETED broadcast, or into an error message that carries the
 * item key and the path that could not be deleted.
 */
private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {

    @Override
    public final void onDeleted(String relativePath, String path, boolean result) {
        if (result)
            broadcastDeleted(relativePath, path);
        else
            broadcastErrorMessage(relativePath, getString(R.string.unable_to_delete_file, path));
    }

};

/**
 * Starts as an empty map of the default size before any cache file is opened. onCreate replaces it
 * only if it is null or the shared EMPTY map, and then attaches the status listener.
 */
AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);

/**
 * Attached to every map this service makes current. Each status change marks the cache as changed
 * so the next saveIfChanged writes it, then rebroadcasts the change and forwards it to
 * statusListener.
 */
private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {

    @Override
    public final void onStatusChanged(String fileName, CacheItem.Status status) {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eltefen.kahani.ranumondal.extra.STATUS", status.name());
        intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
        // Copied to a local so the null check and the call see the same listener.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fileName, status);
    }

};
/**
 * Optional listener that receives each status change after the broadcast has been sent; it may be
 * null.
 */
private AudioCacheApi.StatusListener statusListener;

/**
 * Handles the three outcomes of a save started by startSaver. An outcome for the name in
 * savingFileName clears that name and then starts any load waiting in pendingFileName. Only SAVED
 * moves lastSaveTime, so after a cancelled or failed save hasChanged still reports the change.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.eltefen.kahani.ranumondal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");

            if (fileName != null && fileName.equals(savingFileName)) {
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                // Cleared before loadCache is called, otherwise loadCache would see a save still
                // running and defer the waiting load again.
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            return;
        }

        if ("com.eltefen.kahani.ranumondal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");

            if (fileName != null && fileName.equals(savingFileName)) {
                broadcastCancelled(fileName);
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            return;
        }

        if ("com.eltefen.kahani.ranumondal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");

            if (fileName != null && fileName.equals(savingFileName)) {
                broadcastError();
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

}

/**
 * Handles loader results. A result flagged MERGE_AND_DELETE folds that file's map into the current
 * cache instead of switching files. Any other result counts only when it names the current file or
 * the file being loaded.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");

            // An unflagged LOADED result calls openCache with merge true, which makes the
            // registered map for fileName current while keeping the entries of the map in use. It
            // then clears the pending and loading markers and announces the load.
            if (fileName != null && fileName.length() > 0)
                if (intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.MERGE_AND_DELETE", false)) {
                    // Only a successful merge counts as a change and is announced. With no
                    // registered map for the name, the current state is left as it was.
                    if (mergeAndDeleteWithCurrent(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
                    openCache(fileName, true);
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            return;
        }

        if ("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");
            if (fileName != null && fileName.equals(loadingFileName)) {
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
            return;
        }

        if ("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.MERGE_AND_DELETE", false);
            // A missing file in a merge-and-delete load is recorded under its notfound_ key in
            // preferences, and no error is broadcast for it.
            if (mergeAndDelete)
                markNotFound(AudioCacheService.this, fileName);
            else if (fileName != null && fileName.equals(loadingFileName)) {
                broadcastError();
                loadingFileName = "";
            }
            return;
        }

        if ("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.MERGE_AND_DELETE", false);
            // Errors from merge-and-delete loads are dropped without a broadcast; only the file
            // being loaded reports an error.
            if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                broadcastError();
                loadingFileName = "";
            }
        }
    }

}

/**
 * Handles results from AudioCacheUpdater, which records downloads that belong to other cache
 * files. On SAVED the autoplay intent is fired and DOWNLOADED is rebroadcast whether or not the
 * key is tracked; only a tracked key lowers the foreground count.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.eltefen.kahani.ranumondal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.KEY");

            if (key != null && key.length() > 0) {
                String path = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY", false);
                if (autoplay) {
                    // A cancelled PendingIntent is caught and ignored, so autoplay simply does not
                    // happen.
                    PendingIntent pIntent = intent.getParcelableExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY_INTENT");
                    if (pIntent != null) {
                        try {
                            pIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // An untracked key still gets its DOWNLOADED broadcast but leaves activeDownloads
                // alone, so the count falls only for keys this service counted.
                if (isPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);
                    activeDownloads--;

                    // The count is clamped at zero. The last finishing download saves the cache if
                    // it changed and removes the notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(key, path);
            }

            return;
        }

        if ("com.eltefen.kahani.ranumondal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.KEY");

            // Cancel and error matter only for tracked keys. They broadcast nothing here and only
            // release the key and its count.
            if (key != null && key.length() > 0 && isPending(key)) {

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

            return;
        }

        if ("com.eltefen.kahani.ranumondal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.KEY");

            if (key != null && key.length() > 0 && isPending(key)) {

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

}

/**
 * Handles FileDownloader events. An event counts when it names the open cache file or its key is
 * in the current map, and a DOWNLOADED event for another file is also passed to AudioCacheUpdater.
 * Each terminal event updates the item status, removes the key from pendingDownloads and lowers
 * activeDownloads when the key was tracked or belongs to the current file.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String cacheFileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.AUDIO_CACHE_FILENAME");
        // true when the download belongs to the cache file that is currently open
        boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

        if ("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");

            // DOWNLOADING adds the key to pendingDownloads, so its later terminal event is treated
            // as tracked.
            if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.contains(key))) {
                String path = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH");

                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                trackDownload(key);
                broadcastDownloading(key, path);
            }
        }

        if ("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");

            if (key != null && key.length() > 0) {

                if (forCurrentFile || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH");

                    // The flag is set before the status, so anything reacting to the DOWNLOADED
                    // status change already finds the item marked available.
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pIntent = intent.getParcelableExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY_INTENT");
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Must be read before the key leaves pendingDownloads below; a tracked key
                    // read afterwards would look untracked and never release its count.
                    boolean wasPending = forCurrentFile || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    if (wasPending) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This is also reached when the key matched the current map by key alone, because
                // only the cache file name decides the hand-off, so such a download updates both
                // maps.
                if (!forCurrentFile) {
                    String path = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH");

                    // the download belongs to another cache file: let the updater record it there
                    if (cacheFileName != null && !cacheFileName.isEmpty()
                            && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {

                        // The updater receives every extra of the downloader event, autoplay ones
                        // included, plus the cache file, key and path. Its results arrive in
                        // AudioCacheUpdaterReceiver.
                        Intent updaterIntent = new Intent("com.eltefen.kahani.ranumondal.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.eltefen.kahani.ranumondal.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.eltefen.kahani.ranumondal.extra.KEY", key);
                        updaterIntent.putExtra("com.eltefen.kahani.ranumondal.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                    }

                }
            }
            return;
        }

        // Only the notification changes here; the item's progress in the map is not updated.
        if ("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");

            if (key != null && key.length() > 0
                    && (forCurrentFile || cacheMap.contains(key))) {
                long progress = intent.getLongExtra("com.eltefen.kahani.ranumondal.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.eltefen.kahani.ranumondal.extra.TOTAL_BYTES", 0);

                String path = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH");
                String fileName = "";

                // Shows the last path segment, splitting on '/' or else on '\\'. Example: TO_PATH
                // /data/cache/a.mp3 gives a.mp3. A path with no separator is shown whole, and a
                // null path shows empty text.
                if (path != null) {
                    int pos = path.lastIndexOf('/');
                    if (pos < 0)
                        pos = path.lastIndexOf('\\');
                    if (pos < 0)
                        fileName = path;
                    else
                        fileName = path.substring(pos + 1);
                }

                // Both byte counts are cast to int for setProgress, and missing extras default to
                // 0.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posted under the same id as the foreground notification, so it replaces that
                // notification's content instead of adding a new one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            return;
        }

        if ("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");

            if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.contains(key))) {

                // The status is set for any matching key, but the count is released only for
                // tracked keys or the current file.
                cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                if (forCurrentFile || isPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            return;
        }

        if ("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");

            if (key != null && key.length() > 0
                    && (forCurrentFile || cacheMap.contains(key))) {
                cacheMap.setStatus(key, CacheItem.Status.ERROR);

                // A message from the downloader is sent as its own ERROR broadcast without a FILE
                // extra. Without a message the generic error is sent instead.
                String message = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.eltefen.kahani.ranumondal.extra.ERROR_MESSAGE", message);
                    localBroadcast.sendBroadcast(errorIntent);
                } else
                    broadcastError();

                if (forCurrentFile || isPending(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}

/**
 * Each broadcast helper below sends one local broadcast with CATEGORY_DEFAULT, so a listening
 * filter must include that category. FILENAME names a cache file, while FROM_URI and TO_PATH name
 * an item and its local file.
 */
void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILENAME", fileName);
    localBroadcast.sendBroadcast(intent);
}

/**
 * The builder is kept and shared, so values set by one caller stay until another caller changes
 * them. The audio_cache channel it uses is created in onCreate on API 26 and later.
 */
private NotificationCompat.Builder getNotificationBuilder() {

    if (notificationBuilder == null)
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

    return notificationBuilder;
}

/**
 * Each call adds one to activeDownloads, which download takes back when it queues nothing. The
 * notification stays until the count returns to zero.
 */
private void showForeground(Notification notification) {
    activeDownloads++;
    // Every call uses the same notification id, so repeated calls replace the foreground
    // notification rather than adding new ones.
    startForeground(R.id.audio_download_notification, notification);
}

void broadcastDownloading(String fromUri, String targetFilePath) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI", fromUri);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH", targetFilePath);
    localBroadcast.sendBroadcast(intent);
}

void broadcastDownloaded(String fromUri, String targetFilePath) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI", fromUri);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH", targetFilePath);
    localBroadcast.sendBroadcast(intent);
}

void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILENAME", fileName);
    localBroadcast.sendBroadcast(intent);
}

void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILENAME", fileName);
    localBroadcast.sendBroadcast(intent);
}

/**
 * Carries an empty FILE extra and no ERROR_MESSAGE extra.
 */
void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILE", "");
    localBroadcast.sendBroadcast(intent);
}

/**
 * Unlike broadcastError, it names the item in FILE and carries a readable message.
 */
void broadcastErrorMessage(String fileName, String message) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILE", fileName);
    localBroadcast.sendBroadcast(intent);
}

/**
 * Sent by download when a request that does not overwrite finds the file already present; no
 * download follows.
 */
void broadcastAlreadyInCache(String fromUri, String targetFilePath) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI", fromUri);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH", targetFilePath);
    localBroadcast.sendBroadcast(intent);
}

void broadcastDeleted(String fromUri, String targetFilePath) {
    Intent intent = new Intent();
    intent.setAction("com.eltefen.kahani.ranumondal.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI", fromUri);
    intent.putExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH", targetFilePath);
    localBroadcast.sendBroadcast(intent);
}

/**
 * Saves the current map under currentFileName only if a status change or an accepted load happened
 * after the last successful save. With an empty currentFileName, startSaver does nothing.
 */
private void saveIfChanged() {

    if (hasChanged())
        startSaver(currentFileName, cacheMap);
}

// the cache changed since it was last saved
private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
}

    /**
     * Capacity passed to each new AudioCacheMap this service creates.
     */
    public static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The set ignores duplicates, so tracking a key twice still leaves one entry and one terminal
     * event removes it.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * A null key and a null set both read as not pending, which sends download with a null uri
     * down its non-pending path.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A null map removes the name's entry, and a null or empty name is ignored. Example:
     * registerCacheMap("a", null) drops "a", after which getCacheMap("a") returns null.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * The map is registered under fileName before the saver is started with only that name in the
     * intent. savingFileName is set before the start, so a second request for the same file is
     * refused until the saver receiver clears it.
     */
    private void startSaver(String fileName, AudioCacheMap map) {

        if (fileName != null && fileName.length() > 0
                && map != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Makes the loaded cache map the current one, merging the previous current map into it,
    // then deletes the loaded file.
    private boolean mergeAndDeleteWithCurrent(String fileName) {
        boolean result = false;

        // Returns false for an empty name, for the current file's own name, or for a name with no
        // registered map.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(fileName);

            if (map != null) {
                map.deleteListener = cacheMapListener;
                map.statusListener = cacheStatusListener;
                if (map != cacheMap && cacheMap != null)
                    map.merge(cacheMap);
                cacheMap = map;
                // The merged map is registered under the current file name, so it keeps serving
                // the open file while the loaded file's own entry is removed below.
                registerCacheMap(currentFileName, cacheMap);

                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                // Deletion runs through FileDeleter and its result is not used. The file is marked
                // not found whether or not it existed.
                if (file.exists())

                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean status) {
                        }
                    }).execute(path);
                markNotFound(AudioCacheService.this, fileName);
                result = true;

                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);
            }
        }

        return result;
    }

    /**
     * Records true under notfound_ plus the name in the AudioCacheService preferences. apply
     * writes the value asynchronously, and a null or empty name records nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later the channel must exist before any audio_cache notification is
        // posted. It has low importance, no lights, vibration or badge, and is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally leaves a map here already; it is replaced only when
        // missing or when it is the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.eltefen.kahani.ranumondal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eltefen.kahani.ranumondal.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.eltefen.kahani.ranumondal.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.eltefen.kahani.ranumondal.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Resetting the save and load markers to empty means no save or load is considered
                // running when the service starts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eltefen.kahani.ranumondal.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.eltefen.kahani.ranumondal.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.eltefen.kahani.ranumondal.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no later result can change state once teardown has
        // begun.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final write of any unsaved change happens in the saver service, not in this one.
        saveIfChanged();

        // Listeners are detached because the map can stay in the static registry after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads only its own extras, and START only brings the service up.
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();

        if (action.equals("com.eltefen.kahani.ranumondal.AudioCache.action.START")) {
        } else if (action.equals("com.eltefen.kahani.ranumondal.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");

            // An empty FILENAME falls back to the open file. With no file open, fileName stays
            // empty and the save does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.ONLY_IF_CHANGED", false);

            // ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
            // save.
            if (!onlyIfChanged || hasChanged())
                saveFile(fileName);
        } else if (action.equals("com.eltefen.kahani.ranumondal.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        } else if (action.equals("com.eltefen.kahani.ranumondal.AudioCache.action.SET_ITEM")) {
            String key = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");
            String status = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.STATUS");
            // The STATUS string must equal a Status enum name exactly. An unknown name or an empty
            // key changes nothing.
            for (CacheItem.Status value : CacheItem.Status.values())
                if (key != null && key.length() > 0 && value.name().equals(status))
                    setItemStatus(key, value);
        } else if (action.equals("com.eltefen.kahani.ranumondal.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.eltefen.kahani.ranumondal.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * A plain download without overwrite or autoplay.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        boolean result = false;

        // Returns false unless a map exists, the key is non-empty and the item is marked
        // downloaded. true means a deletion was started or the item was only unmarked, not that
        // the file is already gone.
        if (cacheMap != null
                && key != null && key.length() > 0
                && cacheMap.isDownloaded(key)) {
            final AudioCacheMap map = cacheMap;
            final String fileName = cacheMap.getFilePath(key);

            if (fileName != null && fileName.length() > 0)
                if (new File(fileName).exists()) {

                    // The callback runs when FileDeleter finishes and updates the captured map,
                    // which may no longer be the current one by then.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean status) {
                            if (status) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, fileName);
                            } else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                        }
                    }).execute(fileName);

                } else {

                    // A file that is already gone is only unmarked and set back to READY, with no
                    // DELETED broadcast.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }

            result = true;
        }

        return result;
    }

    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final boolean isAvailable(String key) {
        return cacheMap != null && cacheMap.isDownloaded(key);
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getDisplayName(String key) {
        return cacheMap != null ? cacheMap.getDisplayName(key) : "";
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, value);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }

    /**
     * Returns true when the key is already pending, the file is already present, or a download was
     * queued. It returns false with no map, no uri or no connection. Each call for a key that is
     * not pending raises activeDownloads through showForeground and lowers it again at the end if
     * nothing was queued.
     */
    public final boolean download(final String fromUri,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {

        boolean result = false;

        // A repeated request for a pending key adds no count and starts no second download.
        if (isPending(fromUri))
            result = true;
        else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The notification is shown before the checks, so even a request that queues nothing
            // enters the foreground briefly.
            showForeground(notification);

            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

                // Example: without overwrite, an item marked downloaded whose file exists gives
                // ALREADY_IN_CACHE and true. If the file is missing, the request falls through to
                // a new download.
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    String targetFilePath = cacheMap.getFilePath(fromUri);
                    result = new File(targetFilePath).exists();
                    if (result) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, targetFilePath);
                    }
                }

                // Without a connection the item keeps its status and false is returned.
                if (!result && ConnectivityChecker.isAvailable()) {
                    result = true;
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // The directory is created and the item given a new file name before the
                    // target path is read for the intent.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String fileName = cacheMap.createFileName(fromUri);
                    cacheMap.setFileName(fromUri, fileName);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.eltefen.kahani.ranumondal.extra.FROM_URI", fromUri);
                    intent.putExtra("com.eltefen.kahani.ranumondal.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.eltefen.kahani.ranumondal.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY", autoplay);
                    // The current file name lets the downloader receiver tell whether a result
                    // belongs to the open cache.
                    intent.putExtra("com.eltefen.kahani.ranumondal.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.eltefen.kahani.ranumondal.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.eltefen.kahani.ranumondal.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // OVERWRITE is always sent as false; the overwrite argument only decides above
                    // whether an existing file may be reused.
                    intent.putExtra("com.eltefen.kahani.ranumondal.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    // An HTML response is listed as unacceptable to the downloader.
                    intent.putStringArrayListExtra("com.eltefen.kahani.ranumondal.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // Tracked right after the start, so the check below sees the key as pending
                    // and keeps this call's count for the terminal event.
                    trackDownload(fromUri);
                }
            }

            // Nothing was queued, so no terminal event will take back this call's count.
            if (!isPending(fromUri)) {
                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }

        return result;
    }

    public final String getCachePath() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * With no registered map for the name, a new empty map is registered and made current and a
     * load is requested; its LOADED result calls openCache again for the same name. With a
     * registered map, that map gets this service's listeners and becomes current.
     */
    final void openCache(String fileName, boolean merge) {

        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            map.deleteListener = cacheMapListener;
            map.statusListener = cacheStatusListener;
            // merge true keeps the entries of the map in use by merging them into the registered one.
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }

        // Set even when a load was only requested, so the loader receiver accepts the later LOADED
        // result for this name.
        currentFileName = fileName;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    void saveFile(String cacheFileName) {
        startSaver(cacheFileName, cacheMap);
    }

    void loadCache(String cacheFileName) {

        // A repeated request for the file already loading is dropped.
        if (cacheFileName != null && cacheFileName.length() > 0
                && !cacheFileName.equals(loadingFileName)) {
            // While a save runs, the load waits; the saver receiver starts it when the save ends.
            if (savingFileName != null && savingFileName.length() > 0) {
                pendingFileName = cacheFileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.eltefen.kahani.ranumondal.extra.FILENAME", cacheFileName);
            // Set before startService, so the loader's results for this name are accepted.
            loadingFileName = cacheFileName;
            startService(intent);
            // Clears the waiting entry when the load that was deferred is the one now starting.
            if (cacheFileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

}
