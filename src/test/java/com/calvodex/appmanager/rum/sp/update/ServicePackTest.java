/*
 * Runs the service-pack plug-ins RUMUMPreInvoke and RUMPostInstallerProcess against a copy of the
 * project home under target/sp-test-home, made fresh for each test. Tests set the installed
 * version in About.properties, add files, call install with the home and mode, and check the
 * return codes and the files left. The pre-install returns 1 to go on and 2 to refuse; it refuses
 * a missing About file, versions 3.8, 3.9 and 4.8, a rum.lck file and a 32-bit JVM. The
 * post-install adds new settings to AppServer.properties, keeps a backup, sets the access log
 * exclusions and moves the wrapper and JRE folders.
 */
package com.calvodex.appmanager.rum.sp.update;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-ins run as the update manager runs them: the pre-install check, then, on 1, the
 * post-install steps, both with the home folder and the mode in their Properties.
 */
class ServicePackTest
{
	/**
	 * server.home lies two levels below the project folder, so its grandparent is the project
	 * root.
	 */
	private static final Path PROJECT = Paths.get(System.getProperty("server.home")).getParent().getParent();
	private File home;

	@BeforeEach
	void copyHome() throws Exception
	{
		home = PROJECT.resolve("target/sp-test-home").toFile();
		// Deleted first so that files from the previous test's install are gone.
		FileUtils.deleteDirectory(home);
		FileUtils.copyDirectory(PROJECT.resolve("home").toFile(), home);
	}

	private void about(String version, String build) throws Exception
	{
		Files.writeString(new File(home, "conf/About.properties").toPath(), "apm.rum.build.version=" + version + "\napm.rum.buildnumber=" + build + "\n");
	}

	private Properties props()
	{
		Properties props = new Properties();
		props.setProperty("home", home.getPath());
		// Every call in these tests passes mode false.
		props.setProperty("mode", "false");
		return props;
	}

	private File file(String path) throws Exception
	{
		File file = new File(home, path);
		// Creates an empty file and any missing parent folders; an existing file is left as it is.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	private Properties load(String path) throws Exception
	{
		Properties props = new Properties();
		try(FileInputStream in = new FileInputStream(new File(home, path)))
		{
			props.load(in);
		}
		return props;
	}

	private int preInstall()
	{
		return new RUMUMPreInvoke().install(props());
	}

	@Test
	void anOlderInstallPassesAndThePostInstallUpdatesIt() throws Exception
	{
		about("4.7", "407");
		Files.writeString(new File(home, "conf/AppServer.properties").toPath(), "apm.host=apm.local\napm.rum.max.page.errors=20\n");
		file("StartServer.bat");
		file("linux_wrapper/rum_wrapper.shconf");
		file("linux_wrapper/installService.sh");
		file("jre_17_0_19_ppm/linux_64bit/jre/release");

		PrePostProcessInterface preInstall = new RUMUMPreInvoke();
		// Both the check and the post-install return 1 on success.
		assertEquals(1, preInstall.install(props()));
		assertEquals(1, new RUMPostInstallerProcess().install(props()));

		Properties appServer = load("conf/AppServer.properties");
		assertEquals("20", appServer.getProperty("apm.rum.max.page.errors"));
		// Missing keys are added with defaults, while a set value such as 20 and unrelated keys
		// such as apm.host are kept.
		assertEquals("300000", appServer.getProperty("apm.rum.inactivity.timeout.ms"));
		assertEquals("5", appServer.getProperty("apm.rum.oom.restart.count"));
		assertEquals("apm.local", appServer.getProperty("apm.host"));
		// The copy in backup_408 is the file before the update, without the new inactivity key.
		assertNull(load("conf/backup/backup_408/AppServer.properties").getProperty("apm.rum.inactivity.timeout.ms"));
		assertEquals("com.calvodex.appmanager.rum.server.startup.RUMWebEngineLoader", load("conf/awsadapterconf.properties").getProperty("engineloader"));
		// StartServer.bat is removed and StartServer.sh is present; the linux_wrapper files are
		// moved to bin and made executable, and the JRE folders are gone.
		assertFalse(new File(home, "StartServer.bat").exists());
		assertTrue(new File(home, "StartServer.sh").exists());
		assertTrue(new File(home, "bin/rum_wrapper.shconf").canExecute());
		assertTrue(new File(home, "bin/installService.sh").canExecute());
		assertFalse(new File(home, "linux_wrapper").exists());
		assertFalse(new File(home, "jre_17_0_19_ppm").exists());
		assertFalse(new File(home, "jre_17_0_19_new").exists());
	}

	@Test
	void theAccessLogExclusionIsAddedWhenMissingAndACustomOneIsKept() throws Exception
	{
		about("4.7", "407");
		Files.writeString(new File(home, "conf/awsadapterconf.properties").toPath(), "webserver.port=7070\n");
		new RUMPostInstallerProcess().install(props());
		// With no exclusion key, the script and intake paths are added; an existing value, even
		// one naming a single path, is kept.
		assertEquals("RUMScript.js,rum/data,rum/trace,mobile/apm/data", load("conf/awsadapterconf.properties").getProperty("accesslogexcludedurls"));

		Files.writeString(new File(home, "conf/awsadapterconf.properties").toPath(), "accesslogexcludedurls=rum/data\n");
		new RUMPostInstallerProcess().install(props());
		assertEquals("rum/data", load("conf/awsadapterconf.properties").getProperty("accesslogexcludedurls"));
	}

	@Test
	void anUnreadableAppServerFileIsLeftAsItIs() throws Exception
	{
		about("4.7", "407");
		// The backslashes in the log folder are escapes in Properties format, and the post-install
		// leaves this file byte for byte.
		String appServer = "apm.host=apm.local\napm.rum.log.dir=C:\\users\\rum\n";
		Files.writeString(new File(home, "conf/AppServer.properties").toPath(), appServer);
		new RUMPostInstallerProcess().install(props());
		assertEquals(appServer, Files.readString(new File(home, "conf/AppServer.properties").toPath()));
	}

	@Test
	void anOlderBuildGetsTheJre17FolderMovedIn() throws Exception
	{
		// From 4.6 the post-install leaves a jre_17_0_19_new folder with a release file and
		// removes the jre_17_0_19_ppm folder.
		about("4.6", "406");
		file("jre_17_0_19_ppm/linux_64bit/jre/release");
		file("jre_17_0_19_ppm/windows_64bit/jre/release");
		assertEquals(1, preInstall());
		new RUMPostInstallerProcess().install(props());
		assertTrue(new File(home, "jre_17_0_19_new/release").exists());
		assertFalse(new File(home, "jre_17_0_19_ppm").exists());
	}

	@Test
	void aRunningAgentStopsTheInstallAndChangesNothing() throws Exception
	{
		about("4.7", "407");
		// A rum.lck file in home makes the check refuse with this message, and no file is changed.
		file("rum.lck");
		String appServer = Files.readString(new File(home, "conf/AppServer.properties").toPath());
		assertEquals(2, preInstall());
		assertEquals("RUM Agent seems to be running. Please shutdown and install the service pack.", new RUMUMPreInvoke().getErrorMsg());
		assertEquals(appServer, Files.readString(new File(home, "conf/AppServer.properties").toPath()));
	}

	@Test
	void versionGatesRefuseUnknownOldSameAndNewerBuilds() throws Exception
	{
		// Without About.properties the version is unknown and the check refuses.
		new File(home, "conf/About.properties").delete();
		assertEquals(2, preInstall());
		for(String version : new String[] {"3.8", "3.9", "4.8"})
		{
			about(version, "400");
			assertEquals(2, preInstall(), version);
		}
		// 4.0 is accepted where 3.9 was refused.
		about("4.0", "400");
		assertEquals(1, preInstall());
	}

	@Test
	void aThirtyTwoBitJvmIsRefused() throws Exception
	{
		about("4.7", "407");
		String model = System.getProperty("sun.arch.data.model");
		// The check reads sun.arch.data.model, so setting it to 32 is enough to trigger the
		// refusal; finally puts the old value back.
		System.setProperty("sun.arch.data.model", "32");
		try
		{
			assertEquals(2, preInstall());
		}
		finally
		{
			System.setProperty("sun.arch.data.model", model);
		}
	}
}
