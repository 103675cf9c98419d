package seed.minerva.cache.common;

import java.util.List;

/**
 * Backend interface to a cache, as handed out by CacheService.getCache.
 */
public interface Cache {

	/**
	 * Get an item from the cache.
	 * @param setName the name of the set of items- this allows you to group items together for easier management
	 * @param key the key / ID of the item to load
	 * @return the item or null if not in cache
	 */
	Object get(String setName, Object key);
	
	/**
	 * Put an item into the cache
	 * @param setName the name of the set of items- this allows you to group items together for easier management
	 * @param key the key / ID of item to store
	 * @param object the object to store in the cache
	 */
	void put(String setName, Object key, Object object);
	
	/**
	 * Get the keys of all items in a cache set.
	 * @param setName the name of the set of items whose items you wish to list
	 * @return the list of keys for items in the cache set.
	 */
	List<Object> getKeys(String setName);

	/**
	 * Get the cache mode for the cache.
	 * @return This can be either OFF, READONLY, UPDATE or FULL
	 */
	int getCacheMode();

	/**
	 * Set the cache state
	 * @param cacheMode the state to set it to
	 */
	void setCacheMode(int cacheMode);

	/**
	 * Get the cache tag associated with the cached data.
	 * @return the tag
	 */
	String getCacheTag();
	
	/**
	 * Get whether existing data is copied across when the cache tag is set.
	 * @return true if existing data is copied
	 */
	boolean getCopyExisting();

	/**
	 * Set the cache tag. The cache tag can be used to tag cached data with different "types" of cache.
	 * @param cacheTag
	 * @param copyExisting should existing cached data be copied into the cache with the new tag.
	 */
	void setCacheTag(String cacheTag, boolean copyExisting);
	
	void organise(String setName);
}
