/*
 * Runs AudioCacheService end to end under Robolectric: intents go through Host, binder calls
 * through AudioCacheApi, and local broadcasts are collected in received. A loopback HttpServer
 * serves a whole song, a song that stalls halfway until the release latch opens, and an HTML page
 * under an .mp3 name; any other path has no context, so the server answers 404. Each test waits
 * with Host.await or Host.until, which hand over pending service starts and run the main looper
 * until the condition holds or 10 seconds pass.
 */
package com.velvino.lgujihanaudyofln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService, started by intent and bound, with a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's actions, broadcasts and extras; each name is built by appending
     * its last part.
     */
    private static final String CACHE = "com.velvino.lgujihanaudyofln.AudioCache.";
    private static final String EXTRA = "com.velvino.lgujihanaudyofln.extra.";
    /**
     * Filled in setUp with (byte) i, so the content repeats every 256 bytes and a truncated or
     * shifted copy fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20_000];

    /**
     * Opened by a test to let /slow.mp3 send its second half; tearDown opens it too, so a stalled
     * handler thread ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String song;
    private String slow;
    private Application app;
    private AudioCacheService service;
    private AudioCacheApi api;
    /**
     * Broadcasts in the order the receiver from Host.listen got them; Host.find returns the first
     * match, which is why tests clear it before waiting for a second broadcast of the same action.
     */
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system pick a free port; the real one is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG);
            }
        });
        // sends half of the song, then the rest once the test releases it
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG, 0, SONG.length / 2);
                body.flush();
                // Waits at most 10 seconds, then writes the rest anyway; if the downloader has
                // hung up, the write throws and is caught below.
                release.await(10, TimeUnit.SECONDS);
                body.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch (Exception e) {
                // the downloader hung up
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 7 is the length of "<html/>"; the text/html type is what the service must reject.
            exchange.sendResponseHeaders(200, 7);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write("<html/>".getBytes());
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.mp3";
        slow = base + "/slow.mp3";

        app = Host.app();
        // Registers every cache name the tests switch to or load, before the service starts.
        for (String name : new String[] {"a.cache", "b.cache", "old.cache"}) AudioCacheService.registerCache(name, null);
        // Host.start creates the service and hands it START; bind then reads the AudioCacheApi out
        // of the binder from onBind.
        service = Host.start(cacheIntent("START"));
        api = bind(service);
        received = Host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action) {
        // The component names the service class, which Host.start uses to find or create its
        // instance.
        return new Intent(CACHE + "action." + action, null, Host.app(), AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheApi bind(AudioCacheService service) {
        // The cast is unchecked because onBind returns a plain IBinder.
        return ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
    }

    /**
     * Starts DOWNLOAD by intent, waits for the first DOWNLOADED broadcast in received and returns
     * its TO_PATH.
     */
    private String downloadSong() {
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song));
        return Host.await(received, CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    /**
     * Only STATUS_CHANGE broadcasts whose FILE extra is this URL count, kept in the order
     * received.
     */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndStartsAutoplay() throws Exception {
        List<Intent> progress = Host.listen("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.PROGRESS");
        // The service sends this PendingIntent once the download ends with autoplay set; its
        // broadcast shows up among the application's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        String path = Host.await(received, CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, api.getFilePath(song));
        assertTrue(path.startsWith(api.getCacheDirectory()));
        // The temporary file is gone once the download has moved into place.
        assertFalse(new File(api.getTempPath(song)).exists());
        assertTrue(api.isDownloaded(song));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
        // The last progress broadcast reports all 20,000 bytes.
        assertEquals(SONG.length, progress.get(progress.size() - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // in the foreground while it downloads, and no longer once it is done
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked again, the file on disk answers at once, with nothing to download
        assertTrue(api.download(song));
        Intent again = Host.await(received, CACHE + "broadcast.ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aReplyThatIsNotAudioEndsInError() {
        // Built by replacing "song" in the URL: /page.mp3 replies text/html, and /gone.mp3 has no
        // context, so the server replies 404.
        String page = song.replace("song", "page");
        String gone = song.replace("song", "gone");
        assertTrue(api.download(page));
        Intent error = Host.await(received, CACHE + "broadcast.ERROR");
        String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
        // The message doubles as the assertion text, so a failure shows what the service reported.
        assertTrue(message, message.contains("text/html"));
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(page).status);

        // Cleared so that await finds the second ERROR rather than the first.
        received.clear();
        assertTrue(api.download(gone));
        message = Host.await(received, CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(message, message.contains("404"));
        assertFalse(api.isDownloaded(gone));
    }

    @Test
    public void cancelledDownloadsEndCancelledWhetherRunningOrQueued() {
        List<Intent> progress = Host.listen("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.PROGRESS");
        // slow is asked for first; the asserts below show it downloading while song waits queued
        // behind it.
        api.download(slow);
        api.download(song);
        // The first progress broadcast means slow's first half has arrived.
        Host.until(() -> !progress.isEmpty());
        assertEquals(CacheItem.Status.DOWNLOADING, api.getCacheItem(slow).status);
        assertEquals(CacheItem.Status.QUEUED, api.getCacheItem(song).status);

        // The queued download is cancelled before the running one; deliver hands over any service
        // starts the cancels asked for before the server is released.
        api.cancelDownload(song);
        api.cancelDownload(slow);
        Host.deliver();
        release.countDown();

        // Both end CANCELLED, and the cancelled running download leaves neither its final nor its
        // temporary file.
        Host.until(() -> statuses(song).contains("CANCELLED") && statuses(slow).contains("CANCELLED"));
        assertFalse(new File(api.getFilePath(slow)).exists());
        assertFalse(new File(api.getTempPath(slow)).exists());
        assertFalse(api.isDownloaded(song));
        Host.until(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        // The first round deletes the downloaded file by intent and reports its path.
        String path = downloadSong();
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", song));
        assertEquals(path, Host.await(received, CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(song));

        // a folder that is not empty, where the file was, cannot be deleted
        received.clear();
        downloadSong();
        assertTrue(new File(path).delete());
        assertTrue(new File(path, "inside").mkdirs());
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", song));
        Intent error = Host.await(received, CACHE + "broadcast.ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(song, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(api.isDownloaded(song));
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        // a.cache becomes the current file, so SAVED reports that name.
        api.switchTo("a.cache");
        downloadSong();
        app.startService(cacheIntent("SAVE_CACHE"));
        assertEquals("a.cache", Host.await(received, CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // nothing has changed since
        Host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());

        String path = api.getFilePath(song);
        // Destroys the running service so the next start creates a new instance, which loads
        // a.cache on switchTo.
        Host.stop(AudioCacheService.class);
        AudioCacheService.registerCache("a.cache", null);
        AudioCacheApi restarted = bind(Host.start(cacheIntent("START")));
        restarted.switchTo("a.cache");
        assertEquals("a.cache", Host.await(received, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isDownloaded(song));
        assertEquals(path, restarted.getFilePath(song));

        // LOAD_CACHE without a name loads the current file again
        received.clear();
        // No FILENAME extra, so the current file is loaded again.
        app.startService(cacheIntent("LOAD_CACHE"));
        assertEquals("a.cache", Host.await(received, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));

        received.clear();
        // A name with no file behind it ends in ERROR.
        app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertNotNull(Host.await(received, CACHE + "broadcast.ERROR"));
    }

    @Test
    public void switchToSavesTheCurrentCacheAndMakesTheOtherCurrent() throws Exception {
        // the first name takes the entries made before it
        api.setItemStatus(slow, CacheItem.Status.QUEUED);
        // The asserts show that the entries made before the first switchTo carry into a.cache.
        api.switchTo("a.cache");
        assertTrue(api.containsItem(slow));
        api.setItemStatus(song, CacheItem.Status.QUEUED);

        api.switchTo("b.cache");
        // Waits until every IntentService is done and a.cache exists in the app's files directory.
        Host.until(() -> Host.settled() && app.getFileStreamPath("a.cache").exists());
        assertFalse(api.containsItem(song));
        // AudioCacheLoader.read reads the saved file directly, showing song was written there.
        assertTrue(AudioCacheLoader.read(app, "a.cache").contains(song));

        // Switching back loads a.cache, with song's QUEUED status restored.
        api.switchTo("a.cache");
        assertEquals(CacheItem.Status.QUEUED, api.getCacheItem(song).status);
    }

    @Test
    public void loadIfNotFoundMergesAnOldFileOnce() throws Exception {
        // Capacity 10 and no listener; written with writeTo as an older cache file for
        // loadIfNotFound to find.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus(slow, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("old.cache", 0)) {
            old.writeTo(out);
        }
        api.switchTo("a.cache");
        api.setItemStatus(song, CacheItem.Status.QUEUED);

        // Merges old.cache into the current a.cache: song stays, slow takes the old file's status,
        // the registered a.cache holds it, and old.cache is then deleted.
        api.loadIfNotFound("old.cache");
        assertEquals("old.cache", Host.await(received, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.containsItem(song));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(slow).status);
        assertTrue(AudioCacheService.findCache("a.cache").contains(slow));
        Host.until(() -> !app.getFileStreamPath("old.cache").exists());

        // old.cache is gone now, so no service start follows.
        api.loadIfNotFound("old.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void binderCallsUpdateItemsAndBroadcastEachStatusChange() {
        // Only two status changes broadcast: QUEUED, then DOWNLOADING from updateItem; setting
        // DOWNLOADING again, the progress and the flag broadcast nothing.
        api.setItemStatus(song, CacheItem.Status.QUEUED);
        api.updateItem(song, 50, CacheItem.Status.DOWNLOADING);
        api.setItemProgress(song, 70);
        api.setItemStatus(song, CacheItem.Status.DOWNLOADING);
        api.setItemFlag(song, true);
        Host.until(() -> statuses(song).size() == 2);

        assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses(song));
        CacheItem item = api.getCacheItem(song);
        assertEquals(70, item.progress);
        // After setItemFlag(song, true), isDownloaded reports true.
        assertTrue(api.containsItem(song) && api.isDownloaded(song));
        assertFalse(api.containsItem(slow));
        // For a URL with no entry, getCacheItem returns an item with an empty key rather than
        // null, and getFilePath returns an empty string.
        assertEquals("", api.getCacheItem(slow).key);
        assertEquals("", api.getFilePath(slow));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts while a.cache is current and ends after the switch to b.cache, so
        // its result is written to a.cache's file and not to the current map.
        List<Intent> progress = Host.listen("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.PROGRESS");
        api.switchTo("a.cache");
        api.download(slow);
        Host.until(() -> !progress.isEmpty());
        api.switchTo("b.cache");
        release.countDown();

        assertEquals(slow, Host.await(received, CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        Host.until(Host::settled);
        assertTrue(AudioCacheLoader.read(app, "a.cache").isDownloaded(slow));
        assertFalse(api.containsItem(slow));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
