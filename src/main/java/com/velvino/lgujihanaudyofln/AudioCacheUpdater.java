package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one in that file: in
 * the map registered under its name, else in the map the file holds. Answers SAVED or ERROR,
 * echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.KEY");
        String path = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.PATH");
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null && getFileStreamPath(filename).exists()) map = AudioCacheLoader.read(this, filename);
            if (map == null) map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            AudioCacheSaver.reply(this, "SAVED", intent);
        } catch (IOException e) {
            AudioCacheSaver.reply(this, "ERROR", intent);
        }
    }
}
