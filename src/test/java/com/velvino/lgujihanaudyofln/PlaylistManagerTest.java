/*
 * Runs each of the five playlist manager variants through the same intent-started scenarios under
 * Robolectric, checking the broadcast each answers with, the current playlist it holds and the
 * status it persists. A Manager binds one variant's differently named static calls to shared
 * function fields, so every test body runs unchanged for each parameter. Tests copy the variant's
 * load intent, replace its action with the prefix plus "action.X", start it on the app context,
 * then wait through Host until a reply arrives and Host reports settled.
 */
package com.velvino.lgujihanaudyofln;

import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILES_RES_ID;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_STATUS;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_TITLES_RES_ID;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Load, expand, save, cancel and the status calls of each of the five PlaylistManagers, started by
 * intent as the screens start them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** A manager's static calls, which each names in its own way. */
    private static final class Manager {
        /**
         * Put before "action.X" and "broadcast.X" names, so intents reach, and broadcasts are
         * matched to, this variant alone.
         */
        String prefix;
        BiFunction<Context, String, Intent> loadIntent;
        /**
         * Reads the playlist the manager holds now; tests compare it by identity with
         * AudioService.playlist.
         */
        Supplier<Playlist> current;
        Consumer<Playlist> setCurrent;
        /**
         * Reads the status the manager stored through the given context, which
         * statusCallsAnswerFromThePersistedStatus checks after each request.
         */
        Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For the 8cb9c2d918 variant these are bound to isLoadingOrExpanding and
         * isSavingOrExpanding, so loading and saving can also be true while that variant expands.
         */
        Predicate<ContextWrapper> loading;
        Predicate<ContextWrapper> saving;
        Predicate<ContextWrapper> expanding;
    }

    /**
     * The name template labels each run by its variant string.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // One row per variant; its string picks the case in manager(variant).
        return Arrays.asList(new Object[][] {{"ec0d9ca5df"}, {"720832bb46"}, {"a1f597ec38"}, {"70da974000"}, {"8cb9c2d918"}});
    }

    private final String variant;
    private Manager manager;
    private Context context;

    public PlaylistManagerTest(String variant) {
        this.variant = variant;
    }

    @Before
    public void setUp() {
        // Both the manager's current playlist and AudioService.playlist are cleared so each test
        // starts with no playlist, whichever ran before.
        manager = manager(variant);
        context = Host.app();
        manager.setCurrent.accept(null);
        AudioService.playlist = null;
    }

    private static Manager manager(String variant) {
        Manager m = new Manager();
        // Any string other than the first four lands in default, which binds the 8cb9c2d918
        // variant.
        switch (variant) {
            case "ec0d9ca5df":
                m.prefix = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager.getActionPrefix();
                m.loadIntent = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager::buildLoadIntent;
                m.current = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager::getLoadedPlaylist;
                m.setCurrent = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager::setLoadedPlaylist;
                m.status = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager::readStatus;
                m.loading = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager::isLoading;
                m.saving = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager::isSaving;
                m.expanding = Audioplayer_1604995954_ec0d9ca5df_PlaylistManager::isExpanding;
                break;
            case "720832bb46":
                m.prefix = Audioplayer_1604997440_720832bb46_PlaylistManager.getActionPrefix();
                m.loadIntent = Audioplayer_1604997440_720832bb46_PlaylistManager::createLoadIntent;
                m.current = Audioplayer_1604997440_720832bb46_PlaylistManager::getCurrentPlaylist;
                m.setCurrent = Audioplayer_1604997440_720832bb46_PlaylistManager::setCurrentPlaylist;
                m.status = Audioplayer_1604997440_720832bb46_PlaylistManager::loadStatus;
                m.loading = Audioplayer_1604997440_720832bb46_PlaylistManager::isLoading;
                m.saving = Audioplayer_1604997440_720832bb46_PlaylistManager::isSaving;
                m.expanding = Audioplayer_1604997440_720832bb46_PlaylistManager::isExpanding;
                break;
            case "a1f597ec38":
                m.prefix = Audioplayer_1605002216_a1f597ec38_PlaylistManager.getActionPrefix();
                m.loadIntent = Audioplayer_1605002216_a1f597ec38_PlaylistManager::createLoadIntent;
                m.current = Audioplayer_1605002216_a1f597ec38_PlaylistManager::getCurrentPlaylist;
                m.setCurrent = Audioplayer_1605002216_a1f597ec38_PlaylistManager::setCurrentPlaylist;
                m.status = Audioplayer_1605002216_a1f597ec38_PlaylistManager::getStatus;
                m.loading = Audioplayer_1605002216_a1f597ec38_PlaylistManager::isLoading;
                m.saving = Audioplayer_1605002216_a1f597ec38_PlaylistManager::isSaving;
                m.expanding = Audioplayer_1605002216_a1f597ec38_PlaylistManager::isExpanding;
                break;
            case "70da974000":
                m.prefix = Audioplayer_1605002513_70da974000_PlaylistManager.getActionPrefix();
                m.loadIntent = Audioplayer_1605002513_70da974000_PlaylistManager::createLoadIntent;
                m.current = Audioplayer_1605002513_70da974000_PlaylistManager::getCurrentPlaylist;
                m.setCurrent = Audioplayer_1605002513_70da974000_PlaylistManager::setCurrentPlaylist;
                m.status = Audioplayer_1605002513_70da974000_PlaylistManager::readStatus;
                m.loading = Audioplayer_1605002513_70da974000_PlaylistManager::isLoading;
                m.saving = Audioplayer_1605002513_70da974000_PlaylistManager::isSaving;
                m.expanding = Audioplayer_1605002513_70da974000_PlaylistManager::isExpanding;
                break;
            default:
                m.prefix = Audioplayer_1605002959_8cb9c2d918_PlaylistManager.getActionPrefix();
                m.loadIntent = Audioplayer_1605002959_8cb9c2d918_PlaylistManager::createLoadIntent;
                m.current = Audioplayer_1605002959_8cb9c2d918_PlaylistManager::getCurrentPlaylist;
                m.setCurrent = Audioplayer_1605002959_8cb9c2d918_PlaylistManager::setCurrentPlaylist;
                m.status = Audioplayer_1605002959_8cb9c2d918_PlaylistManager::getStatus;
                m.loading = Audioplayer_1605002959_8cb9c2d918_PlaylistManager::isLoadingOrExpanding;
                m.saving = Audioplayer_1605002959_8cb9c2d918_PlaylistManager::isSavingOrExpanding;
                m.expanding = Audioplayer_1605002959_8cb9c2d918_PlaylistManager::isExpanding;
        }
        return m;
    }

    /** An intent for the manager's action, such as "action.SAVE". */
    private Intent intent(String action, String filename) {
        // Copying the load intent keeps its filename extra and whatever target it carries; only
        // the action changes, so "action.SAVE" becomes prefix + "action.SAVE".
        return new Intent(manager.loadIntent.apply(context, filename)).setAction(manager.prefix + action);
    }

    private Intent expandIntent(String filename) {
        // The four resource ids name the seed arrays the expansion reads;
        // expandAddsTheArraysTracksAndSavesThePlaylist expects them to give four tracks, the
        // fourth being "more.xml".
        return intent("action.EXPAND", filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.seed_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.seed_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.seed_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.seed_track_types);
    }

    /** Starts each intent, as the app does, and returns the first broadcast that answers. */
    private Intent answer(Intent... intents) {
        // Every request ends in one of these five results, so listening for all of them catches
        // the first reply whatever it is.
        String[] results = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        String[] actions = new String[results.length];
        for (int i = 0; i < results.length; i++) actions[i] = manager.prefix + "broadcast." + results[i];
        // The listener is registered before any intent starts, so a reply that comes at once is
        // not missed.
        List<Intent> received = Host.listen(actions);
        // Intents start in order; the cancel tests rely on the CANCEL being queued behind the
        // request it stops.
        for (Intent intent : intents) context.startService(intent);
        // Waiting for Host to settle as well as for one reply means later asserts see state after
        // all started work has ended.
        Host.until(() -> !received.isEmpty() && Host.settled());
        // Only the first reply is returned; any later ones are ignored.
        return received.get(0);
    }

    private void assertAnswer(Intent answer, String result, PlaylistStatus status) {
        assertEquals(manager.prefix + "broadcast." + result, answer.getAction());
        // A null status skips the status check, for replies whose status the test does not pin
        // down.
        if (status != null) assertEquals(status.name(), answer.getStringExtra(EXTRA_STATUS));
    }

    /**
     * The id "mix" is what a LOAD reply must carry as EXTRA_PLAYLIST_ID once this playlist is
     * saved and read back.
     */
    private static Playlist twoTracks() {
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.description = "two tracks";
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            AudioItem item = new AudioItem();
            item.name = name;
            item.url = "http://example.invalid/" + name;
            playlist.items.add(item);
        }
        return playlist;
    }

    private void write(String filename, String content) throws Exception {
        // The file goes to the app's private files, where a LOAD by the same name is expected to
        // find it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void savedPlaylistLoadsBackAsTheCurrentOne() {
        manager.setCurrent.accept(twoTracks());
        assertAnswer(answer(intent("action.SAVE", "mix.xml")), "PLAYLIST_SAVED", null);
        // Clearing the current playlist makes the LOAD build it again from the file, rather than
        // pass if nothing was read.
        manager.setCurrent.accept(null);

        Intent loaded = answer(manager.loadIntent.apply(context, "mix.xml"));

        assertAnswer(loaded, "PLAYLIST_LOADED", null);
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = manager.current.get();
        assertEquals("two tracks", current.description);
        assertEquals("http://example.invalid/b.mp3", current.items.get(1).url);
        // A successful LOAD also hands the playlist object itself to AudioService.
        assertSame(current, AudioService.playlist);
        // A load without a max age ends in FRESH.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(Host.app()));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A name with no file answers PLAYLIST_NOT_LOADED with NOT_FOUND, not ERROR.
        assertAnswer(answer(manager.loadIntent.apply(context, "missing.xml")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        write("old.xml", "<playlist timestamp='1000' id='old'/>");
        // A stored timestamp of 1000 with a 60 000 ms max age is expected to read as STALE, and a
        // stale file leaves no current playlist.
        Intent withMaxAge = manager.loadIntent.apply(context, "old.xml").putExtra(EXTRA_MAX_AGE_MILLISECS, 60_000L);
        assertAnswer(answer(withMaxAge), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertNull(manager.current.get());
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        // An empty file name answers ERROR with ERROR_LOADING, unlike a missing file.
        assertAnswer(answer(manager.loadIntent.apply(context, "")), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAddsTheArraysTracksAndSavesThePlaylist() {
        // The seed playlist has no tracks, so all four tracks after expanding come from the
        // arrays, while its title stays "Seed".
        manager.setCurrent.accept(new Playlist("seed", "Seed"));
        // Saving after expanding sends two broadcasts, so this test listens itself; answer() would
        // stop at the first.
        List<Intent> received = Host.listen(manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED");
        context.startService(expandIntent("seed.xml").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        Host.until(() -> received.size() == 2 && Host.settled());

        assertEquals("seed", Host.find(received, manager.prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = manager.current.get();
        assertEquals("Seed", expanded.title);
        assertEquals(4, expanded.items.size());
        AudioItem more = expanded.items.get(3);
        assertEquals("more.xml", more.name);
        assertEquals("More tracks", more.title);
        assertEquals("Another playlist", more.description);
        assertEquals("playlist", more.type);
        // The expanded playlist object is also the one handed to AudioService.
        assertSame(expanded, AudioService.playlist);

        manager.setCurrent.accept(null);
        // Reloading seed.xml from disk proves the save after expanding wrote the expanded tracks,
        // not the empty seed.
        assertAnswer(answer(manager.loadIntent.apply(context, "seed.xml")), "PLAYLIST_LOADED", null);
        assertEquals("more.xml", manager.current.get().items.get(3).name);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // With no current playlist, both EXPAND and SAVE answer ERROR, and neither writes
        // seed.xml.
        assertAnswer(answer(expandIntent("seed.xml")), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertAnswer(answer(intent("action.SAVE", "seed.xml")), "ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(Host.app().getFileStreamPath("seed.xml").exists());
    }

    @Test
    public void cancelStopsALoadOrAnExpansionThatIsQueued() {
        manager.setCurrent.accept(twoTracks());
        assertAnswer(answer(intent("action.SAVE", "mix.xml")), "PLAYLIST_SAVED", null);
        Playlist saved = manager.current.get();

        // The CANCEL starts right behind the LOAD, so it is handled while the load is still
        // queued; the load ends as ERROR with CANCELLED_LOADING and the saved playlist stays
        // current.
        Intent cancelled = answer(manager.loadIntent.apply(context, "mix.xml"), intent("action.CANCEL", "mix.xml"));
        assertAnswer(cancelled, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertSame(saved, manager.current.get());

        // EXPAND with an empty file name still works on the current playlist, so the cancelled
        // reply carries its id "mix".
        cancelled = answer(expandIntent(""), intent("action.CANCEL", ""));
        assertAnswer(cancelled, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals("mix", cancelled.getStringExtra(EXTRA_PLAYLIST_ID));
        assertSame(saved, manager.current.get());
    }

    @Test
    public void statusCallsAnswerFromThePersistedStatus() throws Exception {
        ContextWrapper app = Host.app();
        // Before any request in this test the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(app));

        // a file that holds no playlist leaves the store failed, and the load ends in ERROR_LOADING
        write("notes.xml", "<notes/>");
        assertAnswer(answer(manager.loadIntent.apply(context, "notes.xml")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // The status stays stored after the reply, and none of the busy flags remain set after a
        // failed load.
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
        assertFalse(manager.loading.test(app) || manager.saving.test(app) || manager.expanding.test(app));

        // With no current playlist the expansion fails; its reply is not checked, only that the
        // stored status moves from ERROR_LOADING to ERROR_EXPANDING.
        answer(expandIntent(""));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));
        assertFalse(manager.loading.test(app) || manager.saving.test(app) || manager.expanding.test(app));
    }
}
