/*
 * Serializable per-key record held by AudioCacheMap; an empty path means no file, and each empty
 * call returns a separate new item.
 */
package com.lanrovo.saber.robai;

import java.io.Serializable;

public class CacheItem implements Serializable {

    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean keep;
    public int progress;
    public CacheItemState state = CacheItemState.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
