/*
 * Checks how Playlist.PlaylistExpander builds tracks from parallel arrays, and that
 * Playlist.PlaylistStore stops reading once its state is CANCELLED, both before and during the
 * work.
 */
package com.velvino.lgujihanaudyofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that EXPAND and LOAD rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void expanderJoinsTheSetPartsOfEachTrackAndCopiesTheDetails() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.baseUrl = "http://host/music/";
        expander.fileExtension = ".ogg";
        expander.defaultTrackType = "audio";
        expander.author = "Ann";

        Playlist playlist = expander.expand(new String[] {"one", "two"}, new String[] {"One"}, null, new String[] {"", "playlist"}).build();

        AudioItem one = playlist.items.get(0);
        assertEquals("one", one.name);
        assertEquals("http://host/music/one.ogg", one.url);
        assertEquals("one.ogg", one.path);
        assertEquals("One", one.title);
        assertEquals("audio", one.type);
        AudioItem two = playlist.items.get(1);
        assertNull(two.title);
        assertNull(two.description);
        assertEquals("playlist", two.type);
        assertEquals("id", playlist.id);
        assertEquals("Ann", playlist.author);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Title");
        // Cancelling before expand makes it add no tracks, so build() gives an empty playlist.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(new String[] {"one"}, null, null, null).build().items.size());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void storeStopsReadingOnceCancelled() throws Exception {
        StringBuilder xml = new StringBuilder("<playlist id='long'>");
        for (int i = 0; i < 2000; i++) xml.append("<track name='track").append(i).append(".mp3'/>");
        byte[] document = xml.append("</playlist>").toString().getBytes(StandardCharsets.UTF_8);
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        ByteArrayInputStream in = new ByteArrayInputStream(document) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                // Every read marks the store CANCELLED, so the store sees the cancel after its
                // first chunk of input.
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                return super.read(buffer, offset, length);
            }
        };

        // 2000 tracks keep bytes unread after the first read; a null result with input left shows
        // the store stopped early rather than reading to the end.
        assertNull(store.load(in));
        assertTrue(store.isCancelled());
        assertTrue(in.available() > 0);
    }
}
