/*
 * Robolectric tests of AudioCacheService through its action intents, its bound AudioCache and the
 * local broadcasts it sends. A local HttpServer serves fake audio. send wraps an action and one
 * extra in an intent and starts the service with it. StartedServices.await runs any services the
 * app started until the expected broadcast arrives. The tests cover status reporting, a download
 * with autoplay and the already-cached case, refused downloads, deletion, saving and loading cache
 * files, a save that must finish before a load, merging an old file in, and which file a download
 * is recorded in.
 */
package com.lanrovo.saber.robai;

import static com.lanrovo.saber.robai.StartedServices.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The loader's FILE_NOT_FOUND action is given in full: because it contains dots,
     * StartedServices does not add the cache broadcast prefix to it.
     */
    private final StartedServices services = new StartedServices("STATUS_CHANGE", "ALREADY_IN_CACHE", "LOADED",
            "ERROR", "DELETED", "DOWNLOADED", "SAVED", "DOWNLOADING",
            "com.lanrovo.saber.robai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCache cache;

    @Before
    public void setUp() throws Exception {
        // Serves "audio <path>" as audio/mpeg, 404 for paths with "missing", and text/html for paths with "page".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // The body echoes the request path, so a test can check that a cached file holds
                // exactly what was served for its URI, e.g. "audio /song.mp3".
                byte[] body = ("audio " + path).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
    }

    private void startService() {
        // Destroying the old controller first lets a test restart the service and get a fresh
        // instance, whose cache starts out without the earlier items.
        if (controller != null) controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's getService is the AudioCache the tests query directly, alongside the
        // broadcasts.
        cache = ((ServiceBinder<AudioCache>) controller.get().onBind(new Intent())).getService();
    }

    private String url(String path) {
        // The server was created with port 0, so the system picked a free port, which is read back
        // here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        // startCommand delivers the intent through onStartCommand with flags 0 and start id 1.
        controller.withIntent(new Intent("com.lanrovo.saber.robai.AudioCache.action." + action)
                .putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        // Blocks until DOWNLOADED arrives and returns the local path the file was stored at.
        return services.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void bindGivesTheServiceThatReportsStatus() throws Exception {
        final List<String> heard = new ArrayList<String>();
        cache.setStatusListener(new AudioCache.StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
                heard.add(fileName + " " + state);
            }
        });
        // A single setStatus call must both broadcast STATUS_CHANGE, carrying the FILE and STATUS
        // extras, and call the registered listener.
        cache.setStatus("song", CacheItem.CacheItemState.QUEUED);
        Intent status = services.await("STATUS_CHANGE");
        assertEquals("song", status.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals("[song QUEUED]", heard.toString());
    }

    @Test
    public void downloadFetchesOnceAndPlays() throws Exception {
        String uri = url("/song.mp3");
        // This broadcast with action "play" is the autoplay intent; the later check of the app's
        // broadcasts expects it to be sent once the download has finished.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent("com.lanrovo.saber.robai.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // DOWNLOADING is expected before DOWNLOADED, both carrying the requested URI.
        assertEquals(uri, services.await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent done = services.await("DOWNLOADED");
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("audio /song.mp3", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A second request for a cached URI must not fetch it again: it answers ALREADY_IN_CACHE
        // with the same path and leaves the service out of the foreground.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, services.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // An empty URI must also end with the service out of the foreground.
        send("DOWNLOAD", "FROM_URI", "");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedDownloadLeavesNoFile() throws Exception {
        // A 404 and a text/html answer must both be refused: the item's state is ERROR and nothing
        // exists at the path the cache gives for it.
        for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3")}) {
            send("DOWNLOAD", "FROM_URI", uri);
            services.await("ERROR");
            assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/gone.mp3");
        String path = download(uri);
        // DELETE reports the path of the removed file in TO_PATH.
        send("DELETE", "FROM_URI", uri);
        assertEquals(path, services.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void saveWritesTheItems() throws Exception {
        String uri = url("/kept.mp3");
        String path = download(uri);
        send("SAVE_CACHE", "FILENAME", "saved.cache");
        assertEquals("saved.cache", services.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the saved file directly through AudioCacheLoader.read checks what was written,
        // without going through the service.
        AudioCacheMap map = AudioCacheLoader.read(app, "saved.cache");
        assertTrue(map.isCached(uri));
        assertEquals(path, map.getPath(uri));
    }

    @Test
    public void loadMakesTheFileCurrent() throws Exception {
        String uri = url("/loaded.mp3");
        String path = download(uri);
        send("SAVE_CACHE", "FILENAME", "a.cache");
        services.await("SAVED");
        // With null registered for a.cache and a freshly started service, the LOAD_CACHE that
        // follows must still bring back the saved item.
        AudioCacheService.registerMap("a.cache", null);
        startService();
        send("LOAD_CACHE", "FILENAME", "a.cache");
        services.await("LOADED");
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        // Loading a file that does not exist reports ERROR, and afterwards the item is no longer
        // cached; loading a.cache again restores it and echoes the file name.
        send("LOAD_CACHE", "FILENAME", "nothing.cache");
        services.await("ERROR");
        assertFalse(cache.isCached(uri));
        send("LOAD_CACHE", "FILENAME", "a.cache");
        assertEquals("a.cache", services.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void loadWaitsForSave() throws Exception {
        // Both commands are sent before any started service runs.
        send("SAVE_CACHE", "FILENAME", "b.cache");
        send("LOAD_CACHE", "FILENAME", "b.cache");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // Only the saver has been started so far, with nothing queued behind it; the loader
        // appears only after the saver has run and SAVED has been broadcast.
        assertNull(shadowOf(app).peekNextStartedService());
        services.run(save);
        services.await("SAVED");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIn() throws Exception {
        // The old file is written straight through AudioCacheSaver with one kept item, without the
        // service being involved.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("old", "/old.mp3");
        old.setKeep("old", true);
        AudioCacheSaver.write(app, "old.cache", old);
        // The current cache holds a kept item of its own, which must survive the merge.
        cache.setKeepFlag("new", true);
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        services.run(merge);
        services.await("LOADED");
        // The null wait lets the remaining work finish after LOADED, so the checks below see the
        // old file already deleted.
        services.await(null);
        assertTrue(cache.isCached("old"));
        assertTrue(cache.isLoaded("new"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
        // The file is written again and merged again, but the loader answers FILE_NOT_FOUND even
        // though the file exists, since the name is still marked as not found.
        AudioCacheSaver.write(app, "old.cache", old);
        services.run(merge);
        services.await("com.lanrovo.saber.robai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }

    @Test
    public void downloadIsRecordedInTheFileItWasAskedFor() throws Exception {
        String uri = url("/first.mp3");
        // first.cache does not exist yet, so loading it reports ERROR.
        send("LOAD_CACHE", "FILENAME", "first.cache");
        services.await("ERROR");
        // The download starts while first.cache is current, and second.cache is requested before
        // the download finishes.
        send("DOWNLOAD", "FROM_URI", uri);
        send("LOAD_CACHE", "FILENAME", "second.cache");
        services.await("DOWNLOADED");
        // The finished download is missing from the map that is now current, but it is there once
        // first.cache is loaded, the file that was current when the download was asked for.
        assertFalse(cache.isLoaded(uri));
        AudioCacheService.registerMap("first.cache", null);
        send("LOAD_CACHE", "FILENAME", "first.cache");
        services.await("LOADED");
        assertTrue(cache.isCached(uri));
    }
}
