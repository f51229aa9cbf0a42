/*
 * Checks two rules of AudioCacheMap: dropping the least recently used item once a map holds more
 * than its capacity, which deletes a downloaded item's file and tells the listener, and merge
 * letting the other map's status win for a shared key.
 */
package com.velvino.lgujihanaudyofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the cache map that AudioCacheService rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void leastRecentlyUsedItemIsDroppedAndADownloadedOnesFileDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener joins key, path and result into one string, so the test can
        // compare each call whole.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + path + " " + result));
        map.setFileName("a", map.createFileName("http://host/a.mp3"));
        map.setDownloaded("a", true);
        File file = new File(map.getFilePath("a"));
        // The file must exist on disk for its later deletion to be observed.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setStatus("b", CacheItem.Status.QUEUED);

        // Reading "a" makes it the most recently used, so adding "c" as the third item drops "b"
        // instead.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(map.contains("b"));
        // Dropping "b", which was never marked downloaded, leaves the listener uncalled.
        assertTrue(deleted.isEmpty());

        // The order is now a, c, so "d" drops "a", whose file is deleted and whose call reports
        // true.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
    }

    @Test
    public void mergeLetsTheOtherMapsItemsWin() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("shared", CacheItem.Status.QUEUED);
        map.setStatus("own", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("shared", CacheItem.Status.DOWNLOADED);

        // "own" exists only here and stays as it was.
        map.merge(other);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("shared"));
        assertEquals(CacheItem.Status.ERROR, map.getStatus("own"));
    }
}
