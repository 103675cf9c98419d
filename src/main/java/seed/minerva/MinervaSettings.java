package seed.minerva;

import java.io.File;

public class MinervaSettings extends SettingsManager
{
private static MinervaSettings instance;

	protected MinervaSettings()
	{
		super("minerva");
	}
	
	public static MinervaSettings instance()
	{
		if (instance == null)
			instance = new MinervaSettings();
		return instance;
	}
	
	public static String getTestsOutputPath()
	{
		String outPath = instance().getProperty("Tests.OutputPath", 
			System.getProperty("java.io.tmpdir") + "/minerva/tests/");
		outPath += "/";
		new File(outPath).mkdirs(); // Make sure the dir exist for use in tests.
		return outPath;
	}
	
	public static String getAppsOutputPath()
	{
		String outPath = instance().getProperty("minerva.apps.resultpath", System.getProperty("java.io.tmpdir") + "/minera/results/");
		outPath += "/";
		new File(outPath).mkdirs(); // Make sure the dir exists.
		return outPath;
	}
	
	public static int getDbgLevel()
	{
		return Integer.parseInt(instance().getProperty("minerva.logLevel", "0"));
	}
	
	/** Get the desired maximum duration of notifications intended only for the user to read 
	 *    (as opposed to notifications/logging messages used for automated systems). 
	 */
	public static int getUserAttentionSpan()
	{
		return Integer.parseInt(instance().getProperty("minerva.user.attentionSpanMilisecs", "5000"));
	}
	
	/** Get the (local) path of the folder where minerva-related data------outside of  local cache------is kept. */
	public static String getDataPath()
	{
		String outPath = instance().getProperty("minerva.data.path", System.getProperty("java.io.tmpdir") + "/minerva-data/");
		new File(outPath).mkdirs(); // Make sure the dir exists.
		return outPath;
	}
}
