/*
 * Runs one set of tests against each of four PlayerActivity subclasses, chosen by the variant
 * string that the parameterized runner passes to the constructor. Screen holds the class plus
 * accessors for two fields that each subclass names in its own way. A loopback server serves a
 * playlist XML and an XML document that is not a playlist. start saves a playlist to PLAYLIST_FILE
 * and launches the screen, waiting until its grid shows every track and Host has settled; tap
 * clicks grid children by title, and trackDialog waits for the tags dialog.
 */
package com.velvino.lgujihanaudyofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each of the four player screens: its start, a tap on a playlist or another track, and its grid's
 * column count.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * A screen's class and the fields that its PlaylistResultListener and TrackInfoListener set,
     * which each names in its own way.
     */
    private static final class Screen {
        Class<? extends PlayerActivity> type;
        /**
         * Reads the URL the screen recorded for a failed playlist download, or null when none is
         * recorded.
         */
        Function<PlayerActivity, String> failedUrl;
        /**
         * Reads the flag the screen keeps while the track tags dialog is up.
         */
        Predicate<PlayerActivity> trackDialogShown;
    }

    /**
     * "{0}" names each run after its variant string.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"720832bb46"}, {"a1f597ec38"}, {"70da974000"}, {"8cb9c2d918"}});
    }

    private final Screen screen = new Screen();
    private HttpServer server;
    private String base;

    /**
     * Each of the first three strings selects its class; any other string falls to the default,
     * the fourth class.
     */
    public PlayerScreenTest(String variant) {
        switch (variant) {
            case "720832bb46":
                screen.type = Audioplayer_1604997440_720832bb46.class;
                screen.failedUrl = a -> ((Audioplayer_1604997440_720832bb46) a).failedUrl;
                screen.trackDialogShown = a -> ((Audioplayer_1604997440_720832bb46) a).editingTrack;
                break;
            case "a1f597ec38":
                screen.type = Audioplayer_1605002216_a1f597ec38.class;
                screen.failedUrl = a -> ((Audioplayer_1605002216_a1f597ec38) a).failedUrl;
                screen.trackDialogShown = a -> ((Audioplayer_1605002216_a1f597ec38) a).trackInfoDialogShown;
                break;
            case "70da974000":
                screen.type = Audioplayer_1605002513_70da974000.class;
                screen.failedUrl = a -> ((Audioplayer_1605002513_70da974000) a).failedUrl;
                screen.trackDialogShown = a -> ((Audioplayer_1605002513_70da974000) a).trackInfoVisible;
                break;
            default:
                screen.type = Audioplayer_1605002959_8cb9c2d918.class;
                screen.failedUrl = a -> ((Audioplayer_1605002959_8cb9c2d918) a).failedUrl;
                screen.trackDialogShown = a -> ((Audioplayer_1605002959_8cb9c2d918) a).trackInfoReady;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.app();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.xml", exchange -> {
            // One track, "X", in a playlist with id "downloaded" and title "Downloaded", which the
            // playlist test expects after the tap.
            byte[] body = "<playlist id='downloaded' title='Downloaded'><track name='x.mp3' title='X'/></playlist>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/notes.xml", exchange -> {
            // 8 is the length of "<notes/>", well-formed XML whose root is not a playlist.
            exchange.sendResponseHeaders(200, 8);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<notes/>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * name is the lower-cased title plus ".mp3", so "Bare" gives "bare.mp3", checked in the tags
     * dialog test.
     */
    private static AudioItem track(String title, String url, String type) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.name = title.toLowerCase() + ".mp3";
        item.url = url;
        item.type = type;
        return item;
    }

    /** Saves the playlist where a screen loads it from, and starts the screen. */
    private PlayerActivity start(AudioItem... tracks) throws Exception {
        // Title "Saved" is what the failed-download test expects to stay current.
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.items.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistStore(playlist).save(Host.app(), PlayerActivity.PLAYLIST_FILE);
        PlayerActivity activity = Robolectric.buildActivity(screen.type).setup().get();
        // Waits until the grid shows one text per track and every service start has been handled.
        Host.until(() -> shown(activity).size() == tracks.length && Host.settled());
        return activity;
    }

    private static RecyclerView grid(PlayerActivity activity) {
        // The grid is taken as the first child of the activity's content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> shown(PlayerActivity activity) {
        return Host.texts(grid(activity));
    }

    private static void tap(PlayerActivity activity, String title) {
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // Clicks every child now in the grid whose texts contain the title.
            if (Host.texts(child).contains(title)) child.performClick();
        }
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was made or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Dialog 2's lines, once it is shown. */
    private static List<String> trackDialog() {
        // ProgressDialog is itself an AlertDialog, so the second check waits past the progress
        // dialog for the tags dialog.
        Host.until(() -> showingDialog() instanceof AlertDialog && !(showingDialog() instanceof ProgressDialog));
        return Host.texts(showingDialog().getWindow().getDecorView());
    }

    @Test
    public void launcherScreenShowsTheSeededPlaylistThenTheSavedOne() throws Exception {
        // Resolves the manifest's launcher entries and keeps this screen's, so it starts as from
        // the launcher, without a saved playlist.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        Intent launch = null;
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.type.getName())) {
                launch = new Intent(main).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        PlayerActivity first = Robolectric.buildActivity(screen.type, launch).setup().get();
        // The seeded playlist has four entries.
        Host.until(() -> shown(first).size() == 4 && Host.settled());

        assertEquals(Arrays.asList("Morning", "Afternoon", "Evening", "More tracks"), shown(first));
        assertEquals("Starter playlist", first.getTitle().toString());
        // Two columns at the default configuration.
        assertEquals(2, ((ColumnGridLayoutManager) grid(first).getLayoutManager()).getSpanCount());

        // the expanded playlist was saved, and is what the next start loads
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        // The saved file holds the seeded playlist, id "starter".
        saved.load(Host.app(), PlayerActivity.PLAYLIST_FILE);
        assertEquals("starter", saved.read(Host.app()).id);
        // start overwrites the saved playlist, so the next screen shows only "Kept".
        PlayerActivity next = start(track("Kept", "http://example.invalid/kept.mp3", null));
        assertEquals(Arrays.asList("Kept"), shown(next));
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void landscapeGridGetsAColumnCountNearestTheAimedWidth() throws Exception {
        PlayerActivity activity = start(track("One", null, null));
        // the screen is 1080 wide in portrait, so columns aim at 1080 / 2; 1600 / 3 comes nearest
        Host.until(() -> grid(activity).getWidth() == 1600);
        Host.until(() -> ((ColumnGridLayoutManager) grid(activity).getLayoutManager()).getSpanCount() == 3);

        // attached again, the grid counts from the same minimum
        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView grid = grid(activity);
        // Detaching and reattaching the grid must keep 3 columns.
        content.removeView(grid);
        content.addView(grid);
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void playlistTrackIsDownloadedAndShown() throws Exception {
        // A track of type "playlist" whose URL serves list.xml; tapping it downloads that playlist
        // and shows it.
        PlayerActivity activity = start(track("List", base + "/list.xml", "playlist"));
        tap(activity, "List");
        Host.until(() -> shown(activity).equals(Arrays.asList("X")));
        assertEquals("downloaded", activity.getCurrentPlaylist().id);
        assertEquals("Downloaded", activity.getTitle().toString());
        // A successful download records no failed URL.
        assertNull(screen.failedUrl.apply(activity));
    }

    @Test
    public void failedPlaylistDownloadIsRecordedForConnectionAndContentErrorsOnly() throws Exception {
        // notes.xml parses but is not a playlist, and "nowhere.xml" has no scheme, so neither can
        // become a playlist.
        AudioItem notes = track("Notes", base + "/notes.xml", "playlist");
        PlayerActivity activity = start(notes, track("Nowhere", "nowhere.xml", "playlist"));

        tap(activity, "Notes");
        Host.until(() -> notes.url.equals(screen.failedUrl.apply(activity)));

        // a reply that is not 2xx is not recorded
        int[] code = new int[1];
        // Called directly: /gone.xml has no context, so onError receives 404; the array carries
        // the code out of the callback.
        Downloader.fetch(base + "/gone.xml", new Downloader.PlaylistResultListener() {
            @Override
            public void onResult(PlaylistResult result) {
            }

            @Override
            public void onError(String url, int error) {
                code[0] = error;
            }
        });
        Host.until(() -> code[0] != 0);
        assertEquals(404, code[0]);
        // Handing the 404 to the screen's listener leaves failedUrl at notes.url, so a non-2xx
        // reply is not recorded.
        activity.playlistListener(notes).onError(base + "/gone.xml", code[0]);
        assertEquals(notes.url, screen.failedUrl.apply(activity));

        tap(activity, "Nowhere");
        // The failed fetch of "nowhere.xml" is recorded, and the current playlist stays "Saved".
        Host.until(() -> "nowhere.xml".equals(screen.failedUrl.apply(activity)));
        assertEquals("Saved", activity.getCurrentPlaylist().title);
    }

    @Test
    public void trackTagsShowInDialog2WhileTheFlagIsSet() throws Exception {
        String url = "http://example.invalid/song.mp3";
        // The shadow returns metadata by data source; only artist and album are set, which is
        // enough for TrackInfo.read to return tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best of");
        PlayerActivity activity = start(track("Song", url, "audio"), track("Bare", null, "audio"));

        tap(activity, "Song");
        // Right after the tap the progress dialog shows while the tags are read.
        assertTrue(showingDialog() instanceof ProgressDialog);
        List<String> lines = trackDialog();
        assertTrue(lines.toString(), lines.contains("Artist: Ann") && lines.contains("Album: Best of"));
        assertTrue(screen.trackDialogShown.test(activity));
        // Once the tags arrive, the progress dialog is removed by its id.
        assertNull(shadowOf(activity).getDialogById(PlayerActivity.PROGRESS_DIALOG));

        ((AlertDialog) showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK closes the dialog, and the screen clears its flag.
        Host.until(() -> showingDialog() == null);
        assertFalse(screen.trackDialogShown.test(activity));

        // a track without a URL opens dialog 2 again, blank but for the track's own fields
        tap(activity, "Bare");
        // The empty lines show that artist and album stay blank for a track with no URL.
        lines = trackDialog();
        assertTrue(lines.toString(), lines.contains("Artist: ") && lines.contains("Album: "));
        // Either line is accepted, since the screens may show the title or the name.
        assertTrue(lines.toString(), lines.contains("Title: Bare") || lines.contains("Name: bare.mp3"));
        assertTrue(screen.trackDialogShown.test(activity));
    }

    @Test
    public void untaggedTrackShowsABlankDialog2AndAnUnreadableOneAToast() throws Exception {
        String plain = "http://example.invalid/plain.mp3";
        String broken = "http://example.invalid/broken.mp3";
        // setDataSource then throws IllegalArgumentException, which TrackInfo.read lets through to
        // the screen.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        PlayerActivity activity = start(track("Plain", plain, "audio"), track("Broken", broken, "audio"));

        // plain has no metadata, so read returns null and the dialog still opens with blank
        // fields.
        tap(activity, "Plain");
        assertTrue(trackDialog().contains("Artist: "));
        ((AlertDialog) showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> showingDialog() == null);

        tap(activity, "Broken");
        // The unreadable track ends in a toast instead of the dialog.
        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets a dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(PlayerActivity.PROGRESS_DIALOG));
        // The progress dialog was shown for the broken track before it was removed.
        assertEquals(PlayerActivity.PROGRESS_DIALOG, (int) shadowOf(activity).getLastShownDialogId());
        assertFalse(screen.trackDialogShown.test(activity));
    }
}
