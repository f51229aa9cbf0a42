package com.velvino.lgujihanaudyofln;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, writing to the temporary path
 * first. Each broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) echoes the request's
 * extras. CANCEL is acted on in onStartCommand, before it is queued, so it reaches a download that
 * is queued or running.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.velvino.lgujihanaudyofln.FileDownloader.action.CANCEL";

    /** At most this often a PROGRESS broadcast, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    /** URIs cancelled by a CANCEL that is still queued. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
            if (fromURI != null) cancelled.add(fromURI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromURI = intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this CANCEL has been handled
            if (fromURI != null) cancelled.remove(fromURI);
            return;
        }
        if (cancelled.contains(fromURI)) {
            AudioCacheSaver.reply(this, "CANCELLED", intent);
            return;
        }
        AudioCacheSaver.reply(this, "DOWNLOADING", intent);
        File file = new File(intent.getStringExtra("com.velvino.lgujihanaudyofln.extra.TO_PATH"));
        File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        try {
            download(intent, fromURI, temp);
            if (cancelled.contains(fromURI)) {
                temp.delete();
                AudioCacheSaver.reply(this, "CANCELLED", intent);
                return;
            }
            file.delete();
            if (!temp.renameTo(file)) throw new IOException("Unable to rename " + temp + " to " + file);
            AudioCacheSaver.reply(this, "DOWNLOADED", intent);
        } catch (IOException e) {
            temp.delete();
            intent.putExtra("com.velvino.lgujihanaudyofln.extra.ERROR_MESSAGE", e.getMessage());
            AudioCacheSaver.reply(this, "ERROR", intent);
        }
    }

    /** Writes the reply's body to temp, stopping once cancelled; a refused reply is an IOException. */
    private void download(Intent request, String fromURI, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
        try {
            String accept = request.getStringExtra("com.velvino.lgujihanaudyofln.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException(getString(R.string.download_refused, fromURI, code));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.velvino.lgujihanaudyofln.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) throw new IOException(getString(R.string.unacceptable_type, fromURI, mimeType));
                }
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read >= 0 && !cancelled.contains(fromURI); read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL || done == total) {
                        lastProgress = now;
                        Intent progress = new Intent(request)
                                .putExtra("com.velvino.lgujihanaudyofln.extra.PROGRESS_BYTES", done)
                                .putExtra("com.velvino.lgujihanaudyofln.extra.TOTAL_BYTES", total);
                        AudioCacheSaver.reply(this, "PROGRESS", progress);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
