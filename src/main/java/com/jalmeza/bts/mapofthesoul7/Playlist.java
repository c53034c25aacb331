/*
 * Models a playlist with its tracks and moves it to and from JSON. PlaylistStore reads a file into
 * its JSON, and the Playlist(store, context) constructor turns that JSON into fields. The other
 * store constructor turns a Playlist back into JSON for save, which adds the save time.
 * PlaylistExpander builds a new playlist from parallel string arrays and can be cancelled from
 * another thread between tracks.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * a playlist of audio tracks, kept as JSON in the app's files folder.
 */
public class Playlist {
	public String id;
	public String name;
	public String artwork;
	public boolean shuffle;
	public boolean repeat;
	public boolean autoPlay;
	public final List<Track> tracks = new ArrayList<>();

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * the playlist that the store read.
	 */
	public Playlist(PlaylistStore store, Context context) {
		JSONObject json = store.json;
		// Missing strings become null, missing flags false, and a missing tracks array gives no
		// tracks; a missing track field becomes an empty string.
		id = json.optString("id", null);
		name = json.optString("name", null);
		artwork = json.optString("artwork", null);
		shuffle = json.optBoolean("shuffle");
		repeat = json.optBoolean("repeat");
		autoPlay = json.optBoolean("autoPlay");
		JSONArray array = json.optJSONArray("tracks");
		for (int i = 0; (array != null) && (i < array.length()); i++) {
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
		}
	}

	/**
	 * builds a playlist from string arrays, one track per file.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

		/**
		 * Changed only under the lock, by moveTo and cancel, and volatile so isCancelled sees it
		 * from any thread.
		 */
		public volatile ExpandState state = ExpandState.PENDING;
		public String artwork;
		public boolean shuffle;
		public boolean repeat;
		public boolean autoPlay;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * Locked together with cancel, so a move cannot overwrite a cancel made at the same
		 * moment; once CANCELLED, the state never changes again.
		 */
		private synchronized boolean moveTo(ExpandState next) {
			if (state == ExpandState.CANCELLED)
				return false;
			state = next;
			return true;
		}

		/**
		 * what another array lacks at a file's index is empty.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The state is checked before each track, so a cancel stops the loop at once. An empty
			// files array never calls moveTo and leaves the state PENDING, which build still takes
			// to DONE.
			for (int i = 0; (i < files.length) && moveTo(ExpandState.RUNNING); i++) {
				playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			return this;
		}

		private static String at(String[] values, int index) {
			// Example: three files with two titles give the third track an empty title, and a null
			// array gives empty strings throughout.
			return ((values != null) && (index < values.length)) ? values[index] : "";
		}

		/**
		 * the playlist, or null once cancelled.
		 */
		public Playlist build() {
			if (!moveTo(ExpandState.DONE))
				return null;
			// The settings are copied in only now, so values set after addTracks still count.
			playlist.artwork = artwork;
			playlist.shuffle = shuffle;
			playlist.repeat = repeat;
			playlist.autoPlay = autoPlay;
			return playlist;
		}

		public synchronized void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * loads a playlist from a file of the app's files folder, or saves one there.
	 */
	public static class PlaylistStore {
		public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		public volatile LoadState state = LoadState.PENDING;
		/**
		 * when the playlist was saved, in milliseconds.
		 */
		public long timestamp;
		/**
		 * Filled by load or by the Playlist-taking constructor; save adds the timestamp to this
		 * same object.
		 */
		private JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			try {
				JSONArray array = new JSONArray();
				for (Track track : playlist.tracks) {
					array.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("artwork", playlist.artwork)
						.put("shuffle", playlist.shuffle).put("repeat", playlist.repeat).put("autoPlay", playlist.autoPlay)
						.put("tracks", array);
			} catch (JSONException e) {
				// JSON errors are wrapped unchecked, so this constructor declares no exception.
				throw new IllegalArgumentException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * a missing file throws FileNotFoundException; content that can't be read leaves the store
		 * FAILED and throws IOException.
		 */
		public void load(Context context, String fileName) throws IOException {
			// A store cancelled before loading returns without reading or throwing, and stays
			// CANCELLED.
			if (isCancelled())
				return;
			state = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				// The cancel is checked before each read; on cancel the method returns with json
				// unchanged and the state CANCELLED.
				for (int n; !isCancelled() && ((n = in.read(buffer)) > 0); ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled())
				return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a numeric timestamp fails here after json is already set, leaving
				// json filled but the state FAILED.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			state = LoadState.DONE;
		}

		public void save(Context context, String fileName) throws IOException {
			try {
				timestamp = System.currentTimeMillis();
				// The time goes into the same json that is written, so the file and this store
				// hold the same value.
				json.put("timestamp", timestamp);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of the same name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes("UTF-8"));
			}
			// DONE is set even over CANCELLED, since save never checks the state.
			state = LoadState.DONE;
		}
	}
}
