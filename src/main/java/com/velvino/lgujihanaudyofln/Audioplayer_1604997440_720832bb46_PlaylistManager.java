/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX.
 * The playlist being worked on is held in a static field: a successful load or expand replaces it,
 * and expand and save read it, so a load or setCurrentPlaylist call must come first. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so the static
 * isLoading-style helpers can read progress from any context. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the service and cancels the active store or
 * expander; the worker-thread handler then sees this and broadcasts a cancelled status.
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

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1604997440_720832bb46_PlaylistManager extends IntentService {
	/**
	 * The handler dispatches on these action strings; CANCEL is acted on in onStartCommand, before
	 * the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.velvino.lgujihanaudyofln.Audioplayer_1604997440_720832bb46.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.velvino.lgujihanaudyofln.Audioplayer_1604997440_720832bb46.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.velvino.lgujihanaudyofln.Audioplayer_1604997440_720832bb46.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.velvino.lgujihanaudyofln.Audioplayer_1604997440_720832bb46.PlaylistManager.action.CANCEL";
	/**
	 * Prefix for every broadcast action, for example ACTION_PREFIX + "broadcast.ERROR";
	 * getActionPrefix exposes it so receivers can build the same action strings.
	 */
	private static final String ACTION_PREFIX = "com.velvino.lgujihanaudyofln.Audioplayer_1604997440_720832bb46.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the last status under the key STATUS.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.velvino.lgujihanaudyofln.Audioplayer_1604997440_720832bb46.PlaylistManager";
	
	public static final String EXTRA_FILENAME = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.STATUS"; 
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANSION = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS = "STATUS";
    
    /**
     * Static, so it is kept after this service instance stops once its queue is empty;
     * getCurrentPlaylist hands it to other components.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the most recent store, whether it was created to load or to save; cancellation reaches
     * it through this field.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel intent; a new service instance starts with it false.
     */
    private volatile boolean cancelled;

	public Audioplayer_1604997440_720832bb46_PlaylistManager() {
		super("Audioplayer_1604997440_720832bb46_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String xmlPlaylistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604997440_720832bb46_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, xmlPlaylistFilename);
		// Max age 0 skips the staleness check, so a saved copy of any age is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String xmlPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000
				// ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				final Playlist playlist;
				
				if (xmlPlaylistFilename != null && !"".equals(xmlPlaylistFilename)) {
					playlist = loadPlaylist(xmlPlaylistFilename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(xmlPlaylistFilename, null);
					return;
				}
				
				// Checked after the load because a cancel can arrive on the main thread while the
				// load is running.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(xmlPlaylistFilename, null);
					return;
				}
				
				if (playlist != null) {
					// send 'playlist loaded' broadcast
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist get this playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, xmlPlaylistFilename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// send 'playlist not loaded' broadcast
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING if the loader was cancelled before reading.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, xmlPlaylistFilename);
					broadcaster.sendBroadcast(playlistNotLoadedIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from whatever playlist is current; if there is none, the status
				// becomes ERROR_EXPANDING and the error broadcast carries no filename or id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The caller must supply all four array ids, because 0 is not a valid resource
					// and getStringArray would throw.
					final int filesResource = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean savePlaylistAfterExpansion = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANSION, false);

					Playlist expandedPlaylist = null;

					// Catches a cancel that arrived before expansion began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
					    	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] expandedFilesList = resources.getStringArray(filesResource);
								final String[] expandedTitlesList = resources.getStringArray(titlesResource);
								final String[] expandedDescriptionsList = resources.getStringArray(descriptionsResource);
								final String[] expandedTrackTypesList = resources.getStringArray(trackTypesResource);
	
								// These fields are not passed to the expander's constructor, so
								// they are copied here to keep them on the expanded playlist.
								playlistExpander.folder = playlist.folder;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.description = playlist.description;
								playlistExpander.imagePath = playlist.imagePath;
								expandedPlaylist = playlistExpander.expand(expandedFilesList, expandedTitlesList, expandedDescriptionsList, expandedTrackTypesList).build();
							}
						}
					}
					
					// Catches a cancel that arrived while expand was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							// send 'playlist expansion complete' broadcast
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}
						// save the expanded playlist if requested
						if (savePlaylistAfterExpansion) {
							// Runs after the expanded broadcast; its SAVED or ERROR_SAVING status
							// overwrites EXPANDED.
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
				// A null current playlist, or a null or empty filename, ends with ERROR_SAVING and
				// an error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when the service is not running, and returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		// Also true while EXPANDING.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		// Also true while EXPANDING, because an expand request can finish by saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load store in playlistLoader, so a cancel intent sent while saving
			// targets this one.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					// The status is SAVED before the broadcast is sent, so receivers that call
					// loadStatus read SAVED.
					sendPlaylistSavedBroadcast(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(playlistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		}
	}
	
	/**
	 * Returns null unless the file loads, the loader is neither cancelled nor failed, and the
	 * data is fresh enough; the status left behind tells which case applied.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistStore(); 
		
		if (playlistLoader != null) {
			try {
				// The age is measured from this instant. For example, with the default limit of
				// 86,400,000 ms, a timestamp 90,000,000 ms earlier is STALE, and a timestamp later
				// than now gives a negative age, which is also STALE.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, playlistFilename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;

					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the handler sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);                    
					}
				} else if (playlistLoader.hasFailed()) {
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
     * Every change is written to preferences, so the static status helpers follow each step.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	storeStatus(STATUS, status);
    }
    
    private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		
		if (prefs != null && (prefsEditor = prefs.edit()) != null) {
			prefsEditor.putString(key, value.name());
			// commit writes synchronously on the worker thread, so the new status is stored before
			// the broadcast that follows it is sent.
			prefsEditor.commit();
		}
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent is handled; every send method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        	playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;

		    	if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		    	}

		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
		    	
		    	stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Sends the current status name, so receivers can tell which stage failed; the filename and id
     * extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String playlistFilename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
    }
    
    private void sendPlaylistSavedBroadcast(String playlistFilename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(playlistSavedIntent);
    }
}
