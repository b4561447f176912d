/*
 * Checks what Constants.initAppServerProps does with AppServer.properties: it exchanges a one-time
 * token for the API key, clamps out-of-range values and writes them back, and removes obsolete
 * keys. keep saves the file's properties before each test, and restore writes them back and
 * rereads them, so a test may change any key. The last test covers setSystemPropertiesAtStartup,
 * which sets only listed keys from StartupSystemProperties.properties and logs the others.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.server.util.Constants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest
{
	/**
	 * The properties as they stood before the current test; JUnit makes a new instance for each
	 * test by default.
	 */
	private Properties original;

	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
	}

	@BeforeEach
	void keep() throws Exception
	{
		original = readProps(APPSERVER_CONF);
	}

	@AfterEach
	void restore() throws Exception
	{
		writeProps(APPSERVER_CONF, p -> {
			// Cleared first so keys a test added, such as token, do not remain.
			p.clear();
			p.putAll(original);
		});
		Constants.initAppServerProps();
	}

	@Test
	void oneTimeTokenIsExchangedForTheKey() throws Exception
	{
		writeProps(APPSERVER_CONF, p -> {
			p.remove("apm.apikey.encrypted");
			// The server accepts this token and answers with APIKEY, which is then stored
			// encrypted while the token is removed.
			p.setProperty("token", "standin-token-1");
		});
		Constants.initAppServerProps();
		assertEquals(APIKEY, Constants.getApmApikey());
		Properties props = readProps(APPSERVER_CONF);
		assertNull(props.getProperty("token"));
		assertNotNull(props.getProperty("apm.apikey.encrypted"));
	}

	@Test
	void aRefusedTokenLeavesNoKeyAndKeepsTheToken() throws Exception
	{
		writeProps(APPSERVER_CONF, p -> {
			p.remove("apm.apikey.encrypted");
			p.setProperty("token", "wrong-token");
		});
		Constants.initAppServerProps();
		// A refused token leaves no key, and the token stays in the file.
		assertNull(Constants.getApmApikey());
		assertEquals("wrong-token", readProps(APPSERVER_CONF).getProperty("token"));
	}

	@Test
	void outOfRangeSettingsAreClampedAndObsoleteKeysDropped() throws Exception
	{
		writeProps(APPSERVER_CONF, p -> {
			// Each value lies past one end of its range: count 0 becomes 5, duration 5000 becomes
			// 1440, page errors 500 become 50 and inactivity 10 becomes 300000, in memory and in
			// the file.
			p.setProperty("apm.rum.oom.restart.count", "0");
			p.setProperty("apm.rum.oom.restart.duration.minutes", "5000");
			p.setProperty("apm.rum.max.page.errors", "500");
			p.setProperty("apm.rum.inactivity.timeout.ms", "10");
			p.setProperty("apm.rum.version", "4.0");
			p.setProperty("apm.rum.isHttps", "true");
		});
		Constants.initAppServerProps();
		assertEquals(5, Constants.getOomeCount());
		assertEquals(1440, Constants.getOomeDuration());
		assertEquals(50, Constants.getMaxPageErrors());
		assertEquals(300000, Constants.getInactivityTimeoutMs());
		Properties props = readProps(APPSERVER_CONF);
		assertEquals("5", props.getProperty("apm.rum.oom.restart.count"));
		assertEquals("1440", props.getProperty("apm.rum.oom.restart.duration.minutes"));
		assertEquals("50", props.getProperty("apm.rum.max.page.errors"));
		assertEquals("300000", props.getProperty("apm.rum.inactivity.timeout.ms"));
		assertFalse(props.containsKey("apm.rum.version"));
		assertFalse(props.containsKey("apm.rum.isHttps"));
	}

	@Test
	void upperOomCountIsClamped() throws Exception
	{
		writeProps(APPSERVER_CONF, p -> p.setProperty("apm.rum.oom.restart.count", "101"));
		Constants.initAppServerProps();
		assertEquals(100, Constants.getOomeCount());
	}

	@Test
	void onlyWhitelistedStartupPropertiesAreSet() throws Exception
	{
		Path file = Paths.get(HOME, "conf", "StartupSystemProperties.properties");
		String tmpdir = System.getProperty("java.io.tmpdir");
		// Backslashes are turned into slashes because Properties reads a backslash as an escape.
		Files.writeString(file, "java.io.tmpdir=" + tmpdir.replace("\\", "/") + "\nrum.test.not.listed=yes\n");
		try
		{
			// Cleared so that the assert shows the value came from the file and not from the JVM's
			// own setting.
			System.clearProperty("java.io.tmpdir");
			Constants.setSystemPropertiesAtStartup();
			assertEquals(tmpdir, System.getProperty("java.io.tmpdir"));
			assertNull(System.getProperty("rum.test.not.listed"));
			assertTrue(log().contains("System Property Not Whitelisted : rum.test.not.listed : yes"));
		}
		finally
		{
			// The property is restored and the file deleted whatever the outcome.
			System.setProperty("java.io.tmpdir", tmpdir);
			Files.delete(file);
		}
	}
}
