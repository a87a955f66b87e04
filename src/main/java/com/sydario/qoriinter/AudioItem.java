package com.sydario.qoriinter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: a remote file, a live stream or a file bundled in the app's assets.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type named by s, ignoring case. A null or unknown name gives FILE. */
		static Type fromString(String s) {
			if (s != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(s.trim()))
						return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", null, Type.FILE);

	public String title, uri, description, album, artist, year;

	/** Never null. */
	public Type type;

	public AudioItem(String title, String uri, String description, Type type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = (type != null) ? type : Type.FILE;
	}

	/** A remote http(s) file that can be downloaded. Live streams and assets are not. */
	public boolean isCacheable() {
		return isUriShareable() && !type.isLiveStream();
	}

	/** A uri with no scheme names a file in the app's assets, relative to Playlist.folder. */
	public boolean isAsset() {
		return uri != null && uri.trim().length() > 0 && scheme(uri) == null;
	}

	/** A web address. */
	public boolean isUriShareable() {
		String scheme = scheme(uri);
		return "http".equals(scheme) || "https".equals(scheme);
	}

	/** True when both are null, or both name the same address. */
	public static boolean same(AudioItem a, AudioItem b) {
		if (a == null || b == null)
			return a == b;
		String uriA = normalizeUri(a.uri);
		String uriB = normalizeUri(b.uri);
		return (uriA == null) ? uriB == null : uriA.equalsIgnoreCase(uriB);
	}

	/**
	 * The form in which two spellings of one address compare equal: trimmed, scheme and host in
	 * lower case, no trailing slash. For example " HTTP://Example.org/a/ " gives
	 * "http://example.org/a".
	 */
	public static String normalizeUri(String uri) {
		if (uri == null)
			return null;

		String s = uri.trim();
		String scheme = scheme(s);
		if (scheme != null) {
			// The host is what follows "//" up to the path, query or fragment.
			int end = scheme.length() + 1;
			if (s.startsWith("//", end)) {
				end += 2;
				while (end < s.length() && "/?#".indexOf(s.charAt(end)) < 0)
					end++;
			}
			s = s.substring(0, end).toLowerCase(Locale.US) + s.substring(end);
		}
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** One shared empty item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** The uri's scheme in lower case, or null when it has none. */
	private static String scheme(String uri) {
		if (uri == null)
			return null;
		String s = uri.trim();
		int colon = s.indexOf(':');
		if (colon <= 0 || !Character.isLetter(s.charAt(0)))
			return null;
		for (int i = 1; i < colon; i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
				return null;
		}
		return s.substring(0, colon).toLowerCase(Locale.US);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(uri, other.uri)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { title, uri, description, album, artist, year, type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.fromString(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
