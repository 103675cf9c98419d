package seed.minerva.cache.randomAccessCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seed.minerva.cache.common.CacheService;

public class RACacheServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void modesFolderAndSync() {
		// The cache folder comes from this property; it is cleared in finally so other tests see
		// the default folder.
		System.setProperty("minerva.cache.path", tmp.getRoot().getPath());
		try {
			RACacheService cs = new RACacheService();
			cs.put("c", "s", 1, "one");
			// Each set lives in <folder>/<cache>/minervaCache_<cache>_<set>.mrc and a put writes
			// to it at once.
			assertTrue(new File(tmp.getRoot(), "c/minervaCache_c_s.mrc").length() > 0);

			// READONLY reads but does not store, UPDATE stores but does not read, OFF does neither
			cs.setCacheMode("c", CacheService.CACHEMODE_READONLY);
			cs.put("c", "s", 2, "two");
			assertEquals("one", cs.get("c", "s", 1));
			assertNull(cs.get("c", "s", 2));
			cs.setCacheMode("c", CacheService.CACHEMODE_UPDATE);
			cs.put("c", "s", 2, "two");
			// The UPDATE put was stored, as the FULL read of key 2 below shows, even though this
			// get returns nothing.
			assertNull(cs.get("c", "s", 2));
			cs.setCacheMode("c", CacheService.CACHEMODE_OFF);
			cs.put("c", "s", 3, "three");
			// In OFF mode even the item stored in FULL mode is not returned.
			assertNull(cs.get("c", "s", 1));
			cs.setCacheMode("c", CacheService.CACHEMODE_FULL);
			assertEquals("two", cs.get("c", "s", 2));
			assertNull(cs.get("c", "s", 3));
			// Only 1 and 2 were stored; the OFF put of 3 left no key.
			assertEquals(new HashSet<Object>(Arrays.asList(1, 2)), new HashSet<Object>(cs.getCache("c").getKeys("s")));

			// the service's mode is the default of caches without their own
			cs.setCacheMode(CacheService.CACHEMODE_READONLY);
			assertTrue(cs.isReadOnly());
			assertEquals(CacheService.CACHEMODE_READONLY, cs.getCacheMode("other"));
			// c keeps the FULL mode it was given on its own; the service default applies only to
			// other caches.
			assertEquals(CacheService.CACHEMODE_FULL, cs.getCacheMode("c"));

			// gets see another writer's items after a sync or after the memory is cleared
			RACacheService other = new RACacheService();
			other.put("c", "s", 4, "four");
			// cs has read this set before, so it does not see the other writer's item until it
			// syncs.
			assertNull(cs.get("c", "s", 4));
			cs.fastSync();
			assertEquals("four", cs.get("c", "s", 4));
			other.put("c", "s", 5, "five");
			cs.clearMemory();
			assertEquals("five", cs.get("c", "s", 5));

			cs.deleteSet("c", "s");
			assertFalse(new File(tmp.getRoot(), "c/minervaCache_c_s.mrc").exists());
			assertNull(cs.get("c", "s", 1));
			// a set without a file has nothing to organise
			cs.getCache("c").organise("s");
			assertFalse(new File(tmp.getRoot(), "c/minervaCache_c_s.mrc").exists());
		} finally {
			System.clearProperty("minerva.cache.path");
		}
	}

	@Test
	public void tagsAndSetNamesAreKeptApart() {
		System.setProperty("minerva.cache.path", tmp.getRoot().getPath());
		try {
			// deleting a set leaves the sets whose names begin with its name
			RACacheService cs = new RACacheService();
			cs.put("c", "shot100", 1, "shot");
			cs.put("c", "shot100_bg", 1, "bg");
			cs.deleteSet("c", "shot100");
			assertNull(cs.get("c", "shot100", 1));
			// A new service reads from the files, so this shows shot100_bg survived on disk, not
			// only in memory.
			assertEquals("bg", new RACacheService().get("c", "shot100_bg", 1));

			// a set under a tag is not the untagged set named set_tag
			cs.put("c", "run_2", 1, "untagged");
			cs.setCacheTag("c", "2", false);
			// The untagged set run_2 holds key 1, but the set run under tag 2 is empty.
			assertNull(cs.get("c", "run", 1));

			// copying to a new tag copies the sets of the old tag from their files
			cs.put("c", "s", 1, "tagged");
			RACacheService fresh = new RACacheService();
			fresh.setCacheTag("c", "2", false);
			fresh.setCacheTag("c", "3", true);
			// After copying to tag 3, both the set written under tag 2 and the untagged shot100_bg
			// are readable.
			assertEquals("tagged", fresh.get("c", "s", 1));
			assertEquals("bg", fresh.get("c", "shot100_bg", 1));
		} finally {
			System.clearProperty("minerva.cache.path");
		}
	}
}
