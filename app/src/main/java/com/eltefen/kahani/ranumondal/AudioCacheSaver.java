/*
 * Runs on a worker thread as a foreground service, writes the registered map to its private file,
 * and always answers with one broadcast of the outcome.
 */
package com.eltefen.kahani.ranumondal;

import android.content.Intent;

import java.io.IOException;

/** Writes the map registered with AudioCacheService under FILENAME to the cache file of that name. */
public class AudioCacheSaver extends CacheWorkerService {

    private static final String BROADCAST = "com.eltefen.kahani.ranumondal.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String event = "CANCELLED";
        try {
            // With no map registered under that name, nothing is written and the event stays
            // CANCELLED.
            if (map != null) {
                map.write(this, fileName);
                event = "SAVED";
            }
        } catch (IOException e) {
            event = "ERROR";
        }
        send(BROADCAST + event, intent);
    }

}
