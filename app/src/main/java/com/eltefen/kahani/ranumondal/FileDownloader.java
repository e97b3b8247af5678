/*
 * Handles one download per intent on a worker thread: skip when allowed, request FROM_URI, refuse
 * bad replies, stream into TO_PATH with progress, and end with DOWNLOADED, CANCELLED or ERROR,
 * each carrying the request's extras.
 */
package com.eltefen.kahani.ranumondal;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Downloads FROM_URI into TO_PATH, reporting its start, progress and end. */
public class FileDownloader extends CacheWorkerService {

    private static final String BROADCAST = "com.eltefen.kahani.ranumondal.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file without OVERWRITE counts as done: DOWNLOADED is sent with no request
        // made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(BROADCAST + "DOWNLOADED", intent);
            return;
        }

        send(BROADCAST + "DOWNLOADING", intent);
        boolean written = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // getContentType may be null, which String.valueOf turns into "null"; parameters
                // are cut off, so "text/html; charset=utf-8" gives "text/html".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Example: 404 divides to 4 and is refused; refusal comes before the file is
                // opened, so an existing file stays untouched.
                if (code / 100 != 2 || refused != null && refused.contains(type))
                    throw new IOException("Refused reply " + code + " " + type);

                long total = connection.getContentLengthLong();
                long done = 0;
                // Set before the FileOutputStream is made, since opening it already creates or
                // truncates the file.
                written = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        // Checked after each read, so a stop during a blocking read takes effect
                        // only when that read returns.
                        if (stopped)
                            throw new InterruptedIOException("Cancelled");
                        out.write(buffer, 0, n);
                        done += n;
                        // A copy of the request, so the progress extras never reach the final
                        // broadcast.
                        send(BROADCAST + "PROGRESS", new Intent(intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                connection.disconnect();
            }
            send(BROADCAST + "DOWNLOADED", intent);
        } catch (IOException e) {
            // no partial file is left
            if (written)
                file.delete();
            // A stop arrives here as the InterruptedIOException above and is reported as cancelled
            // rather than as an error.
            if (stopped)
                send(BROADCAST + "CANCELLED", intent);
            else
                send(BROADCAST + "ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

}
