package seed.minerva.cache.common;

/**
 *
 * This service provides the methods to cache arbitrary data.
 * The use should be as so
 * 1. Acquire a cache by a given cacheName
 * 1a. Set the cache mode as desired
 * 2. Use a set within that cache by a given setname. This lets you namespace your cache.
 * 3. put and get data
 *
 */
public interface CacheService {

	static final int CACHEMODE_OFF = 1;
	static final int CACHEMODE_READONLY = 2;
	static final int CACHEMODE_UPDATE = 3;
	static final int CACHEMODE_FULL = 4;

	/**
	 * get a specific item from cache.
	 * It's necessary to provide the cache type (cache type defines the file naming for the cache and index) and the set within that cache.
	 * Within the set the key needs to provide a unique identifier for the item within the set.
	 * @param cacheName the name of the type of cache (note that the cacheSet and key must also be unique within each cachetype
	 * @param setName the name of the set of items. allows for multiple sets of the same type of data. Also allows for easier deletion of data sets
	 * @param key the key that uniquely refer to a data item within that set
	 * @return the object
	 */
	Object get(String cacheName, String setName, Object key);

	/**
	 * put a specific item into cache
	 * It's necessary to provide the cache type (cache type defines the file naming for the cache and index) and the set within that cache.
	 * Within the set the key needs to provide a unique identifier for the item within the set.
	 * @param cacheName the name of the type of cache (note that the cacheSet and key must also be unique within each cachetype
	 * @param setName the name of the set of items. allows for multiple sets of the same type of data. Also allows for easier deletion of data sets
	 * @param key the key that uniquely refer to a data item within that set
	 * @param obj the object to store in cache
	 */
	void put(String cacheName, String setName, Object key, Object obj);

	/**
	 * Sets the tag by which the cache will be indexed by in the persistent store.
	 * @param cacheName the cache to set the tag on
	 * @param cacheTag  the tag to set
	 * @param copyExisting true if you wish to copy the items from the previous cache into the newly tagged cache
	 */
	public void setCacheTag(String cacheName, String cacheTag, boolean copyExisting);

	/**
	 * Get the tag currently set on a cache
	 * @param cacheName
	 * @return the cache Tag
	 */
	String getCacheTag(String cacheName);
	
	/**
	 * Remove all reference to cached items from memory
	 */
	public void clearMemory();

	/**
	 * Deletes a particular set of data.
	 * @param cacheName
	 * @param setName
	 */
	void deleteSet(String cacheName, String setName);

	/**
	 * Sets the cache mode. This is distinct from the  Cache type and the cache set.
	 * Cache modes OFF, READONLY, UPDATE, FULL
	 * @param cacheName the name of the cache type to use this cache mode on.
	 * @param cacheMode the cache mode to apply to this cache.
	 */
	void setCacheMode(String cacheName, int cacheMode);

	/**
	 * Gets the cacheMode defined for this cache type.
	 * @param cacheName
	 * @return the caches cache mode
	 */
	int getCacheMode(String cacheName);

	/**
	 * Sets default cache mode
	 * @param cacheMode
	 */
	void setCacheMode(int cacheMode);

	/**
	 * Gets default cache mode
	 * @return the cache mode
	 */
	int getCacheMode();
	
	/**
	 * is cache read only
	 * @return true if cache is read only
	 */
	boolean isReadOnly();
	
	/**
	 * Quick synchronisation of the cache.
	 */
	void fastSync();

	Cache getCache(String cacheName);
}
