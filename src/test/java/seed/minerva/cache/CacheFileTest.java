/*
 * Checks a file-backed key-value cache: puts are written to a file and read back by a new instance
 * on the same path, and a put with an equal key replaces the earlier value. A read-only instance
 * keeps its puts in memory only. Bytes appended as a broken last record are dropped when the file
 * is opened, and the earlier records survive.
 */
package seed.minerva.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void valuesPersistAcrossInstances() throws Exception {
		// The test does not create the "sub" directory, so the cache must create it.
		String name = new File(tmp.getRoot(), "sub/cache.bin").getPath();
		CacheFile c = new CacheFile(name);
		c.put(new Cache.Key(new double[] { 1, 2 }, new double[] { 3 }), "first");
		c.put(new Cache.Key(new Object[] { "k", 7 }), new double[] { 4, 5 });
		c.put(new Cache.Key(new double[] { 1, 2 }, new double[] { 3 }), "second");

		CacheFile again = new CacheFile(name);
		assertEquals("second", again.get(new Cache.Key(new double[] { 1, 2 }, new double[] { 3 })));
		assertArrayEquals(new double[] { 4, 5 }, (double[]) again.get(new Cache.Key(new Object[] { "k", 7 })), 0);
		// A key of one array is not equal to the two-array key, so the lookup misses; the repeated
		// key left two stored values.
		assertNull(again.get(new Cache.Key(new double[] { 1, 2 })));
		assertEquals(2, again.getAllValues().length);

		// a read-only view keeps its puts in memory
		CacheFile readOnly = new CacheFile(name, true);
		readOnly.put(new Cache.Key(new double[] { 9 }), "memory only");
		assertEquals("memory only", readOnly.get(new Cache.Key(new double[] { 9 })));
		assertNull(new CacheFile(name).get(new Cache.Key(new double[] { 9 })));

		// a truncated record at the end: the good records are kept and the file is rewritten
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(name, true))) {
			// A length of 1000 followed by only 10 bytes makes the last record shorter than it
			// claims; the first open repairs the file and the second reads the rewritten one.
			out.writeInt(1000);
			out.write(new byte[10]);
		}
		new CacheFile(name);
		CacheFile recovered = new CacheFile(name);
		assertEquals("second", recovered.get(new Cache.Key(new double[] { 1, 2 }, new double[] { 3 })));
		assertEquals(2, recovered.getAllValues().length);

		// a record cut inside its length: the good records are kept too
		try (FileOutputStream out = new FileOutputStream(name, true)) {
			// Two bytes are fewer than the four of an int length, so the record stops inside its
			// length field.
			out.write(new byte[2]);
		}
		new CacheFile(name);
		assertEquals(2, new CacheFile(name).getAllValues().length);
	}
}
