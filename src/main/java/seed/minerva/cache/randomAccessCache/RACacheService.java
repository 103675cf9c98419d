/*
 * Hands out one RACache per cache name, created on first request and kept in a map, and forwards
 * each per-name call to it. The service-wide mode is the fallback for any cache whose own mode is
 * 0 (unset). clearMemory and fastSync go over every cache created so far.
 */
package seed.minerva.cache.randomAccessCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import seed.minerva.MinervaSettings;
import seed.minerva.cache.common.Cache;
import seed.minerva.cache.common.CacheService;

/**
 * The cache service over RACache: caches by name, each in its own folder under the cache
 * folder, the setting minerva.cache.path (default /tmp/minerva/cache).
 */
public class RACacheService implements CacheService {

	private final File folder = new File(MinervaSettings.instance().getProperty("minerva.cache.path", "/tmp/minerva/cache"));
	private final Map<String, RACache> caches = new HashMap<String, RACache>();
	/**
	 * Starts at full mode, so until setCacheMode is called, every cache without its own mode both
	 * reads and writes.
	 */
	private int cacheMode = CACHEMODE_FULL;

	public RACacheService() {
	}

	@Override
	public synchronized Cache getCache(String cacheName) {
		// Synchronized, so that two threads asking for the same new name get one RACache rather
		// than two views of the same files.
		RACache cache = caches.get(cacheName);
		if (cache == null) {
			cache = new RACache(this, cacheName, folder);
			caches.put(cacheName, cache);
		}
		return cache;
	}

	private RACache cache(String cacheName) {
		// The cast holds because getCache only ever stores RACache instances.
		return (RACache) getCache(cacheName);
	}

	@Override
	public Object get(String cacheName, String setName, Object key) {
		return cache(cacheName).get(setName, key);
	}

	@Override
	public void put(String cacheName, String setName, Object key, Object obj) {
		cache(cacheName).put(setName, key, obj);
	}

	@Override
	public void setCacheTag(String cacheName, String cacheTag, boolean copyExisting) {
		cache(cacheName).setCacheTag(cacheTag, copyExisting);
	}

	@Override
	public String getCacheTag(String cacheName) {
		return cache(cacheName).getCacheTag();
	}

	@Override
	public synchronized void clearMemory() {
		for (RACache cache : caches.values())
			cache.clearMemory();
	}

	@Override
	public void deleteSet(String cacheName, String setName) {
		// Deletes the set's files in the untagged folder and in every tag subfolder, and drops
		// those sets from memory.
		cache(cacheName).emptyAllSets(setName);
	}

	@Override
	public void setCacheMode(String cacheName, int cacheMode) {
		cache(cacheName).setCacheMode(cacheMode);
	}

	@Override
	public int getCacheMode(String cacheName) {
		return cache(cacheName).getCacheMode();
	}

	/** The mode of every cache whose own mode is not set */
	@Override
	public void setCacheMode(int cacheMode) {
		this.cacheMode = cacheMode;
	}

	@Override
	public int getCacheMode() {
		return cacheMode;
	}

	@Override
	public boolean isReadOnly() {
		// Looks only at the service-wide mode, not at any cache's own override.
		return cacheMode == CACHEMODE_READONLY;
	}

	@Override
	public synchronized void fastSync() {
		for (RACache cache : caches.values())
			cache.fastSync();
	}
}
