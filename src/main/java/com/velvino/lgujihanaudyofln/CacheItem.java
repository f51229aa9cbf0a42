package com.velvino.lgujihanaudyofln;

/** One URL in the audio cache: the file it is kept in and how its download stands. */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /** The file's name in the cache directory; "" until one is given. */
    public String fileName = "";
    public int progress;
    public Status status = Status.READY;
    /** True while the file holds the whole download. */
    public boolean downloaded;

    public CacheItem(String key) {
        this.key = key;
    }

    /** The item of a URL that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
