/*
 * Runs playlist load, expand, save and cancel requests as intents, handling them one at a time on
 * the IntentService worker thread. Each step records a PlaylistStatus with setStatus, both in a
 * volatile field and in private SharedPreferences, so the static getStatus helpers can report
 * progress from any component without a service reference. Outcomes go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The static currentPlaylist links the
 * steps: a load or an expand sets it, and later EXPAND and SAVE intents read it. A CANCEL intent
 * is acted on in onStartCommand on the main thread, and the worker checks the flags it sets once
 * the current step returns.
 */
package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** IntentService that handles loading, saving and expanding of playlist data on a background thread. */
public class Audioplayer_1605002216_a1f597ec38_PlaylistManager extends IntentService {
	private static final String KEY                   = "com.velvino.lgujihanaudyofln.Audioplayer_1605002216_a1f597ec38.PlaylistManager.";
	private static final String ACTION_LOAD           = KEY + "action.LOAD";
	private static final String ACTION_SAVE           = KEY + "action.SAVE";
	private static final String ACTION_EXPAND         = KEY + "action.EXPAND";
	private static final String ACTION_CANCEL         = KEY + "action.CANCEL";
	private static final String EXTRA_FILENAME         			= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID     			= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID    			= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID     		= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 		= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  		= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 		= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE          			= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_PLAYLIST_SAVED  			= KEY + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED 		= KEY +"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED  		= KEY + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED 		= KEY +"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR                	= KEY + "broadcast.ERROR";
	private static final String EXTRA_STATUS         			= "com.velvino.lgujihanaudyofln.PlaylistManager.extra.STATUS";
	/**
	 * KEY minus its trailing dot, so the preferences file that holds the "STATUS" entry is named
	 * after the action prefix.
	 */
	private static final String  PREFS_NAME             		= KEY.substring(0, KEY.length()-1);
	/**
	 * Holds the last value given to setStatus; the not-loaded and error broadcasts send its name
	 * so receivers can tell why an operation ended.
	 */
	private volatile  PlaylistStatus    status        = PlaylistStatus.UNKNOWN;
	private volatile  Playlist.PlaylistStore store    = null;
	private volatile  Playlist.PlaylistExpander expander = null;
	/**
	 * Static, so it outlives a single service instance; it is set by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, and read by EXPAND and SAVE.
	 */
	private static    Playlist         currentPlaylist = null;
	/**
	 * Assigned in onCreate; every broadcast method dereferences it, so they depend on onCreate
	 * having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster    = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile  boolean        	 cancelled      = false;

	/**
	 * Receivers can form the broadcast action names by appending suffixes such as
	 * "broadcast.PLAYLIST_LOADED" to this prefix.
	 */
	public static String getActionPrefix () {
		return KEY;
	}

	/** Creates and returns an intent with the ACTION_LOAD action. */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605002216_a1f597ec38_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L /* disable maxAge check */);
		return intent;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status instead of the instance field, so it works from any component; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1605002216_a1f597ec38_PlaylistManager.getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper context) {
		return Audioplayer_1605002216_a1f597ec38_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1605002216_a1f597ec38_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1605002216_a1f597ec38_PlaylistManager () {
		super("Audioplayer_1605002216_a1f597ec38_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// if the service is being destroyed before background loading and expanding
		// is finished, cancel the store and expander objects
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistStore.LoaderState.CANCELLED; // cancel loading
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); // cancel expanding
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String  intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				// Status is set to LOADING before the filename is checked, so even a rejected
				// request passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename  = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge    = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends as ERROR_LOADING; the error broadcast then carries
				// no filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Any one of the three cancel signals is enough: the flag, a cancelled store, or a
				// cancelled expander.
				if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
			/* load was cancelled */
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field once, so a playlist set by another caller cannot swap in
				// partway through the expand.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					/* no playlist to expand */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String   currentPlaylistId = playlist.id;

				// All four array resource ids are needed by the getStringArray calls below; a
				// missing extra gives 0.
				int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this
				// test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expand entirely.
				if (cancelled) {
					/* expand was cancelled */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander   = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] filesArray  = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descrsArray = res.getStringArray(descrsResId);
							String[] typesArray  = res.getStringArray(typesResId);
							expander.description = playlist.description;
							expander.artwork     = playlist.artwork;
							expander.author      = playlist.author;
							expander.copyright   = playlist.copyright;
							expandedPlaylist = expander.expand(filesArray, titlesArray, descrsArray, typesArray).build();
						}
					}
				}
		/* check whether expanding was cancelled */
				if (expander != null && expander.isCancelled()) {
					/* expanding was cancelled */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// currentPlaylistId was captured before expanding, so the error names the
					// playlist that was being expanded.
					broadcastError(null, currentPlaylistId);
				}
				else if (expandedPlaylist != null) {
			/* notify audio service expanding is complete */
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the expanded playlist before listeners hear of it,
					// and broadcastPlaylistExpanded then makes it the current playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
			/* save expanded playlist, if necessary */
					if (saveAfterExpanding) {
						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
			/* expand failed */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename makes savePlaylist set
				// ERROR_SAVING and broadcast an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(intentAction)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, before it is queued, so
		// a cancel can reach a load or expand already running on the worker thread.
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				/* cancel playlist loading or expanding */
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// The stop request leads to onDestroy, which cancels the store and expander again
				// if they are still running or pending.
				stopSelf();
			}
		}
		// The super call still queues the intent, and onHandleIntent ignores CANCEL once it gets
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Tries to load playlist data from file store. */
	private Playlist loadPlaylist (String filename, long maxAge) {
		// Each load replaces the shared store, which onStartCommand and onDestroy use to cancel
		// it.
		store = new Playlist.PlaylistStore();
		if (store == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before the file is read, so the reading time does not count
			// towards the file's age.
			final long currentTime = System.currentTimeMillis();
			store.load(this, filename);
			// A cancelled store leaves status at LOADING and a failed one sets ERROR_LOADING; both
			// return null.
			if (store.isCancelled() || store.hasFailed()) {
				if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else {
				// With maxAge 86,400,000 and a file created 25 hours earlier, age is 90,000,000
				// ms, so the file is STALE. A negative age, from a timestamp in the future, is
				// also STALE. A maxAge of 0 or less skips the check.
				long ageMillis = currentTime - store.timestamp;
				if (maxAge > 0 &&
				    (ageMillis < 0 || ageMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// The playlist is read only after it passes the age check; FRESH is recorded
					// and the audio service notified before onHandleIntent broadcasts the result.
					playlist = store.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) {
			// Caught ahead of IOException, of which it is a subclass, so a missing file becomes
			// NOT_FOUND and not ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** Called when playlist loading completes successfully. */
	private void broadcastPlaylistLoaded (final String filename, final Playlist playlist) {
	/* notify any registered listeners playlist has been loaded */
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Makes the loaded playlist current so later EXPAND and SAVE intents act on it; playlist
		// must be non-null because its id is read next.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME,    filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded (final String filename) {
	/* notify any registered listeners playlist has not been loaded */
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn from the status name whether the file was STALE, NOT_FOUND or failed to
		// load.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/** Called when playlist expanding completes successfully. */
	private void broadcastPlaylistExpanded (Playlist playlist) {
	/* notify any registered listeners playlist has been expanded */
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The expanded playlist replaces the one it was built from as the current playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/** Called if playlist loading, expanding or saving fails. */
	private void broadcastError (String filename, String playlistId) {
	/* notify any registered listeners an error occurred */
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must treat both extras
		// as optional.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus (PlaylistStatus newStatus) {
		// The field is set before the preferences write, so broadcasts on this thread read the new
		// value even while the write is still in progress.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus (String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so by the time a broadcast goes out the stored
				// status already matches it for anyone reading getStatus.
				editor.commit();
			}
		}
	}

	/** Saves playlist data to storage. */
	private void savePlaylist (Playlist playlist, String filename) {
		// Requires a playlist and a non-empty filename; otherwise control falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The store goes into the shared field while status is SAVING, which keeps onDestroy
			// from cancelling it.
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below, which is reached only on a failed
					// guard or an IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved (String filename) {
	/* notify any registered listeners playlist has been saved */
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
}
