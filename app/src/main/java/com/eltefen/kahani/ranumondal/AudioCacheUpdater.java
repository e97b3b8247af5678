/*
 * Marks a finished download in the registered map or, failing that, in the map read from disk,
 * then writes it back, as a foreground service that always answers with one broadcast.
 */
package com.eltefen.kahani.ranumondal;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer open: KEY is marked
 * downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, open or on disk.
 */
public class AudioCacheUpdater extends CacheWorkerService {

    private static final String BROADCAST = "com.eltefen.kahani.ranumondal.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String event = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // When the map is neither registered nor on disk, nothing is written and the event
            // stays CANCELLED.
            if (map == null && getFileStreamPath(fileName).exists())
                map = AudioCacheMap.read(this, fileName);
            if (map != null) {
                map.setDownloaded(key, true);
                // Only the name is stored, since items hold names relative to the cache folder: a
                // PATH ending in audio/1_same.mp3 stores 1_same.mp3.
                map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, fileName);
                event = "SAVED";
            }
        } catch (IOException e) {
            event = "ERROR";
        }
        send(BROADCAST + event, intent);
    }

}
