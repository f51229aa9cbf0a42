/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding let other components read progress through any ContextWrapper. A successful
 * load or expansion is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so
 * a load or setCurrentPlaylist has to come first. AudioService is told of a loaded or expanded
 * playlist before the broadcast goes out. Cancel intents are acted on in onStartCommand, before
 * they are queued, so they reach work already running.
 */
package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605002959_8cb9c2d918_PlaylistManager extends IntentService {
	/**
	 * Set only by a cancel intent; nothing in this class sets it back to false, so every later
	 * load or expansion in this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read and mark it on the main thread while
	 * onHandleIntent replaces and uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts take their status extra
	 * from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared by every later EXPAND and
	 * SAVE intent.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFERENCES_NAME = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager";
	private static final String ACTION_PREFIX = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.";
	/**
	 * The stored value is the enum's name(), which getStatus turns back with valueOf.
	 */
	static final String PREFKEY_STATUS = "STATUS";

	static final String ACTION_CANCEL = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lgujihanaudyofln.Audioplayer_1605002959_8cb9c2d918.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String INTENT_EXTRA_FILENAME = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILENAME";
	static final String INTENT_EXTRA_STATUS = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.STATUS";
	static final String INTENT_EXTRA_PLAYLIST_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.PLAYLIST_ID";
	static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String INTENT_EXTRA_FILES_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILES_RES_ID";
	static final String INTENT_EXTRA_TITLES_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TITLES_RES_ID";
	static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public Audioplayer_1605002959_8cb9c2d918_PlaylistManager() {
		super("Audioplayer_1605002959_8cb9c2d918_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
	 * extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605002959_8cb9c2d918_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When
	 * cancelled, the status is left unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when the read finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here; the status stays LOADING until
				// onHandleIntent sees the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 ms and a file stamped 86,400,001 ms before now
					// gives STALE; a timestamp later than now gives a negative age, which is also
					// STALE unless maxAge is 0 or below.
					if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf would throw for a string that is
	 * not a PlaylistStatus name, and saveStatus only ever writes name().
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFKEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or filename before creating a store, reporting ERROR_SAVING
		// with whatever filename was passed.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the store alone, so a write already under
		// way is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// Returning here keeps the error tail below for the IOException path only.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the persisted value never disagree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a receiver that calls getStatus after the
				// following broadcast sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field for its extra, so each caller sets the status first, as every call in
	 * this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper){
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper){
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast; IntentService calls onCreate before it delivers intents
		// to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is only marked cancelled when no save is in progress; the expander is
		// cancelled whenever it is still running or pending.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String filename;
		Resources resources;
		String[] fileStrings;
		String[] titleStrings;
		String[] descriptionStrings;
		String[] trackTypeStrings;
		String playlistId;
		boolean saveFileAfterExpansion;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports the request at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Without the extra the maximum age is 24 hours, 86,400,000 ms.
				long maxAgeMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loadPlaylist, so a cancel that arrives once loading has finished
				// still ends as CANCELLED_LOADING; an expander cancelled earlier also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist that later EXPAND
						// and SAVE intents use.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached when loadPlaylist returned null without cancellation; the status extra
				// carries its reason, such as STALE or NOT_FOUND.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a setCurrentPlaylist call on another thread cannot swap the
				// playlist partway through expansion.
				Playlist currentPlaylist = Audioplayer_1605002959_8cb9c2d918_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each of the four ids defaults to 0, which getStringArray cannot resolve, so
					// callers must supply all four.
					filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					saveFileAfterExpansion = false;
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveFileAfterExpansion = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									fileStrings = resources.getStringArray(filesResId);
									titleStrings = resources.getStringArray(titlesResId);
									descriptionStrings = resources.getStringArray(descriptionsResId);
									trackTypeStrings = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the current playlist's
									// description, properties, options and extras.
									expander.description = currentPlaylist.description;
									expander.properties = currentPlaylist.properties;
									expander.options = currentPlaylist.options;
									expander.extras = currentPlaylist.extras;
									expandedPlaylist = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
								}
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The expander is null only when getResources returned null; expandedPlaylist is
				// then null too and the result is ERROR_EXPANDING.
				if (expander == null || !expander.isCancelled()) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							Audioplayer_1605002959_8cb9c2d918_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveFileAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// A cancelled expander discards its result even if one was built.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds; when nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation was already applied in onStartCommand; the queued copy has
				// nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be inside loadPlaylist or expand, which is
		// why the flags it sets are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which makes its own cancellation pass over the loader
			// and expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
