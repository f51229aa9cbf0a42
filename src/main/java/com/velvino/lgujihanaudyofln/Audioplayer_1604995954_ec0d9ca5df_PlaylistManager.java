/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action is the action prefix plus
 * "broadcast." plus a suffix. Progress is kept as a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can query it through the static status helpers
 * without holding this instance. A successful load leaves its result in the static loadedPlaylist,
 * and expand and save both work on that field, so a load (or setLoadedPlaylist) must come first.
 * Cancel intents are acted on in onStartCommand, on the main thread, which marks the current store
 * and expander cancelled and stops the service.
 */
package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604995954_ec0d9ca5df_PlaylistManager extends IntentService {
/**
 * Preferences file that holds the persisted status under the key "STATUS"; readStatus opens the
 * same file from any context, so both sides depend on this one name.
 */
private static final String PREFS_NAME = "com.velvino.lgujihanaudyofln.Audioplayer_1604995954_ec0d9ca5df.PlaylistManager";

private static final String ACTION_LOAD = "com.velvino.lgujihanaudyofln.Audioplayer_1604995954_ec0d9ca5df.PlaylistManager.action.LOAD";
private static final String ACTION_EXPAND = "com.velvino.lgujihanaudyofln.Audioplayer_1604995954_ec0d9ca5df.PlaylistManager.action.EXPAND";
private static final String ACTION_SAVE = "com.velvino.lgujihanaudyofln.Audioplayer_1604995954_ec0d9ca5df.PlaylistManager.action.SAVE";
private static final String ACTION_CANCEL = "com.velvino.lgujihanaudyofln.Audioplayer_1604995954_ec0d9ca5df.PlaylistManager.action.CANCEL";

private static final String BROADCAST_PREFIX = "broadcast.";
private static final String BROADCAST_SUFFIX_SAVED = "PLAYLIST_SAVED";
private static final String BROADCAST_SUFFIX_ERROR = "ERROR";
private static final String BROADCAST_SUFFIX_LOADED = "PLAYLIST_LOADED";
private static final String BROADCAST_SUFFIX_NOT_LOADED = "PLAYLIST_NOT_LOADED";
private static final String BROADCAST_SUFFIX_EXPANDED = "PLAYLIST_EXPANDED";

private static final String EXTRA_FILENAME = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_STATUS = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.STATUS";
private static final String EXTRA_PLAYLIST_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_FILES_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lgujihanaudyofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * One day in milliseconds (24 × 60 × 60 × 1000); it limits playlist age only when a load intent
 * carries no max-age extra, and intents from buildLoadIntent carry 0 instead.
 */
private static final long DEFAULT_MAX_PLAYLIST_AGE_MS = 86400000L;
/**
 * Fallback for the four resource id extras; 0 is not a valid resource id, so expand intents must
 * supply all four ids for getStringArray to succeed.
 */
private static final int DEFAULT_PLAYLIST_RES_ID = 0;

/**
 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
 * onHandleIntent runs on the worker thread.
 */
private volatile Playlist.PlaylistStore playlistWorker;
private volatile Playlist.PlaylistExpander expander;
private volatile boolean cancelled;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Static, so it outlives this service instance; set by a successful load or expand and read by
 * later expand and save requests.
 */
private static Playlist loadedPlaylist;

private android.support.v4.content.LocalBroadcastManager broadcastManager;

static Playlist getLoadedPlaylist(){return loadedPlaylist;}

static boolean isExpanding(ContextWrapper context){return readStatus(context) == PlaylistStatus.EXPANDING;}

/**
 * EXPANDING counts as loading here, and isSaving below also counts it as saving.
 */
static boolean isLoading(ContextWrapper context){
PlaylistStatus sts = readStatus(context);
return  sts == PlaylistStatus.LOADING || sts==PlaylistStatus.EXPANDING;}

static boolean isSaving(ContextWrapper context){
PlaylistStatus sts = readStatus(context);
return  sts == PlaylistStatus.SAVING ||  sts == PlaylistStatus.EXPANDING;}

/**
 * Keeps the in-memory copy used by broadcastError and onDestroy, then persists it with a
 * synchronous commit so readStatus elsewhere sees the new value at once.
 */
private void setStatus(PlaylistStatus status){
this.status = status;
saveStatus("STATUS", status);
}

private void saveStatus(String key, PlaylistStatus status){
SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
if (prefs != null){
SharedPreferences.Editor editor = prefs.edit();
if (editor != null){
editor.putString(key, status.name());
editor.commit();
}
}
}

/**
 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
 * stored string names no PlaylistStatus constant.
 */
static PlaylistStatus readStatus(ContextWrapper context){
PlaylistStatus sts = PlaylistStatus.UNKNOWN;
SharedPreferences prefs = 
context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
if (prefs != null)
if (prefs.contains("STATUS"))
sts = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
return sts;}

static void setLoadedPlaylist(Playlist playlist){loadedPlaylist=playlist;}

public Audioplayer_1604995954_ec0d9ca5df_PlaylistManager(){
super("Audioplayer_1604995954_ec0d9ca5df_PlaylistManager");
}

public static String getActionPrefix(){
return "com.velvino.lgujihanaudyofln.Audioplayer_1604995954_ec0d9ca5df.PlaylistManager.";
}

@Override 
public void onCreate() {
super.onCreate();
broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

// Returns null if the stored playlist cannot be read or is older than maxAge.
private Playlist loadPlaylist(String filename, long maxAge){
Playlist playlist = null;
playlistWorker = new Playlist.PlaylistStore();
if (playlistWorker != null){
try {
// The clock is read before load, so the age is measured from when loading started.
long now = System.currentTimeMillis();
playlistWorker.load(this,filename);
// A cancelled load sets no status here; onHandleIntent notices the cancellation through
// playlistWorker after this returns.
if (! ( playlistWorker.isCancelled() || playlistWorker.hasFailed() ) ){
long age = now - playlistWorker.timestamp;
// With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, so the status is STALE
// and null is returned; a negative age (timestamp in the future) is stale too, and maxAge of 0 or
// less skips the check.
if ( maxAge > 0l && (age < 0l || age > maxAge)){
setStatus(PlaylistStatus.STALE);
} else {
playlist = playlistWorker.read(this);
setStatus(PlaylistStatus.FRESH);
// The audio service is told about the playlist before onHandleIntent sends the loaded broadcast.
AudioService.onPlaylistLoaded(playlist);
}
} else if (playlistWorker.hasFailed()){
setStatus(PlaylistStatus.ERROR_LOADING);
}
} catch (FileNotFoundException e) {
setStatus(PlaylistStatus.NOT_FOUND);
} catch (IOException e) {
e.printStackTrace();
setStatus(PlaylistStatus.ERROR_LOADING);
}

}
return playlist;}

/**
 * Builds an explicit intent for this service; the max age of 0 accepts a stored playlist of any
 * age.
 */
static Intent buildLoadIntent(Context ctx, final String filename){
Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1604995954_ec0d9ca5df_PlaylistManager.class);
i.putExtra(EXTRA_FILENAME, filename);
i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  //  0 disables the age check
return i;}

/**
 * Needs a non-null playlist and a non-empty filename; if either is missing, or the store's save
 * throws IOException, control falls through to ERROR_SAVING and an error broadcast, while success
 * returns early after the saved broadcast.
 */
private void savePlaylist(Playlist playlistToSave, final String filename){
if (playlistToSave != null && filename != null && (!"".equals(filename))){
setStatus(PlaylistStatus.SAVING);
playlistWorker = new Playlist.PlaylistStore(playlistToSave);
if (playlistWorker == null)
return;
try {
playlistWorker.save(this, filename);
setStatus(PlaylistStatus.SAVED);
broadcastSaved(filename);
return;
} catch (IOException e) {e.printStackTrace();}
}
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}

private void broadcastSaved(final String filename){
Intent intent = new Intent();
intent.setAction(getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_SAVED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_FILENAME, filename);
broadcastManager.sendBroadcast(intent);
}

/**
 * The current status name goes into the intent so receivers can tell which step failed; filename
 * and playlist id are added only when non-null.
 */
private void broadcastError(final String filename, final String playlistId){
Intent intent = new Intent();
intent.setAction(getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_ERROR);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_STATUS, status.name());
if (filename != null)
intent.putExtra(EXTRA_FILENAME, filename);
if (playlistId != null)
intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
broadcastManager.sendBroadcast(intent);
}

/**
 * Runs on the single worker thread, so queued requests are handled in arrival order and never
 * overlap one another.
 */
@Override
protected void onHandleIntent(Intent intent) {
if (intent != null){
final String action = intent.getAction();
if (ACTION_LOAD.equals(action)){
// LOADING is set before the filename is checked, so even an empty filename is briefly reported as
// loading before ERROR_LOADING.
setStatus(PlaylistStatus.LOADING);
final String filename = intent.getStringExtra(EXTRA_FILENAME);
final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MS);
if (filename != null && ! "".equals(filename)){
Playlist playlist = loadPlaylist(filename, maxAge);
// Cancellation is checked after loadPlaylist returns and wins over any result; once set, the
// cancelled flag stays set for the rest of this service instance.
if (cancelled||(playlistWorker!=null&&playlistWorker.isCancelled())||(expander!=null&&expander.isCancelled())){
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(filename,null);
}
else
if (playlist != null){

if (playlist != null){
final Intent ldIntent = new Intent();
ldIntent.setAction(getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_LOADED);
ldIntent.addCategory(Intent.CATEGORY_DEFAULT);
// Stored before the broadcast so receivers can fetch the playlist through getLoadedPlaylist when
// it arrives.
loadedPlaylist = playlist;
ldIntent.putExtra(EXTRA_FILENAME, filename);
ldIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
broadcastManager.sendBroadcast(ldIntent);
}

} else {

// Reached when loadPlaylist returned null without cancellation; the status extra carries the
// reason it set, such as STALE or NOT_FOUND.
final Intent notLoadedIntent = new Intent();
notLoadedIntent.setAction(getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_NOT_LOADED);
notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
broadcastManager.sendBroadcast(notLoadedIntent);

}
} else {
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(filename, null);
}

} else if (ACTION_EXPAND.equals(action)){
setStatus(PlaylistStatus.EXPANDING);
// Expands whatever the last load or expand left in loadedPlaylist; with nothing there the request
// ends as ERROR_EXPANDING with neither filename nor id.
Playlist playlistToExpand = loadedPlaylist;
if (playlistToExpand != null){
String playlistId = playlistToExpand.id;
int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_PLAYLIST_RES_ID);
int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_PLAYLIST_RES_ID);
int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_PLAYLIST_RES_ID);
int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_PLAYLIST_RES_ID);
final String filename = intent.getStringExtra(EXTRA_FILENAME);
// A null filename passes this test, since "" does not equal null, and savePlaylist then rejects it
// with ERROR_SAVING.
boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
Playlist playlist = null;
if (cancelled){
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlistToExpand.id);
return;
} else
if (playlistToExpand != null){
Resources res = getResources();
if (res != null){
// A fresh expander per request, seeded with the source id and title; base path, URL, extension and
// default track type are copied over so the expanded playlist keeps them.
this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
if (expander != null){
String[] files = res.getStringArray(filesResId);
String[] titles = res.getStringArray(titlesResId);
String[] descriptions = res.getStringArray(descriptionsResId);
String[] trackTypes = res.getStringArray(trackTypesResId);
expander.basePath = playlistToExpand.basePath;
expander.baseUrl = playlistToExpand.baseUrl;
expander.fileExtension = playlistToExpand.fileExtension;
expander.defaultTrackType = playlistToExpand.defaultTrackType;
playlist = expander.expand(files, titles, descriptions, trackTypes).build();
}
}
}
// Cancellation raised during expand takes precedence over a playlist that was built anyway.
if (expander != null && expander.isCancelled()){
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, playlistId);
} else if (playlist != null){
setStatus(PlaylistStatus.EXPANDED);
AudioService.onPlaylistExpanded(playlist);

if (playlist != null){
final Intent msgExpIntent = new Intent();
msgExpIntent.setAction(getActionPrefix() + BROADCAST_PREFIX + BROADCAST_SUFFIX_EXPANDED);
msgExpIntent.addCategory(Intent.CATEGORY_DEFAULT);
// The expanded playlist replaces the loaded one, so a later save request writes the expanded
// version.
loadedPlaylist = playlist;
msgExpIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
broadcastManager.sendBroadcast(msgExpIntent);
}

// The save runs on this same worker thread, moving the status from EXPANDED to SAVING and then
// SAVED or ERROR_SAVING.
if (saveAfter){
savePlaylist(playlist, filename);
}
} else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, playlistId);
}
} else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
}

} else if (ACTION_SAVE.equals(action)){
// SAVING is set again inside savePlaylist when the input is valid; invalid input still ends as
// ERROR_SAVING.
setStatus(PlaylistStatus.SAVING);
Playlist playlistToSave = loadedPlaylist;
String filename = intent.getStringExtra(EXTRA_FILENAME);
savePlaylist(playlistToSave, filename);

} else if (ACTION_CANCEL.equals(action)){
// cancelling is handled in onStartCommand
}
}
}

/**
 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
 * while an earlier request is still running; the cancel intent is still passed to super and later
 * ignored by onHandleIntent.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
if (intent != null){
String action = intent.getAction();
if (ACTION_CANCEL.equals(action)){
this.cancelled = true;
if (playlistWorker != null)
playlistWorker.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
if (expander != null)
expander.cancel();
this.stopSelf();
}
}
return super.onStartCommand(intent, flags, startId);
}

/**
 * The expander is cancelled whatever the status, while the store is spared during SAVING because
 * the same field holds the store for both loads and saves.
 */
@Override
public void onDestroy(){

// a running save is left to finish
if (status != PlaylistStatus.SAVING){
if (playlistWorker != null)
if (playlistWorker.isRunning() || playlistWorker.isPending())
playlistWorker.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
}
if (expander != null)
if (expander.isRunning() || expander.isPending())
expander.cancel();
super.onDestroy();
}
}
