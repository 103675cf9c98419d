package seed.minerva;

/**
 * A named set of settings. The settings are Java system properties, so a run sets any
 * key with -Dkey=value on the java command line.
 */
public class SettingsManager {

	protected String name;

	public SettingsManager(String name) {
		this.name = name;
	}

	/** The value of key; throws if it is not set. */
	public String getProperty(String key) {
		String value = System.getProperty(key);
		if (value == null)
			throw new MinervaRuntimeException("Setting '" + key + "' of the " + name + " settings is not set.");
		return value;
	}

	/** The value of key, or defaultValue if it is not set. */
	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
