/*
 * Robolectric tests for AudioCacheMap. They check how createPath takes a file name from a URI
 * while avoiding names already mapped or already on disk, how setPath deletes the file a key
 * pointed to before, and how moveItemsFrom merges another map into this one.
 */
package com.lanrovo.saber.robai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void createPathNamesNoFileOrPathInUse() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        new File(map.getDirectory()).mkdirs();
        // nanoTime makes the name unique, so no file left by an earlier run already sits at that
        // path.
        String name = "song" + System.nanoTime() + ".mp3";
        String uri = "http://127.0.0.1/dir/" + name + "?x=1";
        String first = map.createPath(uri);
        // The query string is dropped: the expected path is the URI's last path segment placed
        // inside the map's directory.
        assertEquals(new File(map.getDirectory(), name).getPath(), first);
        // Mapping another key to the first path puts that path in use, so the next createPath must
        // choose a different name.
        map.setPath("other", first);
        String second = map.createPath(uri);
        assertNotEquals(first, second);
        // Creating the second file on disk means the third call has to avoid both the mapped path
        // and the existing file; the file is removed again before the asserts.
        assertTrue(new File(second).createNewFile());
        String third = map.createPath(uri);
        new File(second).delete();
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }

    @Test
    public void setPathDeletesTheOldFile() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String fileName, String path, boolean success) {
                deleted.add(fileName + " " + path + " " + success);
            }
        });
        File old = File.createTempFile("old", ".mp3");
        map.setPath("key", old.getPath());
        // Setting the same path again deletes nothing; only the change to the ".new" path removes
        // the old file and reports it once to the listener.
        map.setPath("key", old.getPath());
        assertTrue(old.exists());
        map.setPath("key", old.getPath() + ".new");
        assertFalse(old.exists());
        assertEquals("[key " + old.getPath() + " true]", deleted.toString());
        assertEquals(old.getPath() + ".new", map.getPath("key"));
    }

    @Test
    public void moveItemsFromReplacesAndEmptiesTheOther() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/a1");
        map.setPath("b", "/b");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "/a2");
        other.setKeep("c", true);
        // Key a takes other's path, b is untouched, c is added, and other ends up empty.
        map.moveItemsFrom(other);
        assertEquals("/a2", map.getPath("a"));
        assertEquals("/b", map.getPath("b"));
        assertTrue(map.contains("c"));
        assertFalse(other.contains("a") || other.contains("c"));
    }
}
