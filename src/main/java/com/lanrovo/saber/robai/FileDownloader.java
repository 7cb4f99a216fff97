/*
 * Downloads one URI to a file path per intent on the service's worker thread, reporting each stage
 * by local broadcast: DOWNLOADING before connecting, PROGRESS after each buffer written, then
 * DOWNLOADED or ERROR. HTTP codes of 400 or more and content types starting with a listed prefix
 * are thrown as IOExceptions, so every failure reaches one handler that deletes the file and sends
 * ERROR with the exception message. Each broadcast copies the request's extras so a receiver can
 * match it to its request.
 */
package com.lanrovo.saber.robai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI");
        // A missing TO_PATH extra makes the File constructor throw NullPointerException before any
        // broadcast is sent.
        File file = new File(intent.getStringExtra("com.lanrovo.saber.robai.extra.TO_PATH"));
        broadcast(intent, "com.lanrovo.saber.robai.FileDownloader.broadcast.DOWNLOADING");
        try {
            URLConnection connection = new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.lanrovo.saber.robai.extra.ACCEPT_HEADER");
            // The header must be set before getResponseCode connects, since setting it afterwards
            // throws IllegalStateException.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Example: a 404 response becomes the message "HTTP 404: " followed by the URI.
                if (code >= 400) throw new IOException("HTTP " + code + ": " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanrovo.saber.robai.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String item : unacceptable) {
                    // Matching is by prefix, so an entry "text/" rejects "text/html;
                    // charset=utf-8".
                    if (type.startsWith(item)) throw new IOException("Unacceptable type " + type + ": " + uri);
                }
            }
            // getContentLength gives -1 when the length is unknown, and that value is sent as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The loop ends when read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One broadcast per chunk of at most 8192 bytes, so a 1048576-byte file sends
                    // at least 128 PROGRESS broadcasts.
                    Intent result = broadcastIntent(intent, "com.lanrovo.saber.robai.FileDownloader.broadcast.PROGRESS");
                    result.putExtra("com.lanrovo.saber.robai.extra.PROGRESS_BYTES", progress);
                    result.putExtra("com.lanrovo.saber.robai.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                }
            } finally {
                // Both streams are closed in finally so the file handle is released before the
                // catch block deletes the file.
                out.close();
                in.close();
            }
            broadcast(intent, "com.lanrovo.saber.robai.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            // This also runs for failures before the file was opened, so any file already at the
            // path is removed.
            file.delete();
            Intent result = broadcastIntent(intent, "com.lanrovo.saber.robai.FileDownloader.broadcast.ERROR");
            // The message is whatever the exception carried, such as the HTTP or type text built
            // above, and may be null.
            result.putExtra("com.lanrovo.saber.robai.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    // Each broadcast carries all of the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...
    private static Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, since every category on
        // the intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, action));
    }
}
