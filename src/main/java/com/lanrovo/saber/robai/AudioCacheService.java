/*
 * Keeps maps of cached audio items, one per cache file, downloads items into the cache and saves
 * or loads those maps, reporting every step through local broadcasts. Callers reach it through the
 * bound AudioCache interface or through action intents handled in onStartCommand. download() marks
 * an item QUEUED, counts it in activeDownloads, goes foreground and starts FileDownloader;
 * FileDownloaderReceiver then updates status, progress and the counter, and when the counter drops
 * to zero it saves a changed map and leaves the foreground. Saving and loading run in
 * AudioCacheSaver and AudioCacheLoader, which reach the map by file name through the static
 * cacheMaps registry; a load requested during a save waits in queuedFileName until the save
 * reports back. A finished download that was tagged with a cache file other than the current one
 * is handed to AudioCacheUpdater.
 */
package com.lanrovo.saber.robai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * SharedPreferences file that holds the "notfound_" flags written by markNotFound and read by
     * isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Stamped on every item status change and after a map is loaded or merged; isChangedSinceSave
     * compares it with lastSaveTime to decide whether the map needs writing.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver confirms SAVED for the file in savingFileName, so a cancelled
     * or failed save leaves the map counted as changed.
     */
    private long lastSaveTime;
    /**
     * Incremented once for each download started by download(), decremented by the receivers on
     * completion, cancellation or error; it is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Created lazily by getNotificationBuilder and reused, so every progress update rewrites the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file whose map is in cacheMap; empty until selectFile runs, and used as
     * the fallback name for SAVE_CACHE and LOAD_CACHE.
     */
    String currentFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file AudioCacheSaver is writing, or empty when no save is running; while it is
     * non-empty, loadFile queues instead of loading, and only saver results for this name are
     * accepted.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file AudioCacheLoader is reading, or empty; loadFile ignores a second request
     * for the same name, and only loader results for this name clear it.
     */
    private String loadingFileName;
    /**
     * Holds at most one deferred load; a second request made during the same save overwrites the
     * first.
     */
    private String queuedFileName = "";
    /**
     * Registry shared by every instance and by the saver and loader, keyed by cache file name; it
     * is created on the first registerMap call and stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download is in flight; download() returns early for a URI in this set, so one URI
     * is not started twice. The set is dropped back to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional single listener, called after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCache.StatusListener externalListener;

    /**
     * Attached to each map that becomes current; reports deletions that the map carries out itself
     * as DELETED broadcasts, or failures as ERROR broadcasts carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map; onCreate attaches statusListener to it, or replaces it first when it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached as the status listener of the current map. Each change stamps lastChangeTime, so
     * the next saveIfChanged writes the map, and it is broadcast as STATUS_CHANGE with the state's
     * enum name and the item key.
     */
    private AudioCache.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lanrovo.saber.robai.extra.STATUS", state.name());
            intent.putExtra("com.lanrovo.saber.robai.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) externalListener.onStatusChanged(fileName, state);
        }
    };

    /**
     * A null or empty name is ignored; a null map removes that name's entry instead of storing it.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registerMap call.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Persists "notfound_" plus the file name as true; apply() writes in the background. No code
     * here ever sets the flag back to false.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a name that was never marked.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean value = false;
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                value = sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return value;
    }

    /**
     * Each of these delegating setters does nothing once onDestroy has set cacheMap to null.
     */
    @Override
    public final void setKeepFlag(String fileName, boolean keep) {
        if (cacheMap != null) cacheMap.setKeep(fileName, keep);
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fileName, progress);
    }

    @Override
    public final void setStatus(String fileName, CacheItem.CacheItemState status) {
        if (cacheMap != null) cacheMap.setStatus(fileName, status);
    }

    /**
     * Replaces any earlier listener; passing null detaches it.
     */
    @Override
    public final void setStatusListener(AudioCache.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * A request for the file already being saved is dropped, so repeated save requests collapse
     * into one. The map is registered under the name before the saver starts, because the saver
     * receives only the file name; a request for a different name replaces savingFileName, so only
     * that newer save's result is honoured.
     */
    private void saveFile(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.lanrovo.saber.robai.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Saves the current file only when a status change happened after the last confirmed save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveFile(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name regardless of whether it changed.
     */
    void saveItem(String fileName) {
        saveFile(fileName, cacheMap);
    }

    /**
     * While a save is running the name is only queued, and the saver receiver starts it once the
     * save ends, so a load never starts while a save is in progress. A request for the name
     * already loading is ignored.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            if (savingFileName != null && savingFileName.length() > 0) {
                queuedFileName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanrovo.saber.robai.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // The name just started may have been the queued one; clearing it stops the saver
            // receiver from starting it again.
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    // Makes the map of the given file current; an unknown file gets a fresh map and is loaded.
    void selectFile(String fileName, boolean merge) {
        // A fresh map is registered before loadFile runs, so the loader can look it up by name.
        // When the loader later reports LOADED, the receiver calls selectFile again with merge
        // true, which takes the registered map and moves into it any items the interim map
        // collected. Example: current "a", LOAD_CACHE "b" registers an empty map for "b", starts
        // its load, and makes that map current.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merging happens only when asked, when there is a current map, and when it is not
            // already the same object, so a map never moves items into itself.
            if (merge && cacheMap != null && map != cacheMap) map.moveItemsFrom(cacheMap);
            cacheMap = map;
        }
        // Set in both branches, so the receivers compare download and load results against the new
        // file from now on.
        currentFileName = fileName;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; the
     * notification is ongoing and alerts only once, so progress updates replace it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get this service through the AudioCache interface.
        return new ServiceBinder<AudioCache>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The listener is never attached to AudioCacheMap.EMPTY; a null or EMPTY map is first
        // replaced by a map owned by this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Listens for all five outcomes FileDownloader broadcasts: downloaded, downloading,
            // progress, cancelled and error.
            IntentFilter filter = new IntentFilter("com.lanrovo.saber.robai.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrovo.saber.robai.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanrovo.saber.robai.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanrovo.saber.robai.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.saber.robai.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // Saver outcomes: saved, cancelled and error.
            IntentFilter filter = new IntentFilter("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader outcomes: loaded, file not found, cancelled and error.
            IntentFilter filter = new IntentFilter("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Outcomes of AudioCacheUpdater runs for downloads recorded in another cache file.
            IntentFilter filter = new IntentFilter("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
        // service, and START_NOT_STICKY means the system does not recreate the service after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.lanrovo.saber.robai.AudioCache.action.START")) {

        } else if (action.equals("com.lanrovo.saber.robai.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanrovo.saber.robai.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
            if (!onlyIfChanged || isChangedSinceSave()) saveItem(fileName);
        } else if (action.equals("com.lanrovo.saber.robai.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // A different file is made current first. If selectFile has already started its load,
            // the loadFile call below is ignored because loadingFileName matches; if a map for
            // that name was already registered, the call below reloads it. Example: current "a",
            // LOAD_CACHE "b" with no registered map starts exactly one load of "b".
            if (fileName != null && !fileName.equals(currentFileName)) selectFile(fileName, false);
            loadFile(fileName);
        } else if (action.equals("com.lanrovo.saber.robai.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lanrovo.saber.robai.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras are passed straight through; OVERWRITE and AUTOPLAY default to
            // false.
            download(
                    intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lanrovo.saber.robai.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lanrovo.saber.robai.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lanrovo.saber.robai.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.lanrovo.saber.robai.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy this returns CacheItem.empty() instead of null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isLoaded(String key) {
        return (cacheMap != null) && cacheMap.contains(key);
    }

    @Override
    public final boolean isCached(String key) {
        return (cacheMap != null) && cacheMap.isCached(key);
    }

    @Override
    public final boolean downloadDefault(String uri) {
        // Downloads with no overwrite, no autoplay and no completion intent.
        return download(uri, false, false, null);
    }

    @Override
    public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent completeIntent) {
        if (isPending(uri)) return true;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lanrovo.saber.robai.extra.FROM_URI", uri);
                    intent.putExtra("com.lanrovo.saber.robai.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // The counter is raised and the service goes foreground before FileDownloader starts,
            // so each start is paired with exactly one decrement in a receiver.
            if (CacheSettings.isEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(uri, CacheItem.CacheItemState.QUEUED);
                // The cache directory is created if it is missing; the path from createPath is
                // stored in the map, and TO_PATH is read back from it.
                new File(cacheMap.getDirectory()).mkdirs();
                final String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanrovo.saber.robai.extra.FROM_URI", uri);
                intent.putExtra("com.lanrovo.saber.robai.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.lanrovo.saber.robai.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanrovo.saber.robai.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was current when it started, so the
                // receiver can tell whether the result still belongs to the current map after a
                // file switch.
                intent.putExtra("com.lanrovo.saber.robai.extra.AUDIO_CACHE_FILENAME", currentFileName);
                long timeStamp = System.currentTimeMillis();
                intent.putExtra("com.lanrovo.saber.robai.extra.TIMESTAMP", timeStamp);
                if (completeIntent != null)
                    intent.putExtra("com.lanrovo.saber.robai.extra.AUTOPLAY_INTENT", completeIntent);
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.lanrovo.saber.robai.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.lanrovo.saber.robai.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Marked pending only after the service start, so a repeat call for this URI
                // returns true at the top without starting again.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isEnabled()) {
                if (cacheMap.isCached(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // FileDeleteTask deletes off the caller's path and reports back
                            // through the callback, which uses whatever map is in cacheMap when it
                            // runs.
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                cacheMap.setKeep(uri, false);
                                                cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                                                broadcastDeleted(uri, path);
                                            } else {
                                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            task.execute(path);
                        } else {
                            cacheMap.setKeep(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final String getPath(String uri) {
        // Returns an empty string once the map is gone.
        return (cacheMap != null) ? cacheMap.getPath(uri) : "";
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.saber.robai.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.saber.robai.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the affected item or file in FILE, together with a readable ERROR_MESSAGE.
     */
    void broadcastErrorFor(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.saber.robai.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanrovo.saber.robai.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.saber.robai.extra.FROM_URI", uri);
        intent.putExtra("com.lanrovo.saber.robai.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.saber.robai.extra.FROM_URI", uri);
        intent.putExtra("com.lanrovo.saber.robai.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled save or load, keyed by FILENAME rather than by URI.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.saber.robai.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPending(String uri) {
        // Created on first use; adding a URI already present has no effect.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    boolean isPending(String uri) {
        // False for a null URI or when nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFile = intent.getStringExtra("com.lanrovo.saber.robai.extra.AUDIO_CACHE_FILENAME");
            // False when the download carried no file tag.
            boolean isActiveFile = audioFile != null && audioFile.equals(currentFileName);
            if ("com.lanrovo.saber.robai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActiveFile || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.lanrovo.saber.robai.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.DOWNLOADING);
                    // Also tracks downloads that were started elsewhere; for a URI already added
                    // by download() this has no effect.
                    addPending(uri);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.lanrovo.saber.robai.extra.FROM_URI", uri);
                    intent2.putExtra("com.lanrovo.saber.robai.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.lanrovo.saber.robai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActiveFile || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.lanrovo.saber.robai.extra.TO_PATH");
                    // A finished download is kept and marked DOWNLOADED before the autoplay intent
                    // fires.
                    cacheMap.setKeep(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.lanrovo.saber.robai.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.lanrovo.saber.robai.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // A cancelled autoplay intent is ignored, and the rest of the
                                // completion handling still runs.
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Worked out before the URI is removed, because isPending would return false
                    // afterwards and the counter would never drop.
                    boolean decreaseCounter = isActiveFile || isPending(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);
                    if (decreaseCounter) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download that belongs to another cache file is recorded in that file.
                if (!isActiveFile) {
                    // Forwarded only when the file tag, URI and path are all non-empty; the
                    // downloader's own extras go along with the file name, key and path set
                    // explicitly. This runs whether or not the block above matched, and
                    // AudioCacheUpdaterReceiver handles the result.
                    String path = intent.getStringExtra("com.lanrovo.saber.robai.extra.TO_PATH");
                    if (audioFile != null && !audioFile.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent intent2 = new Intent("com.lanrovo.saber.robai.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) intent2.putExtras(intent.getExtras());
                        intent2.putExtra("com.lanrovo.saber.robai.extra.AUDIO_CACHE_FILENAME", audioFile);
                        intent2.putExtra("com.lanrovo.saber.robai.extra.KEY", uri);
                        intent2.putExtra("com.lanrovo.saber.robai.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                    }
                }
            }
            if ("com.lanrovo.saber.robai.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActiveFile || cacheMap.contains(uri))) {
                    // Missing byte counts default to zero.
                    long progress = intent.getLongExtra("com.lanrovo.saber.robai.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lanrovo.saber.robai.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.lanrovo.saber.robai.extra.TO_PATH");
                    if (path == null) path = "";
                    // The notification text is the part of the path after its last '/', or after
                    // its last '\\' when there is no '/'. Example: "/data/cache/a.mp3" gives
                    // "a.mp3"; a path with neither separator is used whole.
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) pos = path.lastIndexOf('\\');
                    String title = "";
                    if (pos >= 0) title = path.substring(pos + 1);
                    else title = path;
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.lanrovo.saber.robai.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActiveFile || cacheMap.contains(uri))) {
                    // The status is always set to CANCELLED, but the pending set and counter
                    // change only for downloads this service counted.
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.CANCELLED);
                    if (isActiveFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lanrovo.saber.robai.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.saber.robai.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isActiveFile || cacheMap.contains(uri))) {
                    // A non-empty downloader message is forwarded in the FILE extra of the ERROR
                    // broadcast; otherwise the generic broadcastError is sent.
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.lanrovo.saber.robai.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.ERROR");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.lanrovo.saber.robai.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    else broadcastError();
                    if (isActiveFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the confirmation arrives, not when the save was requested.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.lanrovo.saber.robai.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.lanrovo.saber.robai.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent2);
                    savingFileName = "";
                    // loadFile runs only after savingFileName has been cleared; otherwise it would
                    // queue the same name again.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.lanrovo.saber.robai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.saber.robai.extra.MERGE_AND_DELETE", false);
                    boolean ok = false;
                    if (!mergeAndDelete) {
                        if (fileName.equals(currentFileName)) {
                            selectFile(fileName, true);
                            if (fileName.equals(queuedFileName)) queuedFileName = "";
                            ok = true;
                        }
                    } else {
                        if (!fileName.equals(currentFileName)) {
                            // Example: current "main", loaded "old": the map for "old" takes the
                            // items of the current map, becomes current, and is registered as
                            // "main"; the "old" file is then deleted, "notfound_old" is set, and
                            // the "old" entry is removed.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) map.moveItemsFrom(cacheMap);
                                cacheMap = map;
                                registerMap(currentFileName,cacheMap);
                                // The source file lives in the app's private files directory.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // When deletion fails, the path is added to the
                                                    // pending-deletion set, but only if that set already
                                                    // exists in preferences.
                                                    if (!success) {
                                                        SharedPreferences prefs = AudioCacheService.this.getSharedPreferences(
                                                                CacheUtilities.AUDIO_CACHE_PREFS_NAME,
                                                                Context.MODE_PRIVATE);
                                                        if (prefs != null) {
                                                            SharedPreferences.Editor editor = prefs.edit();
                                                            if (editor != null) {
                                                                Set<String> list = prefs.getStringSet(CacheUtilities.AUDIO_CACHE_FILES_TO_DELETE, null);
                                                                if (list != null) {
                                                                    list.add(path);
                                                                    editor.putStringSet(CacheUtilities.AUDIO_CACHE_FILES_TO_DELETE, list);
                                                                }
                                                                editor.apply();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (cacheMaps != null) cacheMaps.remove(fileName);
                                }
                                ok = true;
                            }
                        }
                    }
                    // A successful load or merge counts as a change, so the next saveIfChanged
                    // writes the map; loadingFileName is cleared only in plain mode.
                    if (ok) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        if (!mergeAndDelete) loadingFileName = "";
                    }
                }
            } else if ("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.saber.robai.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing source file is only flagged as not found; in plain mode
                // it is reported as an error, and only when it is the load in progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.saber.robai.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.saber.robai.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are ignored.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanrovo.saber.robai.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lanrovo.saber.robai.extra.PATH");
                    if (intent.getBooleanExtra("com.lanrovo.saber.robai.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.lanrovo.saber.robai.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A key that is not pending was never counted here, so only the broadcast is
                    // sent for it.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
            } else if ("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanrovo.saber.robai.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lanrovo.saber.robai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanrovo.saber.robai.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
