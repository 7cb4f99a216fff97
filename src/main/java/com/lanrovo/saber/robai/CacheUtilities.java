/*
 * Holds the audio cache preference names and a helper that puts a service in the foreground with
 * an ongoing notification showing the sync icon.
 */
package com.lanrovo.saber.robai;

import android.app.Service;
import android.support.v4.app.NotificationCompat;

class CacheUtilities {

    static final String AUDIO_CACHE_PREFS_NAME = "AudioCache";
    static final String AUDIO_CACHE_FILES_TO_DELETE = "files_to_delete";

    // The services started with startForegroundService show this on the "audio_cache" channel.
    static void startForeground(Service service) {
        // Every caller uses the same notification id, so the services share one notification
        // rather than each adding another.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }
}
