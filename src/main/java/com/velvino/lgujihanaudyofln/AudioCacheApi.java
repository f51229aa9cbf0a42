package com.velvino.lgujihanaudyofln;

import android.app.PendingIntent;

/** What a bound client of AudioCacheService may ask of the cache of downloaded audio files. */
public interface AudioCacheApi {
    void setItemProgress(String fromURI, int progress);

    void updateItem(String fromURI, int progress, CacheItem.Status status);

    void setItemStatus(String fromURI, CacheItem.Status status);

    void setItemFlag(String fromURI, boolean value);

    /** False when the download could not be started; autoplayIntent is sent once it is done. */
    boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromURI);

    void cancelDownload(String fromURI);

    /** Deletes the downloaded file of the URL. */
    boolean deleteCache(String fromURI);

    String getCacheDirectory();

    /** Merges the entries of an older cache file into the current cache, once. */
    void loadIfNotFound(String filename);

    /** Saves the current cache and makes the one kept in filename current. */
    void switchTo(String filename);

    CacheItem getCacheItem(String fromURI);

    boolean containsItem(String fromURI);

    boolean isDownloaded(String fromURI);

    String getFilePath(String fromURI);

    String getTempPath(String fromURI);
}
