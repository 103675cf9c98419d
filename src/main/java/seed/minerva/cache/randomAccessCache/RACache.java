package seed.minerva.cache.randomAccessCache;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import seed.minerva.cache.common.Cache;
import seed.minerva.cache.common.CacheService;

/**
 * A named cache of sets, each (set, tag) kept in its own file minervaCache_&lt;cache&gt;_&lt;set&gt;.mrc,
 * in the cache's folder untagged and in its subfolder &lt;tag&gt; under a tag. Puts go to the
 * current tag's set; gets look there first, then in the untagged set.
 */
public class RACache implements Cache {

	private final RACacheService service;
	private final String name;
	private final File folder;
	private int cacheMode = 0; // 0: the service's default
	private String cacheTag = null;
	private boolean copyExisting = false;
	/** the sets opened so far, by file */
	private final Map<File, RACacheSet> sets = new LinkedHashMap<File, RACacheSet>();

	RACache(RACacheService service, String name, File folder) {
		this.service = service;
		this.name = name;
		this.folder = new File(folder, name);
	}

	private String fileName(String setName) {
		return "minervaCache_" + name + "_" + setName + ".mrc";
	}

	private File tagFolder(String tag) {
		return tag == null ? folder : new File(folder, tag);
	}

	private synchronized RACacheSet set(String setName, String tag) {
		File file = new File(tagFolder(tag), fileName(setName));
		RACacheSet set = sets.get(file);
		if (set == null) {
			set = new RACacheSet(file);
			sets.put(file, set);
		}
		return set;
	}

	/** The names of the sets that have a file under the tag */
	private Set<String> setNamesOnDisk(String tag) {
		Set<String> ret = new LinkedHashSet<String>();
		String prefix = "minervaCache_" + name + "_";
		String[] files = tagFolder(tag).list();
		if (files != null)
			for (String f : files)
				if (f.startsWith(prefix) && f.endsWith(".mrc"))
					ret.add(f.substring(prefix.length(), f.length() - 4));
		return ret;
	}

	@Override
	public synchronized Object get(String setName, Object key) {
		int mode = getCacheMode();
		if (mode == CacheService.CACHEMODE_OFF || mode == CacheService.CACHEMODE_UPDATE)
			return null;
		Object value = set(setName, cacheTag).get(key);
		return value != null || cacheTag == null ? value : set(setName, null).get(key);
	}

	@Override
	public synchronized void put(String setName, Object key, Object object) {
		int mode = getCacheMode();
		if (mode == CacheService.CACHEMODE_OFF || mode == CacheService.CACHEMODE_READONLY)
			return;
		set(setName, cacheTag).put(key, object);
	}

	@Override
	public synchronized List<Object> getKeys(String setName) {
		Set<Object> keys = new LinkedHashSet<Object>(set(setName, cacheTag).getKeys());
		if (cacheTag != null)
			keys.addAll(set(setName, null).getKeys());
		return new ArrayList<Object>(keys);
	}

	@Override
	public int getCacheMode() {
		return cacheMode != 0 ? cacheMode : service.getCacheMode();
	}

	@Override
	public void setCacheMode(int cacheMode) {
		this.cacheMode = cacheMode;
	}

	@Override
	public String getCacheTag() {
		return cacheTag;
	}

	@Override
	public boolean getCopyExisting() {
		return copyExisting;
	}

	/** With copyExisting, every set of the old tag is copied from its files, as seen under the old tag, into the new tag's set. */
	@Override
	public synchronized void setCacheTag(String cacheTag, boolean copyExisting) {
		if (copyExisting) {
			Set<String> setNames = setNamesOnDisk(this.cacheTag);
			if (this.cacheTag != null)
				setNames.addAll(setNamesOnDisk(null));
			for (String setName : setNames) {
				RACacheSet target = set(setName, cacheTag);
				if (this.cacheTag != null)
					set(setName, null).copyInto(target);
				set(setName, this.cacheTag).copyInto(target);
			}
		}
		this.cacheTag = cacheTag;
		this.copyExisting = copyExisting;
	}

	/** Compacts the file of the set under the current tag */
	@Override
	public synchronized void organise(String setName) {
		set(setName, cacheTag).organise();
	}

	/** The opened sets of this name, under every tag */
	public synchronized RACacheSet[] getAllSets(String setName) {
		List<RACacheSet> ret = new ArrayList<RACacheSet>();
		for (Map.Entry<File, RACacheSet> e : sets.entrySet())
			if (e.getKey().getName().equals(fileName(setName)))
				ret.add(e.getValue());
		return ret.toArray(new RACacheSet[ret.size()]);
	}

	/** Empties the set under every tag, deleting its files */
	public void emptyAllSets(String setName) {
		cleanAllSets(setName, true);
	}

	/**
	 * Forgets what is in memory of the set under every tag, so that it is read again from disk;
	 * with deleteFiles, also deletes the set's files, which empties it.
	 */
	public synchronized void cleanAllSets(String setName, boolean deleteFiles) {
		File[] tagFolders = folder.listFiles();
		if (deleteFiles) {
			new File(folder, fileName(setName)).delete();
			if (tagFolders != null)
				for (File f : tagFolders)
					new File(f, fileName(setName)).delete();
		}
		for (RACacheSet s : getAllSets(setName))
			sets.values().remove(s);
	}

	/** Forgets every set in memory */
	synchronized void clearMemory() {
		sets.clear();
	}

	/** Reads what others have written to the opened sets */
	synchronized void fastSync() {
		for (RACacheSet s : sets.values())
			s.refresh();
	}
}
