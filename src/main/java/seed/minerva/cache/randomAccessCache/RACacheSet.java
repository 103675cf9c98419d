package seed.minerva.cache.randomAccessCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import seed.minerva.cache.Cache.Key;
import seed.minerva.cache.CacheFile;

/**
 * One set of one cache (under one tag), kept in a CacheFile. The set is read from its file
 * when it is opened, and read again before each put if another writer has changed the file
 * since this view last read or wrote it, so a put also brings in what others have written.
 */
public class RACacheSet {

	private final File file;
	private CacheFile cacheFile;
	private long seenLength, seenModified;

	RACacheSet(File file) {
		this.file = file;
		load();
	}

	/** Reads the whole file; a missing file is an empty set */
	private void load() {
		boolean exists = file.length() > 0;
		cacheFile = new CacheFile(file.getPath(), !exists);
		cacheFile.setReadOnly(false);
		seen();
	}

	private void seen() {
		seenLength = file.length();
		seenModified = file.lastModified();
	}

	private boolean changedByOthers() {
		return file.length() != seenLength || file.lastModified() != seenModified;
	}

	Object get(Object key) {
		return cacheFile.get(new Key(new Object[] { key }));
	}

	void put(Object key, Object value) {
		if (changedByOthers())
			load();
		cacheFile.put(new Key(new Object[] { key }), value);
		seen();
	}

	/** Reads what others have written since this view last looked */
	void refresh() {
		if (changedByOthers())
			load();
	}

	List<Object> getKeys() {
		List<Object> keys = new ArrayList<Object>();
		for (Object key : cacheFile.getMap().keySet())
			keys.add(((Key) key).getObjects()[0]);
		return keys;
	}

	/** The keys and values, keys unwrapped */
	@SuppressWarnings("unchecked")
	void copyInto(RACacheSet target) {
		for (Map.Entry<Key, Object> e : ((Map<Key, Object>) cacheFile.getMap()).entrySet())
			target.put(e.getKey().getObjects()[0], e.getValue());
	}

	/** Rewrites the file with one record per key, the latest value of each; without a file there is nothing to do */
	@SuppressWarnings("unchecked")
	void organise() {
		if (!file.exists())
			return;
		load();
		File tmp = new File(file.getPath() + ".organising");
		tmp.delete();
		CacheFile compact = new CacheFile(tmp.getPath(), true);
		compact.setReadOnly(false);
		for (Map.Entry<Key, Object> e : ((Map<Key, Object>) cacheFile.getMap()).entrySet())
			compact.put(e.getKey(), e.getValue());
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new RuntimeException("Could not organise cache file " + file, e);
		}
		seen();
	}

	/** Prints the number of items in memory and the size of the file */
	public void dumpCacheMemoryStats() {
		System.out.println("Cache set " + file.getName() + ": " + cacheFile.getMap().size() + " items in memory, file "
				+ file.length() + " bytes.");
	}
}
