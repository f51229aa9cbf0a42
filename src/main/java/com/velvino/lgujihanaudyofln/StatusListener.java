package com.velvino.lgujihanaudyofln;

/** Told of each change of a cached item's status. */
public interface StatusListener {
    void onStatusChanged(String fromURI, CacheItem.Status status);
}
