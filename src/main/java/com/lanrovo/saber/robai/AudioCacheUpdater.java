/*
 * Marks one key in a cache map file as downloaded, setting its path, keep flag and DOWNLOADED
 * state, then writes the whole map back. It prefers the map registered with AudioCacheService,
 * falls back to reading the file, and starts an empty map when the file does not exist. It
 * broadcasts SAVED with all the request's extras, or ERROR carrying only the key.
 */
package com.lanrovo.saber.robai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheUtilities.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and send no broadcast.
        if ("com.lanrovo.saber.robai.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.lanrovo.saber.robai.extra.KEY");
            Intent result = new Intent("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.lanrovo.saber.robai.extra.KEY", key);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file counts as an empty map; other read errors reach the outer
                        // handler and leave the ERROR broadcast.
                        map = new AudioCacheMap(null);
                    }
                }
                // If the key already had a different non-empty path, the file at that path is
                // deleted here.
                map.setPath(key, intent.getStringExtra("com.lanrovo.saber.robai.extra.PATH"));
                map.setKeep(key, true);
                // The map's status listener, if set, is told only when the state actually changes.
                map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                // A fresh intent replaces the error one, so the key comes from the copied request
                // extras.
                result = new Intent("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.SAVED");
                result.putExtras(intent);
            } catch (IOException e) {
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }
}
