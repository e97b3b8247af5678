/*
 * Shared base of the loader, saver, updater and downloader: subclasses implement onHandleIntent,
 * check stopped during long work and report through send. Those built with foreground true post a
 * notification on every start, so each queued intent posts the same notification id again.
 */
package com.eltefen.kahani.ranumondal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the cache's worker services: each intent is handled on a worker thread, one at a
 * time, and the service stops itself when none is left. Results go out through
 * LocalBroadcastManager with the extras of the intent that asked for them.
 */
abstract class CacheWorkerService extends IntentService {

    static final String EXTRA = "com.eltefen.kahani.ranumondal.extra.";

    private final boolean foreground;
    /** Set once the service is stopped, so that work under way ends as cancelled. */
    volatile boolean stopped;

    CacheWorkerService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground at once.
        if (foreground)
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.status_saving))
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Written here on the main thread while onHandleIntent reads it on the worker thread,
        // which is why the field is volatile.
        stopped = true;
        super.onDestroy();
    }

    void send(String action, Intent request) {
        // putExtras copies every extra of the request, so receivers get FILENAME, KEY and the like
        // back alongside the result.
        Intent intent = new Intent(action).putExtras(request).addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
