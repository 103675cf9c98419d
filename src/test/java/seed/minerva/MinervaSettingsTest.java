/*
 * Checks that settings come from system properties when set and from defaults otherwise: the debug
 * level, the attention span, an unknown key throwing, and a data path whose directory exists after
 * reading it. Each property touched is restored or cleared afterwards.
 */
package seed.minerva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class MinervaSettingsTest {

	@Test
	public void systemPropertyOrDefault() {
		String key = "minerva.logLevel";
		// clearProperty returns the earlier value, kept so the finally block can restore it.
		String given = System.clearProperty(key);
		try {
			assertEquals(0, MinervaSettings.getDbgLevel());
			System.setProperty(key, "3");
			assertEquals(3, MinervaSettings.getDbgLevel());
			assertEquals("3", MinervaSettings.instance().getProperty(key));
		} finally {
			if (given == null)
				System.clearProperty(key);
			else
				System.setProperty(key, given);
		}
		assertEquals(5000, MinervaSettings.getUserAttentionSpan());
		try {
			MinervaSettings.instance().getProperty("minerva.no.such.key");
			fail();
		} catch (RuntimeException expected) {
		}

		File dir = new File(System.getProperty("java.io.tmpdir"), "minerva-settings-test");
		System.setProperty("minerva.data.path", dir.getPath());
		try {
			assertEquals(dir.getPath(), MinervaSettings.getDataPath());
			assertTrue(dir.isDirectory());
		} finally {
			System.clearProperty("minerva.data.path");
			// File.delete removes a directory only when it is empty.
			dir.delete();
		}
	}
}
