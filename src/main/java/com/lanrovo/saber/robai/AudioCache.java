/*
 * Declares what a cache of downloaded audio offers its clients: setting an item's keep flag,
 * progress and state, looking items up by key, asking for a download or a deletion by URI, getting
 * the local path, and registering a listener for state changes.
 */
package com.lanrovo.saber.robai;

import android.app.PendingIntent;

public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheItemState state);
    }

    void setKeepFlag(String fileName, boolean keep);

    void setProgress(String fileName, int progress);

    void setStatus(String fileName, CacheItem.CacheItemState status);

    void setStatusListener(StatusListener listener);

    CacheItem getItem(String key);

    boolean isLoaded(String key);

    boolean isCached(String key);

    boolean downloadDefault(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent completeIntent);

    boolean delete(String uri);

    String getPath(String uri);
}
