package com.velvino.lgujihanaudyofln;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a playlist over HTTP on a worker thread and answers on the main thread. */
final class Downloader {
	/** The connection or the read failed. */
	static final int CONNECTION_FAILED = -1;
	/** The reply's body holds no playlist. */
	static final int NOT_A_PLAYLIST = -3;

	interface PlaylistResultListener {
		void onResult(PlaylistResult result);

		/** code is the HTTP status of a reply that is not 2xx, CONNECTION_FAILED or NOT_A_PLAYLIST. */
		void onError(String url, int code);
	}

	private Downloader() {
	}

	static void fetch(final String url, final PlaylistResultListener listener) {
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				PlaylistResult result = null;
				int code;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try {
						code = connection.getResponseCode();
						if (code >= 200 && code < 300) {
							try (InputStream in = connection.getInputStream()) {
								Playlist playlist = new Playlist.PlaylistStore().load(in);
								if (playlist != null) result = new PlaylistResult(url, playlist);
								else code = NOT_A_PLAYLIST;
							}
						}
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					code = CONNECTION_FAILED;
				}
				final PlaylistResult answer = result;
				final int error = code;
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						if (answer != null) listener.onResult(answer);
						else listener.onError(url, error);
					}
				});
			}
		}, "Downloader").start();
	}
}
