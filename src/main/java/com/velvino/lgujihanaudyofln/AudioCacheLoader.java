package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file that AudioCacheSaver wrote, registers the map under the file's name and
 * answers AudioCacheService with LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when the app has no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            AudioCacheSaver.reply(this, "LOADED", intent);
        } catch (FileNotFoundException e) {
            AudioCacheSaver.reply(this, "FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            AudioCacheSaver.reply(this, "ERROR", intent);
        }
    }
}
