/*
 * Keeps an in-memory AudioCacheMap of remote URIs and their local files, and hands loading,
 * saving, downloading and deleting to other services and tasks. Those workers reply with local
 * broadcasts, which four inner receivers turn into map updates, changes to the pending set and the
 * active-download count, and this service's own AudioCache broadcasts. The receivers and the
 * public methods share currentFileName, loadingFile, savingFile, pendingDownloads, activeDownloads
 * and two save timestamps. onCreate must run first, because it sets up broadcastManager, the
 * notification channel and the receivers that the rest of the code relies on. Status changes mark
 * the map as unsaved, and the map is saved when the last active download ends and again in
 * onDestroy.
 */
package com.velvino.lgujihanaudyofln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Maintains a cache of local files downloaded from remote URIs.
 *
 *  Loading, saving and downloading are handed to other services,
 *  which report back to AudioCacheService by local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the size argument to every AudioCacheMap this service creates, both in
     * switchToFile and in onCreate.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Package-level access to the same size, so other classes can build maps with a matching
     * capacity.
     */
    static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /** if not null will receive messages about item status changes */
    private StatusListener listener;

    /** filename of cache currently in memory */
    private String currentFileName = "";

    /** filename of cache to load next, after file currently being saved */
    private String nextFileName = "";

    /** keys of files queued for download or downloading */
    private Set<String> pendingDownloads;

    /** the name or file being loaded; otherwise an empty string */
    private String loadingFile;

    /** the name of the file being saved; otherwise an empty string  */
    private String savingFile;

    /** number of download tasks running in the foreground */
    private int activeDownloads;

    /** timestamp of the last change to the cache */
    private long lastSaveRequestTime;

    /** timestamp of the last time a cache save was completed */
    private long lastSaveCompletedTime;

    /** use to add a foreground notification when downloading */
    private NotificationCompat.Builder notificationBuilder;

    /** used to send notification for foreground processes */
    private NotificationManager notificationManager;

    /** listens for download messages */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each call counts one more active download. The notification is posted under the same id that
     * PROGRESS updates later use with notificationManager.notify, so progress replaces this
     * notification rather than adding a second one.
     */
    private void showForegroundNotification(Notification notice) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notice);
    }

    /**
     * Static and created lazily. The maps in it outlive a single service instance and can be
     * looked up by file name through findCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, which
     * is needed because ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null) caches.put(filename, map);
        else caches.remove(filename);
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name is unknown.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() == 0) return null;
        return caches != null ? caches.get(filename) : null;
    }

    /**
     * Prefix for the SharedPreferences keys that mark a cache file as missing; the flag for file
     * name f is stored under NOT_FOUND + f.
     */
    private static final String NOT_FOUND = "notfound_";

    /**
     * Records in the private "AudioCacheService" preferences that a cache file was not found, so
     * loadIfNotFound will not request it again. apply() writes the change asynchronously, and a
     * missing prefs object or editor just skips the write.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean(NOT_FOUND+filename, true);
        editor.apply();
    }

    /**
     * The map is registered under the file name before the saver starts, so it can be reached by
     * that name through findCache. A second request for the name already in savingFile is dropped
     * until AudioCacheSaverReceiver clears savingFile on SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String filename, AudioCacheMap theCache) {
        if (filename == null || filename.length() == 0) return;
        if (theCache == null) return;
        if (filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, theCache);
        intent.putExtra("com.velvino.lgujihanaudyofln.extra.FILENAME", filename);
        savingFile = filename;
        // On Android O and later, a service started this way must call startForeground soon after
        // it starts, or the system stops it.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Without a registered map, a new map becomes current at once and a load is requested; with
     * save true it starts with the previous current map's entries. The loaded entries arrive later
     * through AudioCacheLoaderReceiver, which calls this again with save true. With save true, the
     * previous current map is merged into the registered one.
     */
    private void switchToFile(String filename, boolean save) {
        // When the name has no registered map, a fresh map replaces the current one and a load is
        // requested. Otherwise the registered map is adopted as it is.
        AudioCacheMap newCache = findCache(filename);
        if (newCache == null) {
            // Kept so that its entries can be merged into the fresh map when save is true.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
            if (save && previous != null) cache.merge(previous);
            // Without this listener, status changes in the new map would neither mark it unsaved
            // nor be broadcast.
            cache.statusListener = statusListener;
            // The fresh map is registered at once. When the load result arrives, the later
            // switchToFile call with save true finds it through findCache.
            registerCache(filename, cache);
            // This is a no-op when the same name is already loading.
            loadFile(filename);
        } else {
            // Listeners are set again because a map taken from the static registry may not carry
            // this instance's listeners.
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself. For example, if the
            // map registered at the new-map step is still the current one when the load reply
            // arrives, no merge happens.
            if (save && cache!=null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // This is set last in both branches, so callers like switchTo see the new name only after
        // the map has been swapped.
        currentFileName = filename;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save. With an empty currentFileName, startSaver returns without doing anything.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save completed at 4000 ms gives true. When a
     * SAVED reply arrives at 6000 ms, lastSaveCompletedTime becomes 6000 and the result is false.
     */
    private boolean hasUnsavedChanges() {
        return lastSaveRequestTime > lastSaveCompletedTime;
    }


    /**
     * Built once and reused. Later calls to setContentText and setProgress change this shared
     * builder, so those values carry over into every notification built from it. The channel id
     * "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, even when the name differs from currentFileName, as with a
     * SAVE_CACHE command that carries an explicit file name.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created on first use. Because it is a set, adding the same URI twice leaves a
     * single entry.
     */
    private void markPending(String fromURI) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    /** Asks AudioCacheLoader to read the cache stored under the given file name. */
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velvino.lgujihanaudyofln.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A queued name that is now loading is taken off the queue, so it is not loaded a second
        // time after a save.
        if (filename.equals(nextFileName)) nextFileName = "";
    }

    @Override
    public final void setItemProgress(String fromURI, int progress) {
        // This and the setters below do nothing once onDestroy has set cache to null.
        if (cache!=null) cache.setProgress(fromURI, progress);
    }

    @Override
    public final void updateItem(String fromURI, int progress, CacheItem.Status status) {
        if (cache!=null) cache.update(fromURI, progress, status);
    }

    @Override
    public final void setItemStatus(String fromURI, CacheItem.Status status) {
        if (cache!=null) cache.setStatus(fromURI, status);
    }

    /** Broadcast an 'item downloaded' message */
    final void broadcastDownloaded(String fromURI, String toFile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void setItemFlag(String fromURI, boolean value) {
        // The boolean maps to the map's downloaded flag, not to a status value.
        if (cache!=null) cache.setDownloaded(fromURI, value);
    }

    @Override
    public final boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns true at once, so a repeat request neither starts a second
        // downloader nor counts a second active download.
        if (isPending(fromURI)) return true;
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            // An existing download is reused only when overwrite is false, the map flags the URI
            // as downloaded and the file is still on disk. Any other case falls through and
            // downloads again.
            if (!overwrite && cache.isDownloaded(fromURI)) {
                String filepath = cache.getFilePath(fromURI);
                File file = new File(filepath);
                if (file.exists()) {
                    cache.setStatus(fromURI, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromURI, filepath);
                    return true;
                }
            }
            // Returns false when there is no connection, leaving the map, the pending set and the
            // counter unchanged.
            if (NetworkUtil.isConnected()) {
                cache.setStatus(fromURI, CacheItem.Status.QUEUED);
                File folder = new File(cache.getDirectory());
                // The return value of mkdirs is ignored, so a folder that already exists does not
                // stop the download.
                folder.mkdirs();
                // The new file name is stored in the map before the path extra is built, so
                // getFilePath on the next lines returns the path for this name.
                String toFile = cache.createFileName(fromURI);
                cache.setFileName(fromURI, toFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI", fromURI);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH", cache.getFilePath(fromURI));
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFileName to decide whether
                // a reply belongs to the map in memory.
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMime = new ArrayList<>();
                unacceptableMime.add("text/html");
                intent.putStringArrayListExtra("com.velvino.lgujihanaudyofln.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
                // The foreground notification and the counter are raised before the downloader
                // starts. Each later DOWNLOADED, CANCELLED or ERROR reply for a pending item
                // lowers the counter again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Marking the URI pending is what lets a later call for the same URI return early
                // at the top of this method.
                markPending(fromURI);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string when there is no current map.
        return cache!=null ? cache.getDirectory() : "";
    }

    // To tell the world a file has been deleted
    final void broadcastDeleted(String fromURI, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcast an error message */
    final void broadcastErrorMessage(String fromURI, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.ERROR_MESSAGE", message);
        // The URI travels under the FILE extra, the same key the status and error broadcasts use.
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcast an error without message */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty and no message is attached, so receivers cannot tell which item failed.
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public final void loadIfNotFound(String filename) {
        // filename must not be null. Unlike loadFile, this does not touch loadingFile, so repeat
        // requests are not filtered.
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) notfound = prefs.getBoolean(NOT_FOUND+filename, false);
            }
            // Files already marked not found, and the current file, are skipped. The reply is
            // handled by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
            if (!notfound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.FILENAME", filename);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /** Saves the current cache, if any, and makes the given file the current one. */
    @Override
    public final void switchTo(String filename) {
        // filename must not be null; an empty name changes nothing.
        if (filename.length() > 0) {
            if (cache != null) {
                // Switching to the file that is already current does nothing.
                if (filename.equals(currentFileName)) return;
                // With no current name, the entries collected so far carry over into the new
                // file's map, because save is true.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Example: with "a" current, switchTo("b") registers and saves the map as "a",
                // then adopts the map registered as "b", or starts an empty one and loads "b".
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            // This is also reached when cache is null, such as after onDestroy, and nothing is
            // saved in that case.
            switchToFile(filename, false);
        }
    }

    final boolean isPending(String fromURI) {
        // Returns false for a null URI and whenever the set has been dropped because it was empty.
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    @Override
    public final boolean download(String fromURI) {
        // A plain download never overwrites, does not autoplay and has no autoplay intent.
        return enqueueDownload(fromURI,false,false, null);
    }

    @Override
    public final void cancelDownload(String fromURI) {
        // Only an item in the QUEUED or DOWNLOADING state gets a cancel request. Its status,
        // pending entry and counter change later, when the downloader's CANCELLED reply reaches
        // FileDownloaderReceiver.
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromURI);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.velvino.lgujihanaudyofln.FileDownloader.action.CANCEL",null,
                        getApplicationContext(),FileDownloader.class);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI", fromURI);
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velvino.lgujihanaudyofln.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCache(String fromURI) {
        // Does nothing and returns false without a network connection, a current map or a
        // non-empty URI.
        if (cache != null && fromURI != null && fromURI.length() > 0 && NetworkUtil.isConnected()) {
            // Returns true for any item flagged as downloaded, even when its path is empty and
            // nothing is deleted.
            if (cache.isDownloaded(fromURI)) {
                final String filepath = cache.getFilePath(fromURI);
                if (filepath != null && filepath.length() > 0) {
                    File file = new File(filepath);
                    if (file.exists()) {
                        // The file is deleted asynchronously. The callback reads the cache field
                        // when it runs, so it updates whichever map is current at that moment.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean result) {
                                if (result) {
                                    cache.setDownloaded(fromURI, false);
                                    cache.setStatus(fromURI, CacheItem.Status.READY);
                                    broadcastDeleted(fromURI, filepath);
                                }
                                else broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filepath));
                            }
                        });
                        deleter.execute(filepath);
                    } else {
                        cache.setDownloaded(fromURI, false);
                        cache.setStatus(fromURI, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromURI) {
        // Without a map, callers get CacheItem.empty() rather than null.
        return cache!=null ? cache.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fromURI) { return cache!=null ? cache.contains(fromURI) : false;
    }

    @Override
    public final boolean isDownloaded(String fromURI) {
        return cache!=null ? cache.isDownloaded(fromURI) : false;
    }

    @Override
    public final String getFilePath(String fromURI) {
        return cache!=null ? cache.getFilePath(fromURI) : "";
    }

    @Override
    public final String getTempPath(String fromURI) {
        return cache!=null ? cache.getTempPath(fromURI) : "";
    }

    /** send a broadcast to notify listeners that the cache has been loaded/reloaded */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        // Used for both saver and loader cancellations. Receivers can tell which file was
        // cancelled only from the FILENAME extra.
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // tell the world about the file that was just saved
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only replies for the file in savingFile are acted on. Every outcome clears
            // savingFile, so a later startSaver for that name is accepted again, and then starts
            // any load queued in nextFileName.
            String action = intent.getAction();
            if ("com.velvino.lgujihanaudyofln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The completion time is recorded only on success. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true, so the next saveCacheIfChanged tries again.
                    lastSaveCompletedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (nextFileName!=null && nextFileName.length()>0) {
                        loadFile(nextFileName);
                        nextFileName="";
                    }
                }
            } else if ("com.velvino.lgujihanaudyofln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // send a broadcast to notify listeners that the saver has been cancelled
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFileName!=null && nextFileName.length()>0) {
                        loadFile(nextFileName);
                        nextFileName="";
                    }
                }
            } else if ("com.velvino.lgujihanaudyofln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFileName!=null && nextFileName.length()>0) {
                        loadFile(nextFileName);
                        nextFileName="";
                    }
                }
            }
        }
    }

    /**
     * If EXTRA_MERGE_AND_DELETE is true and the loaded cache is not the current one,
     * the current entries are merged into the loaded cache, which then becomes
     * the current cache, and the loaded file is deleted.
     * Otherwise a cache loaded under the current file name becomes the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies from AudioCacheLoader. MERGE_AND_DELETE marks replies to loadIfNotFound,
            // which is handled apart from a normal loadFile request.
            String action = intent.getAction();
            if ("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
                // A reply without a file name is ignored for every outcome of LOADED.
                if (filename == null || filename.length() == 0) return;
                if (intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.MERGE_AND_DELETE", false)) {
                    boolean load = false;
                    if (filename.length() > 0) {
                        // A merge reply for the current file is skipped, because merging a file
                        // into itself would gain nothing.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap newCache = findCache(filename);
                            // Work happens only when findCache returns a map for the loaded name.
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = cacheDeleteListener;
                                    newCache.statusListener = statusListener;
                                    // The current entries are added to the loaded map. The loaded
                                    // map then becomes current and is registered under the current
                                    // name, replacing the previous entry.
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }
                                    cache = newCache;
                                    registerCache(currentFileName, cache);
                                }
                                // delete the file just loaded
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean result) {}
                                    });
                                    deleter.execute(path);
                                }
                                // The merged file is marked not found and removed from the
                                // registry, so loadIfNotFound will not read it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) caches.remove(filename);
                                load = true;
                            }
                        }
                    }
                    if (load) {
                        // Stamping the time marks the merged map as unsaved, so the next
                        // saveCacheIfChanged writes it under the current name.
                        lastSaveRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // With save true, if findCache now returns a map other than the current one,
                    // the current entries are merged into it.
                    switchToFile(filename, true);
                    if (filename.equals(nextFileName)) nextFileName = "";
                    // Marks the adopted map as unsaved so that the merged entries get written out.
                    lastSaveRequestTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if ("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
                // A cancellation counts only for the file in loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    // send a broadcast to notify listeners that the loader has been cancelled
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
                // A missing merge source is only recorded. loadingFile is left alone because
                // loadIfNotFound never set it.
                if (intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
                // Errors for merge requests are dropped without marking the file not found, so
                // loadIfNotFound may ask for it again.
                if (!intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after every client has unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Sent by enqueueDownload when a downloaded file is still on disk and no download is needed.
     */
    private void broadcastAlreadyInCache(String fromURI,String toFile) {
        // broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles FileDownloader replies. A reply applies to the map in memory when its cache file
     * name equals currentFileName or when the map contains its URI. A DOWNLOADED reply for another
     * cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.AUDIO_CACHE_FILENAME");
            // whether the message concerns the cache currently in memory
            boolean isCurrentCache = filename!=null && filename.equals(currentFileName);
            if ("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentCache || cache.contains(fromURI)) {
                        String toFile = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH");
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        // Downloads started outside enqueueDownload become pending too; the set
                        // ignores duplicates.
                        markPending(fromURI);
                        // broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI", fromURI);
                        broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH", toFile);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    boolean isPending;
                    if (isCurrentCache || cache.contains(fromURI)) {
                        String toFile = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH");
                        cache.setDownloaded(fromURI, true);
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only when the request asked for it and supplied a
                        // PendingIntent. A cancelled PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // fail silently
                                }
                            }
                        }
                        // Checked before the pending entry is removed. Items of the current cache
                        // always count as active downloads.
                        isPending = isCurrentCache || isPending(fromURI);
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromURI, toFile);
                        // Example: with two downloads enqueued, activeDownloads is 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, saves the map if it changed and removes the foreground
                        // notification.
                        if (isPending) {
                            // end the progress if no more active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save the cache map if it changed
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the branch above when the map also contains the URI. Any
                    // missing cache name, URI or path ends the handling here.
                    if (!isCurrentCache) {
                        // the item belongs to another cache file:
                        // ask the updater to record it there,
                        // using the extras in this intent
                        String toFile = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH");
                        if ((filename==null || filename.isEmpty()) ||
                                (fromURI==null || fromURI.isEmpty()) ||
                                (toFile==null || toFile.isEmpty())) return;

                        Intent updater = new Intent("com.velvino.lgujihanaudyofln.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                                getApplicationContext(),AudioCacheUpdater.class);
                        // All of the downloader's extras are copied, so the autoplay flag and
                        // intent travel with the request. Replies come back through
                        // AudioCacheUpdaterReceiver with the URI under KEY.
                        updater.putExtras(intent.getExtras());
                        updater.putExtra("com.velvino.lgujihanaudyofln.extra.AUDIO_CACHE_FILENAME", filename);
                        updater.putExtra("com.velvino.lgujihanaudyofln.extra.KEY", fromURI);
                        updater.putExtra("com.velvino.lgujihanaudyofln.extra.PATH", toFile);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }
            if ("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentCache || cache.contains(fromURI)) {
                        long progressBytes = intent.getLongExtra("com.velvino.lgujihanaudyofln.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velvino.lgujihanaudyofln.extra.TOTAL_BYTES", 0);
                        String toFile = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH");
                        if (toFile != null) {
                            // Keeps the last path segment for the notification text, splitting on
                            // '/' or else on '\\'. For example, "/data/x/song.mp3" becomes
                            // "song.mp3".
                            int i = toFile.lastIndexOf('/');
                            if (i < 0) i = toFile.lastIndexOf('\\');
                            toFile = i >= 0 ? toFile.substring(i + 1) : toFile;
                        } else toFile = "";

                        // The byte counts are cast to int before setProgress. A total of 0 with
                        // indeterminate false removes the progress bar.
                        Notification notice = getNotificationBuilder().setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notice);
                    }
                }
            }
            if ("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentCache || cache.contains(fromURI)) {
                        boolean isPending;
                        // A cancelled item is marked CANCELLED and then goes through the same
                        // pending and counter handling as a finished download.
                        cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        isPending = isCurrentCache || isPending(fromURI);
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save the cache map if it changed
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentCache || cache.contains(fromURI)) {
                        boolean isPending;
                        cache.setStatus(fromURI, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the URI; otherwise the bare error
                        // broadcast is sent.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FILE", fromURI);
                            broadcastManager.sendBroadcast(broadcast);
                        } else
                            broadcastError();
                        // The same rule as for DOWNLOADED: the counter is lowered only for the
                        // current cache or a pending URI.
                        isPending = isCurrentCache || isPending(fromURI);
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save the cache map if it changed
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests sent above. The KEY extra carries the URI,
     * read here as filename. Only a pending key lowers the counter; a SAVED reply for a key that
     * is not pending only broadcasts the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lgujihanaudyofln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.KEY");
                if (filename!=null && filename.length()>0) {
                    String path = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // fail silently
                            }
                        }
                    }
                    // Checked before removal, because removing the entry changes the answer.
                    boolean isPending = isPending(filename);
                    if (isPending) {
                        // remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(filename, path);
                        // deal with notifications / foreground service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the cache map if it changed
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // just notify when not pending
                        broadcastDownloaded(filename, path);
                    }
                }
            } else if ("com.velvino.lgujihanaudyofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.KEY");
                if (filename!=null && filename.length()>0) {
                    // A cancel or error for a key that is not pending changes nothing and sends no
                    // broadcast.
                    if (isPending(filename)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // deal with notifications / foreground service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the cache map if it changed
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velvino.lgujihanaudyofln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.KEY");
                if (filename!=null && filename.length()>0) {
                    if (isPending(filename)) {
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // deal with notifications / foreground service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save the cache map if it changed
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared above cache, because instance fields are initialized in textual order: the cache
     * initializer below needs this listener to be set already. Map deletions become DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filepath, boolean result) {
            if (result) broadcastDeleted(key, filepath);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
        }
    };

    /** tracks downloaded files along with a LRU cache */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);

    /**
     * These stay null until onCreate registers them, and onDestroy unregisters them and sets them
     * back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every status change marks the map as unsaved, broadcasts the status name with the URI, and
     * is passed on to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromURI, CacheItem.Status status) {
            lastSaveRequestTime = System.currentTimeMillis();
            // broadcast the change
            Intent broadcast = new Intent();
            broadcast.setAction("com.velvino.lgujihanaudyofln.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.STATUS", status.name());
            broadcast.putExtra("com.velvino.lgujihanaudyofln.extra.FILE", fromURI);
            broadcastManager.sendBroadcast(broadcast);
            // send to another listener
            if (listener!=null) listener.onStatusChanged(fromURI, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered below, and before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. IMPORTANCE_LOW, with lights, vibration
        // and badges off, keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map, or the AudioCacheMap.DUMMY instance, is replaced with a fresh map before it
        // gets its listener.
        if (cache == null || cache == AudioCacheMap.DUMMY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
        }
        cache.statusListener = statusListener;
        // Inform the world about any state changes
        // register broadcast receiver for FileDownloader messages
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvino.lgujihanaudyofln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // register broadcast receiver for AudioCacheSaver messages
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.velvino.lgujihanaudyofln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvino.lgujihanaudyofln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvino.lgujihanaudyofln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing these at registration lets the first save and the first load through
                // their duplicate checks.
                savingFile = "";
            }
        }
        // register broadcast receiver for AudioCacheLoader messages
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvino.lgujihanaudyofln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // register broadcast receiver for AudioCacheUpdater messages
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.velvino.lgujihanaudyofln.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvino.lgujihanaudyofln.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvino.lgujihanaudyofln.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // unregister broadcast receiver for FileDownloader messages
        if (downloaderReceiver!=null) {
            // Receivers are unregistered before the listeners are detached, so no worker reply can
            // reach a half-torn-down service.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        // unregister broadcast receiver for AudioCacheSaver messages
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile = "";
        }
        // unregister broadcast receiver for AudioCacheLoader messages
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile = "";
        }
        // unregister broadcast receiver for AudioCacheUpdater messages
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // startSaver registers the map in the static registry, so the map stays reachable by name
        // there after cache is set to null below.
        saveCacheIfChanged();
        if (cache!=null) {
            // Detached so that a map kept in the registry no longer calls back into this destroyed
            // instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must not be null here.
        String action = intent.getAction();
        // START only brings the service up; no work is done.
        if (action.equals("com.velvino.lgujihanaudyofln.AudioCache.action.START")) return START_NOT_STICKY;
        if (action.equals("com.velvino.lgujihanaudyofln.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
            // Without a name, the current file is used. If both are empty, startSaver ignores the
            // request.
            if (!(filename!=null && filename.length()>0)) {
                if (currentFileName!=null && currentFileName.length()>0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || hasUnsavedChanges()) saveFile(filename);
        } else if (action.equals("com.velvino.lgujihanaudyofln.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
            if (!(filename!=null && filename.length()>0)) {
                if (currentFileName!=null && currentFileName.length()>0) {
                    filename = currentFileName;
                }
            }
            // The loaded data is adopted only if the name is still currentFileName when the LOADED
            // reply arrives.
            loadFile(filename);
        } else if (action.equals("com.velvino.lgujihanaudyofln.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.velvino.lgujihanaudyofln.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lgujihanaudyofln.extra.AUTOPLAY_INTENT");
            // The result is ignored, so a refused download (no network or no URI) is not reported
            // here.
            enqueueDownload(fromURI,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("com.velvino.lgujihanaudyofln.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
            // The result is ignored, so a refused delete is not reported here. Any deletion
            // outcome arrives later as a DELETED or ERROR broadcast.
            deleteCache(fromURI);
        }
        return START_NOT_STICKY;
    }
}
