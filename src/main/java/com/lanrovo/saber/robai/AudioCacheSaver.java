/*
 * Writes a cache map registered with AudioCacheService to the app's private file storage while
 * running as a foreground service, then broadcasts SAVED or ERROR with the file name. When no map
 * is registered under that name, nothing is written and ERROR is sent. The static write method is
 * shared with AudioCacheUpdater.
 */
package com.lanrovo.saber.robai;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification goes up in onCreate, before any intent is handled.
        CacheUtilities.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // This action is kept when no map is registered or the write throws.
        Intent result = new Intent("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.ERROR");
        if (map != null) {
            try {
                write(this, fileName, map);
                result.setAction("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanrovo.saber.robai.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing contents instead of appending, and the stream is
        // closed in finally even if writing fails.
        OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }
}
