// Part of the ads SDK that no registry serves, written from its caller (AdManager's image cache): the SDK's
// persistent file cache, files in the app's files folder and their entries in a BasicCache.
package com.beltetor.sdk.data.cache;

import android.content.Context;
import android.net.Uri;

import com.beltetor.sdk.comm.auth.AuthManager;
import com.beltetor.sdk.logging.Area;
import com.beltetor.sdk.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A persistent cache of files: each entry's value is the URI of its file. Kept apart for each
 * signed-in user, like a per-user BasicCache; a version change empties it, files included.
 */
public class FileStorage {

	private final File _directory;
	private final BasicCache _entries;

	public FileStorage(Context context, String name, int version) {
		_entries = new BasicCache(context, "file_storage_" + name, version, true);
		_directory = new File(context.getFilesDir(), "file_storage_" + name + "_" + Uri.encode(AuthManager.getInstance().getUserAccessId()));

		// The entries of another version are gone, so are their files
		File[] files = _directory.listFiles();

		if (_entries.wasReset && (files != null)) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * The entry, or null when there is none or its file is gone.
	 */
	public CacheEntry getCacheEntry(String name) {
		CacheEntry entry = _entries.getCacheEntry(name);

		if ((entry != null) && !fileOf(entry).exists()) {
			_entries.removeCacheEntry(name);
			entry = null;
		}

		return entry;
	}

	/**
	 * Writes the bytes to fileName and stores the file's URI under name (ttl, createdAt and
	 * maxEntries as in BasicCache.updateCache).
	 * @return whether the file and its entry were stored
	 */
	public boolean updateCache(String name, String fileName, byte[] bytes, long ttl, Long createdAt, Integer maxEntries) {
		if (bytes == null) {
			throw new IllegalArgumentException("'bytes' can not be NULL");
		}

		File file = new File(_directory, fileName);
		File partFile = new File(_directory, fileName + ".part");

		_directory.mkdirs();

		try {
			OutputStream out = new FileOutputStream(partFile);

			try {
				out.write(bytes);
			} finally {
				out.close();
			}

			if (!partFile.renameTo(file)) {
				throw new IOException("Can not rename " + partFile + " to " + file);
			}
		} catch (IOException e) {
			Logger.e(Area.STORAGE.value(), e, "FileStorage: updateCache() failed to write %1$s", file);
			partFile.delete();
			return false;
		}

		CacheEntry previous = _entries.getCacheEntry(name);
		boolean stored = _entries.updateCache(name, Uri.fromFile(file).toString(), ttl, createdAt, null);

		if (stored && (previous != null) && !fileOf(previous).equals(file)) {
			fileOf(previous).delete();
		}

		if (stored && (maxEntries != null)) {
			for (CacheEntry dropped : _entries.trimLruEntries(maxEntries)) {
				fileOf(dropped).delete();
			}
		}

		return stored;
	}

	/**
	 * Drops the entry and deletes its file.
	 */
	public void removeCacheEntry(String name) {
		CacheEntry removed = _entries.removeCacheEntry(name);

		if (removed != null) {
			fileOf(removed).delete();
		}
	}

	private static File fileOf(CacheEntry entry) {
		return new File(Uri.parse(entry.getValue()).getPath());
	}
}
