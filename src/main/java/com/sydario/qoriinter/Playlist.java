package com.sydario.qoriinter;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a play order. An index is an item's place in items; next and previous
 * follow order, which is the list order in SEQUENTIAL mode and a shuffled one in SHUFFLE mode.
 */
public class Playlist {

	private static final String TAG = "Playlist";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** What the last Persister saved or loaded, for logState. */
	private static volatile String lastPersisted = "nothing";

	public enum Type {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public String id, name, title, author, description, category, version, ownerClassName, folder;
	public Type type;
	public Builder.Source source;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;

	/** List order. */
	public List<AudioItem> items = new ArrayList<>();

	/** Play order (item indices), identity when SEQUENTIAL. */
	public List<Integer> order = new ArrayList<>();

	public AudioService.State state = AudioService.State.Stopped;

	private int currentIndex = -1;

	private Playlist() {
	}

	/** The playlist a persister has loaded. */
	public Playlist(Persister persister, Context context) {
		Playlist pl = persister.playlist;
		if (pl == null)
			throw new IllegalStateException("Nothing loaded");
		id = pl.id;
		name = pl.name;
		title = pl.title;
		author = pl.author;
		description = pl.description;
		category = pl.category;
		version = pl.version;
		ownerClassName = pl.ownerClassName;
		folder = pl.folder;
		type = pl.type;
		source = pl.source;
		shuffleMode = pl.shuffleMode;
		repeatMode = pl.repeatMode;
		items = new ArrayList<>(pl.items);
		order = new ArrayList<>(pl.order);
		currentIndex = pl.currentIndex;
	}

	public int size() {
		return (items != null) ? items.size() : 0;
	}

	/** Null when index is invalid. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Null when index is invalid. */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/** -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An invalid index leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** Null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the previous track in play order, wrapping to the last; with no current track,
	 * to the last. False when the list is empty.
	 */
	public boolean previous() {
		int n = size();
		if (n == 0)
			return false;
		int position = positionOf(currentIndex);
		currentIndex = indexAt(position <= 0 ? n - 1 : position - 1);
		return true;
	}

	/**
	 * Moves to the next track to play. MANUAL: the next in play order, wrapping. COMPLETED:
	 * ONE_TRACK keeps the index, ALL_TRACKS goes to the next, wrapping, OFF goes to the next or
	 * returns false (index unchanged) after the last. With no current track, goes to the first in
	 * play order. True when there is a track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		int n = size();
		if (n == 0)
			return false;
		int position = positionOf(currentIndex);
		if (position < 0) {
			currentIndex = indexAt(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED) {
			if (repeatMode == RepeatMode.ONE_TRACK)
				return true;
			if (position == n - 1 && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
		}
		currentIndex = indexAt((position + 1) % n);
		return true;
	}

	/** A new random permutation of the item indices in order. */
	public void shuffle() {
		List<Integer> newOrder = identity(size());
		Collections.shuffle(newOrder);
		order = newOrder;
	}

	/** True when other has the same non-null id. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public static boolean isExpandable(Context c) {
		return c.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public static void logState() {
		Log.d(TAG, "Last persisted: " + lastPersisted);
	}

	private boolean shuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return false;
		if (order == null || order.size() != size())
			shuffle();
		return true;
	}

	/** Place of index in play order, or -1. */
	private int positionOf(int index) {
		if (!isValidIndex(index))
			return -1;
		return shuffled() ? order.indexOf(index) : index;
	}

	/** The item index at a place in play order. */
	private int indexAt(int position) {
		return shuffled() ? order.get(position) : position;
	}

	private static List<Integer> identity(int n) {
		List<Integer> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			list.add(i);
		return list;
	}

	/** A new list with items in list order, shuffled in SHUFFLE mode; no current track. */
	private static Playlist create(String id, String name, Type type, Builder.Source source,
			ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
		Playlist pl = new Playlist();
		pl.id = id;
		pl.name = name;
		pl.type = type;
		pl.source = source;
		pl.shuffleMode = shuffleMode;
		pl.repeatMode = repeatMode;
		pl.items = items;
		pl.order = identity(items.size());
		if (shuffleMode == ShuffleMode.SHUFFLE)
			pl.shuffle();
		return pl;
	}

	private static String at(String[] values, int i) {
		return (values != null && i < values.length) ? values[i] : null;
	}

	private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> list = new ArrayList<>();
		for (int i = 0; files != null && i < files.length; i++)
			list.add(track(files, titles, descriptions, types, i));
		return list;
	}

	private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		return new AudioItem(at(titles, i), files[i], at(descriptions, i), AudioItem.Type.fromString(at(types, i)));
	}

	public static class Builder {

		public enum Source {
			RESOURCES
		}

		public String id;
		public Source source;
		public Type type;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;

		private List<AudioItem> items = new ArrayList<>();

		public Builder(Context c) {
		}

		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items = tracks(files, titles, descriptions, types);
			return this;
		}

		/** Identity order, or a shuffled one in SHUFFLE mode; no current track. */
		public Playlist build() {
			Playlist pl = create(id, id, type, source, shuffleMode, repeatMode, new ArrayList<>(items));
			pl.ownerClassName = ownerClassName;
			return pl;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, or loads one. Another thread may set
	 * state to CANCELLED; a load then stops.
	 */
	public static class Persister {

		public enum State {
			PENDING, RUNNING, SUCCEEDED, FAILED, CANCELLED
		}

		private static final AtomicReferenceFieldUpdater<Persister, State> STATE =
				AtomicReferenceFieldUpdater.newUpdater(Persister.class, State.class, "state");

		public volatile State state = State.PENDING;
		public long timestamp;

		private Playlist playlist;

		/** To load. */
		public Persister() {
		}

		/** To save pl. */
		public Persister(Playlist pl) {
			playlist = pl;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when no file is saved under filename, IOException when it
		 * can't be read or parsed. Returns early, leaving state CANCELLED, when cancelled.
		 */
		public void load(Context c, String filename) throws IOException {
			State from = state;
			if (from == State.CANCELLED || !STATE.compareAndSet(this, from, State.RUNNING))
				return;
			try {
				JSONObject json;
				InputStream in = c.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) != -1 && !isCancelled();)
						bytes.write(buffer, 0, count);
					if (isCancelled())
						return;
					json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
				} finally {
					in.close();
				}
				Playlist pl = fromJson(json);
				if (pl == null)
					return;
				playlist = pl;
				timestamp = json.getLong("timestamp");
				if (STATE.compareAndSet(this, State.RUNNING, State.SUCCEEDED))
					lastPersisted = "loaded " + pl.id + " from " + filename;
			} catch (JSONException | IllegalArgumentException e) {
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
				throw new IOException("Unreadable playlist " + filename, e);
			} catch (IOException e) {
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
				throw e;
			}
		}

		/** Writes the whole playlist, stamped with the current time. */
		public void save(Context c, String filename) throws IOException {
			state = State.RUNNING;
			try {
				long now = System.currentTimeMillis();
				byte[] bytes = toJson(playlist).put("timestamp", now).toString().getBytes(UTF_8);
				OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				timestamp = now;
				state = State.SUCCEEDED;
				lastPersisted = "saved " + playlist.id + " to " + filename;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unwritable playlist " + filename, e);
			} catch (IOException | RuntimeException e) {
				state = State.FAILED;
				throw e;
			}
		}

		private static JSONObject toJson(Playlist pl) throws JSONException {
			JSONObject json = new JSONObject()
					.put("id", pl.id).put("name", pl.name).put("title", pl.title).put("author", pl.author)
					.put("description", pl.description).put("category", pl.category).put("version", pl.version)
					.put("ownerClassName", pl.ownerClassName).put("folder", pl.folder)
					.put("type", name(pl.type)).put("source", name(pl.source))
					.put("shuffleMode", name(pl.shuffleMode)).put("repeatMode", name(pl.repeatMode))
					.put("currentIndex", pl.currentIndex).put("order", new JSONArray(pl.order));
			JSONArray items = new JSONArray();
			for (AudioItem item : pl.items) {
				items.put(new JSONObject()
						.put("title", item.title).put("uri", item.uri).put("description", item.description)
						.put("album", item.album).put("artist", item.artist).put("year", item.year)
						.put("type", item.type.name()));
			}
			return json.put("items", items);
		}

		/** Null when cancelled while reading the items. */
		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist pl = new Playlist();
			pl.id = string(json, "id");
			pl.name = string(json, "name");
			pl.title = string(json, "title");
			pl.author = string(json, "author");
			pl.description = string(json, "description");
			pl.category = string(json, "category");
			pl.version = string(json, "version");
			pl.ownerClassName = string(json, "ownerClassName");
			pl.folder = string(json, "folder");
			String value;
			pl.type = (value = string(json, "type")) != null ? Type.valueOf(value) : null;
			pl.source = (value = string(json, "source")) != null ? Builder.Source.valueOf(value) : null;
			pl.shuffleMode = (value = string(json, "shuffleMode")) != null ? ShuffleMode.valueOf(value) : null;
			pl.repeatMode = (value = string(json, "repeatMode")) != null ? RepeatMode.valueOf(value) : null;

			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				if (isCancelled())
					return null;
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "title"), string(o, "uri"), string(o, "description"),
						AudioItem.Type.fromString(string(o, "type")));
				item.album = string(o, "album");
				item.artist = string(o, "artist");
				item.year = string(o, "year");
				pl.items.add(item);
			}
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length(); i++)
				pl.order.add(order.getInt(i));
			pl.currentIndex = json.getInt("currentIndex");
			return pl;
		}

		private static String name(Enum<?> e) {
			return (e != null) ? e.name() : null;
		}

		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Builds a playlist from the track resource arrays. Another thread may cancel it; expand then
	 * stops and getPlaylist gives null.
	 */
	public static class Expander {

		public enum State {
			PENDING, RUNNING, DONE, CANCELLED
		}

		private static final AtomicReferenceFieldUpdater<Expander, State> STATE =
				AtomicReferenceFieldUpdater.newUpdater(Expander.class, State.class, "state");

		public volatile State state = State.PENDING;
		public String author, description, category, version;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		private final String id, name;
		private Playlist playlist;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** The modes given, SEQUENTIAL and OFF where none is given. */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING))
				return this;
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; files != null && i < files.length; i++) {
				if (isCancelled())
					return this;
				items.add(track(files, titles, descriptions, types, i));
			}
			Playlist pl = create(id, name, Type.AUTOMATIC, Builder.Source.RESOURCES,
					shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL,
					repeatMode != null ? repeatMode : RepeatMode.OFF, items);
			pl.author = author;
			pl.description = description;
			pl.category = category;
			pl.version = version;
			playlist = pl;
			STATE.compareAndSet(this, State.RUNNING, State.DONE);
			return this;
		}

		/** Null when cancelled. */
		public Playlist getPlaylist() {
			return isCancelled() ? null : playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
