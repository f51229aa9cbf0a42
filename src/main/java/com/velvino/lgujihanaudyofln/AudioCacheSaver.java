package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that app-private file,
 * and answers SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /** Apart from the download notification, which AudioCacheService keeps while it downloads. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** For a service started with startForegroundService, on AudioCacheService's channel. */
    static void enterForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FILENAME");
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) throw new FileNotFoundException("No cache is registered as " + filename);
            write(this, filename, map);
            reply(this, "SAVED", intent);
        } catch (IOException e) {
            reply(this, "ERROR", intent);
        }
    }

    /**
     * Answers with the sender's broadcast for the result, such as AudioCacheSaver.broadcast.SAVED,
     * echoing the request's extras.
     */
    static void reply(Service sender, String result, Intent request) {
        Intent broadcast = new Intent("com.velvino.lgujihanaudyofln." + sender.getClass().getSimpleName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(sender).sendBroadcast(broadcast);
    }
}
