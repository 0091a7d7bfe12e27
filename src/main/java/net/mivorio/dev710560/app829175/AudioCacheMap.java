package net.mivorio.dev710560.app829175;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records by key (the track URI). Setters create the record of an unknown key. Every
 * status change is passed to statusListener. The map is saved to and read from a file in the
 * app's private storage.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	/**
	 * Placeholder for "no map"; AudioCacheService replaces it with a real map in onCreate.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	PlaylistLoader.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		return key == null ? null : items.get(key);
	}

	public CacheItem.CacheState getStatus(String key) {
		CacheItem item = getItem(key);
		return item == null ? CacheItem.CacheState.NONE : item.state;
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		if (key == null) return;
		CacheItem item = item(key);
		if (item.state == status) return;
		item.state = status;
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public void setProgress(String key, int progress) {
		if (key != null) item(key).progress = progress;
	}

	public void setDownloaded(String key, boolean downloaded) {
		if (key != null) item(key).downloaded = downloaded;
	}

	public void setFilename(String key, String filename) {
		if (key != null) item(key).filePath = filename;
	}

	/**
	 * True for a record flagged as downloaded that names its file.
	 */
	public boolean isCached(String key) {
		CacheItem item = getItem(key);
		return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
	}

	/**
	 * The full path of the key's file, or "" when the key names no file.
	 */
	public String getPath(String key) {
		CacheItem item = getItem(key);
		if (item == null || item.filePath == null || item.filePath.length() <= 0) return "";
		return new File(getDirectory(), item.filePath).getPath();
	}

	/**
	 * The app's own folder on external storage, which needs no storage permission.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/net.mivorio.dev710560.app829175/files/audio_cache").getPath();
	}

	/**
	 * The last path segment of the URI without its query, made safe for a file name and prefixed
	 * with the URI's hash, so that equal names from different URIs do not collide. For example,
	 * "http://host/a/song.mp3?x=1" gives "<hash>_song.mp3".
	 */
	public String createFilename(String key) {
		String name = key;
		int query = name.indexOf('?');
		if (query >= 0) name = name.substring(0, query);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	/**
	 * Takes in the records of other; on a key held by both, other's record wins. Status listeners
	 * are not called.
	 */
	public void merge(AudioCacheMap other) {
		if (other != null && other != this) items.putAll(other.items);
	}

	/**
	 * Throws FileNotFoundException when the file does not exist.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			map.items.putAll((Map<String, CacheItem>) in.readObject());
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Writes a temporary file first and renames it, so a failed write leaves the old file intact.
	 */
	void write(Context context, String filename) throws IOException {
		String tmpName = filename + ".tmp";
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(tmpName, Context.MODE_PRIVATE))) {
			out.writeObject(new HashMap<>(items));
		}
		if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to write " + filename);
		}
	}
}
