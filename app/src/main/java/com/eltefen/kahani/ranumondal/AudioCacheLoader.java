/*
 * Parses the named private cache file on a worker thread, registers the map under that name, and
 * always ends with one broadcast of the outcome.
 */
package com.eltefen.kahani.ranumondal;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache file FILENAME and registers its map with AudioCacheService under that name. */
public class AudioCacheLoader extends CacheWorkerService {

    private static final String BROADCAST = "com.eltefen.kahani.ranumondal.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String event = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            // A stop during the read drops the map, and the event stays CANCELLED.
            if (!stopped) {
                AudioCacheService.registerCacheMap(fileName, map);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        send(BROADCAST + event, intent);
    }

}
