package com.velvino.lgujihanaudyofln;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks. The public String fields of a playlist and of a track are their
 * details: the expander copies a playlist's, and the XML form keeps each as an attribute of the
 * playlist or track element.
 */
public class Playlist {
	private static final String PLAYLIST = "playlist";
	private static final String TRACK = "track";
	private static final String TIMESTAMP = "timestamp";

	public String id;
	public String title;
	public String description;
	public String basePath;
	public String baseUrl;
	public String fileExtension;
	public String defaultTrackType;
	public String folder;
	public String artwork;
	public String imagePath;
	public String author;
	public String copyright;
	public String link;
	public String imageUrl;
	public String properties;
	public String options;
	public String extras;
	public final List<AudioItem> items = new ArrayList<>();

	public Playlist() {
	}

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	private static List<Field> details(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getFields()) {
			if (field.getType() == String.class) fields.add(field);
		}
		return fields;
	}

	private static String get(Field field, Object owner) {
		try {
			return (String) field.get(owner);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, Object owner, String value) {
		try {
			field.set(owner, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeDetails(XmlSerializer xml, Object owner) throws IOException {
		for (Field field : details(owner.getClass())) {
			String value = get(field, owner);
			if (value != null) xml.attribute(null, field.getName(), value);
		}
	}

	/** Attributes that name no detail, such as the timestamp, are left to the caller. */
	private static void readDetails(XmlPullParser xml, Object owner) {
		List<Field> fields = details(owner.getClass());
		for (int i = 0; i < xml.getAttributeCount(); i++) {
			for (Field field : fields) {
				if (field.getName().equals(xml.getAttributeName(i))) set(field, owner, xml.getAttributeValue(i));
			}
		}
	}

	/**
	 * Reads and writes a playlist as XML: the store loads one from a file in the app's private
	 * storage or from a stream, and saves one to a file with the time it was saved.
	 */
	static class PlaylistStore {
		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Another thread sets CANCELLED to stop a load. */
		volatile LoaderState state = LoaderState.PENDING;

		/** When the playlist was saved, in milliseconds since the epoch; 0 when the file has none. */
		long timestamp;

		private Playlist playlist;

		PlaylistStore() {
		}

		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		void load(Context context, String filename) throws IOException {
			try (InputStream in = context.openFileInput(filename)) {
				load(in);
			}
		}

		/**
		 * Returns the playlist read, or null: then the state is FAILED when the document holds no
		 * playlist, or CANCELLED when the load was cancelled.
		 */
		Playlist load(InputStream in) throws IOException {
			if (state == LoaderState.CANCELLED) return null;
			state = LoaderState.RUNNING;
			try {
				playlist = parse(in);
			} catch (XmlPullParserException | NumberFormatException e) {
				playlist = null;
			} finally {
				if (state == LoaderState.RUNNING) state = playlist != null ? LoaderState.FINISHED : LoaderState.FAILED;
			}
			return state == LoaderState.FINISHED ? playlist : null;
		}

		private Playlist parse(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(in, null);
			Playlist read = null;
			for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (state == LoaderState.CANCELLED) return null;
				if (event != XmlPullParser.START_TAG) continue;
				if (read == null) {
					if (!PLAYLIST.equals(xml.getName())) return null;
					read = new Playlist();
					readDetails(xml, read);
					String saved = xml.getAttributeValue(null, TIMESTAMP);
					timestamp = saved != null ? Long.parseLong(saved) : 0L;
				} else if (TRACK.equals(xml.getName())) {
					AudioItem item = new AudioItem();
					readDetails(xml, item);
					read.items.add(item);
				}
			}
			return read;
		}

		/** The playlist that the last load read, or the one given to save. */
		Playlist read(Context context) {
			return playlist;
		}

		/** Writes the playlist to the file, stamped with the current time. */
		void save(Context context, String filename) throws IOException {
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				XmlSerializer xml = Xml.newSerializer();
				xml.setOutput(out, "UTF-8");
				xml.startDocument("UTF-8", true);
				xml.startTag(null, PLAYLIST);
				xml.attribute(null, TIMESTAMP, Long.toString(timestamp));
				writeDetails(xml, playlist);
				for (AudioItem item : playlist.items) {
					xml.startTag(null, TRACK);
					writeDetails(xml, item);
					xml.endTag(null, TRACK);
				}
				xml.endTag(null, PLAYLIST);
				xml.endDocument();
			}
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a playlist from its details, set on the expander, and one track for each file given
	 * to expand.
	 */
	static class PlaylistExpander extends Playlist {
		private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

		PlaylistExpander(String id, String title) {
			super(id, title);
		}

		/**
		 * A track's url and path are baseUrl and basePath, then the file, then fileExtension, leaving
		 * out the parts that are not set; its type is its entry, or defaultTrackType when that is
		 * empty. Adds no more tracks once cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PlaylistStore.LoaderState.CANCELLED) return this;
			state = PlaylistStore.LoaderState.RUNNING;
			for (int i = 0; i < files.length && state != PlaylistStore.LoaderState.CANCELLED; i++) {
				String file = files[i] + orEmpty(fileExtension);
				AudioItem item = new AudioItem();
				item.name = files[i];
				item.url = orEmpty(baseUrl) + file;
				item.path = orEmpty(basePath) + file;
				item.title = entry(titles, i);
				item.description = entry(descriptions, i);
				String type = entry(trackTypes, i);
				item.type = type != null && !type.isEmpty() ? type : defaultTrackType;
				items.add(item);
			}
			if (state == PlaylistStore.LoaderState.RUNNING) state = PlaylistStore.LoaderState.FINISHED;
			return this;
		}

		private static String orEmpty(String value) {
			return value != null ? value : "";
		}

		private static String entry(String[] values, int i) {
			return values != null && i < values.length ? values[i] : null;
		}

		/** A playlist with the expander's details and tracks. */
		Playlist build() {
			Playlist playlist = new Playlist();
			for (Field field : details(Playlist.class)) set(field, playlist, get(field, this));
			playlist.items.addAll(items);
			return playlist;
		}

		void cancel() {
			state = PlaylistStore.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistStore.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistStore.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistStore.LoaderState.RUNNING;
		}
	}
}
