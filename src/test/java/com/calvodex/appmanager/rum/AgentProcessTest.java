/*
 * Each test copies home/ into its own folder, points the copy at free ports, starts a main class
 * in a separate JVM with its output sent to console.txt, and waits until the agent log shows the
 * web console address. One test then stops the process and inspects what shutdown wrote; the other
 * expects an exit code after OutOfMemoryErrors.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.server.startup.StartServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Jobs that end the process run the agent in a child JVM, with no API key, in its own copy of home/.
 */
class AgentProcessTest
{
	private File home;
	private int port;

	private Process startChild(String mainClass, String oomCount) throws Exception
	{
		// One folder per main class, for example target/child-home-StartServer; it is wiped first
		// so no lock or log from an earlier run remains.
		home = PROJECT.resolve("target/child-home-" + mainClass.substring(mainClass.lastIndexOf('.') + 1)).toFile();
		FileUtils.deleteDirectory(home);
		FileUtils.copyDirectory(PROJECT.resolve("home").toFile(), home);
		port = freePort();
		int httpsPort = freePort();
		writeProps(home + "/conf/awsadapterconf.properties", p -> p.setProperty("webserver.port", String.valueOf(port)));
		writeProps(home + "/conf/sslservers.properties", p -> p.setProperty("rumagent", httpsPort + ",www.vendor.example,0"));
		writeProps(home + "/conf/AppServer.properties", p -> p.setProperty("apm.rum.oom.restart.count", oomCount));
		String classpath = String.join(File.pathSeparator, PROJECT.resolve("target/classes").toString(),
				PROJECT.resolve("target/test-classes").toString(), PROJECT.resolve("target/lib/*").toString());
		// Headless makes LaunchWebConsole log its address instead of opening a browser, and that
		// logged line serves as the readiness signal.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dserver.home=" + home, "-cp", classpath, mainClass).directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "console.txt")).start();
		waitFor(() -> childLog().contains("Web console is at"));
		return child;
	}

	private String childLog() throws Exception
	{
		File log = new File(home, "logs/rumagent.log");
		// Empty text before the log exists keeps waitFor polling.
		return log.exists() ? Files.readString(log.toPath()) : "";
	}

	@Test
	void withoutAKeyCollectionStopsAndShutdownKeepsTheQueuedData() throws Exception
	{
		Process child = startChild(StartServer.class.getName(), "5");
		try
		{
			assertTrue(new File(home, "rum.lck").exists());
			assertTrue(childLog().contains("RUM API Key is invalid"));
			assertEquals("//INVALID KEY", get("http://localhost:" + port + "/RUMScript.js?appKey=" + WEB_KEY).body());
			post("http://localhost:" + port + "/rum/data", "{\"configInfo\":{\"appKey\":\"" + WEB_KEY + "\"},\"pageInfo\":{\"url\":\"http://shop/shutdown\"}}");
		}
		finally
		{
			// The checks below need the agent's shutdown to have run: the posted entry written to
			// DataMetrics.txt, the lock file removed and the shutdown line logged.
			child.destroy();
			assertTrue(child.waitFor(30, TimeUnit.SECONDS));
		}
		assertTrue(Files.readString(new File(home, "Metrics/DataMetrics.txt").toPath()).contains("http://shop/shutdown"));
		assertFalse(new File(home, "rum.lck").exists());
		assertTrue(childLog().contains("Shutdown Agent called!"));
	}

	@Test
	void theConfiguredCountOfOutOfMemoryErrorsEndsTheAgentWithCode100() throws Exception
	{
		Process child = startChild(OomChild.class.getName(), "2");
		child.getOutputStream().write('\n');
		child.getOutputStream().flush();
		assertTrue(child.waitFor(30, TimeUnit.SECONDS));
		// With the restart count set to 2, the second OutOfMemoryError within the configured
		// window ends the JVM with OOM_EXIT_CODE, expected here to be 100.
		assertEquals(100, child.exitValue());
		assertTrue(childLog().contains("2 OutOfMemoryErrors within 30 minutes"));
	}
}
