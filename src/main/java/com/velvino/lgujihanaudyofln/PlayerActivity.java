package com.velvino.lgujihanaudyofln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_FILES_RES_ID;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_TITLES_RES_ID;
import static com.velvino.lgujihanaudyofln.Audioplayer_1605002513_70da974000_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID;

/**
 * What the four player screens share. A screen shows the tracks of its PlaylistManager's current
 * playlist in a grid: it loads "playlist.xml", or when that is not loaded, expands a playlist
 * seeded from resources and saves it there. A tap on a "playlist" track downloads that playlist
 * through the screen's PlaylistResultListener; a tap on another track reads its tags while dialog 3
 * shows progress, and its TrackInfoListener, BlankTrackDialog or TrackInfoFailureToast answers with
 * dialog 2 or a toast. The PlaylistManagers all read the extras named here.
 */
abstract class PlayerActivity extends Activity {
	static final String PLAYLIST_FILE = "playlist.xml";
	static final int TRACK_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	private final List<AudioItem> tracks = new ArrayList<>();
	private RecyclerView grid;
	/** Dialog 2's content: one labelled line for each track field. */
	private LinearLayout trackView;

	/** The manager's prefix, ending in a dot, of its action and broadcast names. */
	abstract String managerPrefix();

	abstract Intent createLoadIntent(String filename);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** The screen's PlaylistResultListener. */
	abstract Downloader.PlaylistResultListener playlistListener(AudioItem item);

	/** The screen's TrackInfoListener. */
	abstract TrackInfoListener trackInfoListener(AudioItem item);

	/** The screen's BlankTrackDialog, for a track without a URL. */
	abstract Runnable blankTrackDialog(AudioItem item);

	/** The screen's TrackInfoFailureToast. */
	abstract Runnable trackInfoFailed();

	/** The labels of the six track fields, in the order of trackFields. */
	abstract int[] trackLabels();

	abstract String[] trackFields();

	/** Sets the track fields to "" and the flag that dialog 2 is shown to false. */
	abstract void resetTrackFields();

	/** Clears the flag that dialog 2 is shown. */
	abstract void trackDialogClosed();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) expandSeedPlaylist();
			else showPlaylist(getCurrentPlaylist());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new TrackAdapter());
		setContentView(grid);
		IntentFilter filter = new IntentFilter();
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void expandSeedPlaylist() {
		setCurrentPlaylist(new Playlist(getString(R.string.seed_playlist_id), getString(R.string.seed_playlist_title)));
		// The load intent already names the manager and the file that the expanded playlist is saved to.
		Intent expand = createLoadIntent(PLAYLIST_FILE)
				.setAction(managerPrefix() + "action.EXPAND")
				.putExtra(EXTRA_FILES_RES_ID, R.array.seed_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.seed_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.seed_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.seed_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	private void showPlaylist(Playlist playlist) {
		tracks.clear();
		if (playlist != null) {
			setTitle(playlist.title);
			tracks.addAll(playlist.items);
		}
		grid.getAdapter().notifyDataSetChanged();
	}

	/** Makes a downloaded playlist the current one and shows it. */
	final void handleDownloadResult(AudioItem item, PlaylistResult result) {
		setCurrentPlaylist(result.playlist);
		showPlaylist(result.playlist);
	}

	final void openTrack(final AudioItem item) {
		if ("playlist".equals(item.type)) {
			Downloader.fetch(item.url, playlistListener(item));
			return;
		}
		showDialog(PROGRESS_DIALOG);
		if (item.url == null || item.url.isEmpty()) {
			blankTrackDialog(item).run();
			return;
		}
		final TrackInfoListener listener = trackInfoListener(item);
		final Runnable failed = trackInfoFailed();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackInfo info = TrackInfo.read(item.url);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				} catch (RuntimeException e) {
					runOnUiThread(failed);
				}
			}
		}, "TrackInfo").start();
	}

	/** Builds dialog 2's content once. */
	final void prepareTrackDialog() {
		if (trackView != null) return;
		trackView = new LinearLayout(this);
		trackView.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		trackView.setPadding(padding, padding, padding, 0);
		for (int i = 0; i < trackLabels().length; i++) trackView.addView(new TextView(this));
	}

	/** Puts the track fields into dialog 2's content, once it is built. */
	final void applyTrackFields() {
		if (trackView == null) return;
		int[] labels = trackLabels();
		String[] fields = trackFields();
		for (int i = 0; i < labels.length; i++) {
			String value = fields[i] != null ? fields[i] : "";
			((TextView) trackView.getChildAt(i)).setText(getString(R.string.track_field, getString(labels[i]), value));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == PROGRESS_DIALOG) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == TRACK_DIALOG) {
			prepareTrackDialog();
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackDialogClosed();
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	/** Dialog 2 shows the fields as they are when it is shown, whichever order they were set in. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_DIALOG) applyTrackFields();
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(new TextView(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private AudioItem item;

		TrackHolder(TextView view) {
			super(view);
			int padding = (int) (16 * getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
			view.setOnClickListener(this);
		}

		void bind(AudioItem track) {
			item = track;
			((TextView) itemView).setText(track.title != null ? track.title : track.name);
		}

		@Override
		public void onClick(View view) {
			openTrack(item);
		}
	}
}
