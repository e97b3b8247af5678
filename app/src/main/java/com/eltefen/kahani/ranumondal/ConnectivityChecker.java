/*
 * A receiver for connectivity broadcasts whose static flag any thread may read; the flag lives as
 * long as the process, not one receiver instance.
 */
package com.eltefen.kahani.ranumondal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/** Keeps the last connectivity state that the system reported; available until told otherwise. */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra counts as connected.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }

}
