/*
 * Reads a serialized cache map from the app's private file storage on the service's worker thread,
 * passes it to AudioCacheService.registerMap, and reports the outcome by local broadcast. The
 * broadcast echoes the file name and merge flag so a receiver can tell requests apart. The static
 * read method is also used by AudioCacheUpdater to load a map that is not registered.
 */
package com.lanrovo.saber.robai;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.saber.robai.extra.MERGE_AND_DELETE", false);
        // This action is kept when the read is skipped or the file does not exist, and is replaced
        // by LOADED on success or ERROR on any other I/O failure.
        Intent result = new Intent("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A file merged and deleted before is not read again.
        if (!mergeAndDelete || !AudioCacheService.isNotFound(this, fileName)) {
            // FileNotFoundException is an IOException, so its empty handler must come before the
            // general one or missing files would be reported as ERROR.
            try {
                AudioCacheService.registerMap(fileName, read(this, fileName));
                result.setAction("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.LOADED");
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                result.setAction("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanrovo.saber.robai.extra.FILENAME", fileName);
        result.putExtra("com.lanrovo.saber.robai.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Built without a delete listener, so a later path change on this map still deletes old
        // files but tells no one.
        AudioCacheMap map = new AudioCacheMap(null);
        InputStream in = context.openFileInput(fileName);
        try {
            map.readFrom(in);
        } finally {
            // Closed in finally so the stream is released even when deserializing throws.
            in.close();
        }
        return map;
    }
}
