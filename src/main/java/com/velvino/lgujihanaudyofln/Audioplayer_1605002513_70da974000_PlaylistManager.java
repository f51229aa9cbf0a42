package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for managing interactions with a {@link Playlist}. This is
 * used to queue requests to load, expand or save a {@link Playlist}, and to
 * notify the caller when the request is complete.
 */
public class Audioplayer_1605002513_70da974000_PlaylistManager extends IntentService
{
    // intent action names
    public static final String ACTION_PREFIX = "com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000.PlaylistManager";
    /**
     * All action names share ACTION_PREFIX. The same string also names the shared preferences file
     * that holds the status, so changing it makes readStatus return UNKNOWN until a new status is
     * saved.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    // local broadcast intent action names
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    // intent extras names
    public static final String EXTRA_PREFIX = "com.velvino.lgujihanaudyofln." + "PlaylistManager";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * A value of 0 or below accepts a playlist of any age. If this extra is absent, LOAD uses one
     * day: 86400000 = 24 × 60 × 60 × 1000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of the four resource ID extras defaults to 0 when absent. getStringArray throws
     * Resources.NotFoundException for an ID that names no array, so EXPAND callers must supply all
     * four.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * State flag for the loading, saving or expanding of a {@link Playlist}.
     * Initial value is {@link PlaylistStatus#UNKNOWN}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Broadcast manager instance. */
    private LocalBroadcastManager broadcastManager;

    /**
     * PlaylistStore instance, which loads and saves the playlist to a file.
     * Stored as a class-level variable so that it can be cancelled.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Playlist expander instance. Store a classwide variable so we can cancel
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Cancellation flag. */
    private volatile boolean cancelled;

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /**
     * Create action intent for a LOAD operation.
     * 
     * @param context required by Intent constructor.
     * @param fileName internal file name of the playlist to load.
     * @return Constructed Intent for a LOAD operation.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        // create action intent for LOAD operation
        Intent loadIntent = new Intent(Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_LOAD, null, context,
            Audioplayer_1605002513_70da974000_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME, fileName);
        // a maximum age of 0 accepts a playlist of any age
        loadIntent.putExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Retrieve an identifying prefix for the service. Used by other classes to
     * construct unique names for actions and broadcasts.
     * 
     * @return Identifying prefix for the service.
     */
    public static String getActionPrefix()
    {
        // The trailing dot lets callers append a name directly, giving ACTION_PREFIX + "." + name.
        return Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_PREFIX + ".";
    }

    /**
     * Retrieve current playlist if loaded successfully.
     * 
     * @return Current Playlist or <code>null</code> if no playlist has been
     *         loaded.
     */
    static Playlist getCurrentPlaylist()
    {
        // Static, so it outlives the service instance, which IntentService stops after its queue
        // empties. It is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
        return Audioplayer_1605002513_70da974000_PlaylistManager.currentPlaylist;
    }

    /**
     * Check whether the given Playlist associated with this playlist manager is
     * in EXPANDING status.
     * 
     * @param contextWrapper used to get shared preferences.
     * 
     * @return <code>true</code> if the given Playlist associated with this
     *         playlist manager is in EXPANDING status.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        // Reads the persisted status rather than the status field, so any component can call it
        // while the service is not running. It reflects the last setStatus, which may be a
        // finished state.
        return Audioplayer_1605002513_70da974000_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the given Playlist associated with this playlist manager is
     * in LOADING or EXPANDING status.
     * 
     * @param contextWrapper used to get shared preferences.
     * 
     * @return <code>true</code> if the given Playlist associated with this
     *         playlist manager is in LOADING or EXPANDING status.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audioplayer_1605002513_70da974000_PlaylistManager.readStatus(contextWrapper);

        // EXPANDING counts as loading because a successful expansion replaces currentPlaylist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the given Playlist associated with this playlist manager is
     * in SAVING or EXPANDING status.
     * 
     * @param contextWrapper used to get shared preferences.
     * 
     * @return <code>true</code> if the given Playlist associated with this
     *         playlist manager is in SAVING or EXPANDING status.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audioplayer_1605002513_70da974000_PlaylistManager.readStatus(contextWrapper);

        // EXPANDING counts as saving because an expansion may end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create the PlaylistManager. Only used internally; to start running it as
     * a service, use Context.startService.
     */
    public Audioplayer_1605002513_70da974000_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1605002513_70da974000_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay inside this app's process. They are sent from the worker thread, which
        // only runs after onCreate has set this field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store is left running while the status is SAVING, so a save in progress is not
        // cancelled here. Any other started or running store, which is a load, is marked
        // CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning()))
        {
            this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single IntentService worker thread, one intent at a time in arrival order, so
     * LOAD, EXPAND and SAVE never overlap. CANCEL is acted on earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent does nothing and sends no broadcast.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // set status so that we can tell if a playlist is currently
                // loaded, and retrieve it if it is
                this.setStatus(PlaylistStatus.LOADING);

                // createLoadIntent always passes 0, so the one-day default below applies only to
                // LOAD intents built elsewhere.
                final String fileName = intent.getStringExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME);
                // default maximum age of one day
                final long maxAgeInMillis = intent.getLongExtra(
                    Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty file name skips loading and ends in ERROR_LOADING. The error
                // broadcast then carries the empty name, or no name at all when it is null.
                if (fileName != null && !"".equals(fileName))
                {
                    // load playlist
                    final Playlist playlist = this
                        .loadPlaylist(fileName, maxAgeInMillis);

                    // stop broadcast and return if this operation has been
                    // cancelled
                    if (this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null
                        && this.expander.isCancelled())
                    {
                        // onStartCommand can set these flags on the main thread while the load
                        // runs. A cancelled load is reported as an error, not as NOT_LOADED, and
                        // currentPlaylist keeps its old value.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // broadcast that the playlist has been loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(Audioplayer_1605002513_70da974000_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers of BROADCAST_PLAYLIST_LOADED can
                            // call getCurrentPlaylist at once.
                            Audioplayer_1605002513_70da974000_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(
                                Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // broadcast that the playlist could not be loaded
                        // (e.g. it is missing or out of date)
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction(Audioplayer_1605002513_70da974000_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded. The value is NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_STATUS,
                            this.status.name());
                        broadcastIntent.putExtra(
                            Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME,
                            fileName);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if (Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // set status so that we can tell if a playlist is currently
                // being expanded
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                
                // get playlist required by the expander
                final Playlist sourcePlaylist = Audioplayer_1605002513_70da974000_PlaylistManager.currentPlaylist;

                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist. Without
                // one it reports ERROR_EXPANDING with neither a file name nor an ID.
                if (sourcePlaylist != null)
                {
                    // Error broadcasts below carry the ID of the source playlist, not of the
                    // expanded one.
                    final String playlistId = sourcePlaylist.id;

                    // resource IDs of the track data arrays
                    final int filesResId = intent
                        .getIntExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                        .getIntExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                        .getIntExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                        .getIntExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty file name. savePlaylist also
                    // turns a null name into ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(fileName)
                        && intent.getBooleanExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL handled before this intent reached the worker stops the expansion
                    // before any resources are read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        final Resources resources = this.getResources();

                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (this.expander != null)
                            {
                                // read the track data arrays
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy playlist details to the expander, then
                                // perform track expansion
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // stop broadcast and return if this operation has been
                    // cancelled
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        // Checked after expand because cancel() can run on the main thread during
                        // it. A cancelled expansion neither replaces currentPlaylist nor saves.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // playlist expanded successfully
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist switches to
                        // it only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // broadcast that the playlist has been expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(Audioplayer_1605002513_70da974000_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, as with LOAD, so receivers can read the expanded
                            // playlist at once.
                            Audioplayer_1605002513_70da974000_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving after the broadcast means receivers see EXPANDED first. The save
                        // then stores SAVING, then SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        if (saveExpandedPlaylist)
                        {
                            this.savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // no playlist is available to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever currentPlaylist holds at this point. With no playlist or no file
                // name, savePlaylist reports ERROR_SAVING.
                final String fileName = intent.getStringExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME);
                
                // save playlist to given filename
                this.savePlaylist(Audioplayer_1605002513_70da974000_PlaylistManager.currentPlaylist, fileName);
            }
            else if (Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancellation is performed in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches an intent that is
     * still being handled on the worker thread. The CANCEL intent is still queued afterwards and
     * does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // cancel any running load, save or expansion
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // No code in this class sets the flag back to false, so it stays true for the rest
                // of this instance's life.
                this.cancelled = true;

                // cancel the store and the expander if they are still in use
                if (this.store != null)
                {
                    // Unlike onDestroy, this cancels the store even during a save.
                    this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // try to stop service now, in case it is not already completely
                // stopped
                this.stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent. Without it, no action would run.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a saved {@link Playlist} from file.
     * 
     * @param fileName internal file name used to save the {@link Playlist}.
     * @param maxAgeInMillis maximum age of acceptable {@link Playlist} in
     *            milliseconds (a negative or <code>0</code> value allows for
     *            any age).
     * 
     * @return Loaded {@link Playlist} if the file was found and the saved
     *         {@link Playlist} is newer than <code>maxAgeInMillis</code>. If
     *         this is not the case, <code>null</code> is returned.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeInMillis)
    {
        Playlist loadedPlaylist = null;

        // Kept in the field so CANCEL and onDestroy can reach it during the load.
        this.store = new Playlist.PlaylistStore();

        if (this.store != null)
        {
            // A cancelled load returns null and leaves the status at LOADING. A failed one sets
            // ERROR_LOADING, as the exceptions below set NOT_FOUND or ERROR_LOADING.
            try
            {
                // The time is taken before reading, so the time spent loading is not counted in
                // the age.
                final long currentTimeInMillis = System.currentTimeMillis();
                // load the playlist file
                this.store.load(this, fileName);

                // only check for age if not cancelled or failed
                if (!this.store.isCancelled() && !this.store.hasFailed())
                {
                    // With the one-day limit, a file saved 25 hours ago has an age of 90000000 >
                    // 86400000, so it is STALE. A saved time in the future gives a negative age,
                    // which is also STALE unless maxAgeInMillis <= 0.
                    long ageInMillis = currentTimeInMillis - this.store.timestamp;

                    if (maxAgeInMillis <= 0 || ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)
                    {
                        // convert the loaded data into a playlist
                        loadedPlaylist = this.store.read(this);

                        // playlist loaded successfully
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified after FRESH is stored but before the caller
                        // sets currentPlaylist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.store.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fileNotFoundException)
            {
                // playlist was not found
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException iOException)
            {
                // playlist was unable to be loaded
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Save a playlist instance using the given file name. This method also
     * broadcasts a {@link #BROADCAST_PLAYLIST_SAVED} if the file was
     * successfully saved or {@link #BROADCAST_ERROR} if it was not.
     * 
     * @param playlistToSave playlist to save.
     * @param fileName internal filename of the saved file.
     */
    private void savePlaylist(final Playlist playlistToSave, final String fileName)
    {
        // A null playlist, or a null or empty file name, skips straight to the error report below.
        if (playlistToSave != null && fileName != null && !"".equals(fileName))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // save playlist as PlaylistStore
            this.store = new Playlist.PlaylistStore(playlistToSave);

            if (this.store == null)
            {
                return;
            }

            try
            {
                // Only IOException is caught here. SAVED and the broadcast follow only a save that
                // returned normally.
                this.store.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);

                // broadcast that the playlist has been saved
                this.broadcastPlaylistSaved(fileName);
                // Returning here skips the error report below.
                return;
            }
            catch (final IOException iOException)
            {
                iOException.printStackTrace();
            }
        }

        // report the error
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Set the status of this PlaylistManager and save it to shared preferences.
     * 
     * @param newStatus new status of this PlaylistManager.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field is updated first because broadcastError reads it for EXTRA_STATUS. commit
        // writes synchronously, so readStatus already sees the new value when a following
        // broadcast arrives.
        this.status = newStatus;

        // persist the status
        this.saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcast that the playlist has been saved with the given filename.
     * 
     * @param fileName name of saved file.
     */
    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1605002513_70da974000_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Retrieve the saved {@link PlaylistStatus} from shared preferences. This
     * is a static method that can be called by Activities, etc, in order to
     * obtain the status of the playlist manager.
     * 
     * @param contextWrapper used to get shared preferences.
     * @return The saved status, or {@link PlaylistStatus#UNKNOWN} if no status
     *         is saved.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // get shared preferences
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_PREFIX, Context.MODE_PRIVATE);
        // Nothing saved yet gives UNKNOWN.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant, so renaming or removing a PlaylistStatus constant breaks reading older
            // saved values.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Set the current playlist (or <code>null</code> to clear it).
     * 
     * @param playlist new current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // Changes neither the status nor sends a broadcast. It only changes what later EXPAND and
        // SAVE intents work on.
        Audioplayer_1605002513_70da974000_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a status into shared preferences under the given key.
     * 
     * @param key key to save item against.
     * @param value {@link PlaylistStatus} to save into shared preferences.
     */
    private void saveStatus(final String key, final PlaylistStatus value)
    {
        // get shared preferences
        SharedPreferences sharedPreferences = this.getSharedPreferences(Audioplayer_1605002513_70da974000_PlaylistManager.ACTION_PREFIX,
            Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Stored by name so that readStatus can restore it with valueOf.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error together with the current status.
     * 
     * @param fileName name of the file concerned, or <code>null</code> if
     *            none is known.
     * @param playlistId playlist identifier, or <code>null</code> if none is
     *            known.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1605002513_70da974000_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status first, so EXTRA_STATUS names the specific failure or
        // cancellation.
        broadcastIntent.putExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_STATUS, this.status.name());
        
        // Null values are left out, so receivers must not assume EXTRA_FILENAME or
        // EXTRA_PLAYLIST_ID is present.
        if (fileName != null)
        {
            broadcastIntent.putExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null)
        {
            broadcastIntent.putExtra(Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
