/*
 * Checks the state the agent leaves after startAgent: the HTTP port moved off configuredHttpPort
 * and written to awsadapterconf.properties, plain keys encrypted in the conf files, first-start
 * times recorded by METrackerUtil, and the web console address logged. All tests read the one
 * started agent, and none restarts it.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.metrack.METrackerUtil;
import com.calvodex.appmanager.rum.server.util.Constants;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartServerTest
{
	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
	}

	@Test
	void startMovesATakenPortServesAndPushes() throws Exception
	{
		int port = Constants.getRUMAgentHTTPPort();
		// The configured port is taken, so start picks another one and records it as
		// webserver.port.
		assertNotEquals(configuredHttpPort, port);
		assertEquals(String.valueOf(port), readProps(HOME + "/conf/awsadapterconf.properties").getProperty("webserver.port"));
		assertTrue(log().contains("RUM Agent Started Successfully!"));
		assertEquals(200, get(agentUrl("")).statusCode());
		// the scheduled data processor fetched the config and pushed the file an earlier run left
		assertTrue(Constants.getInit_dc());
		// 0001 is the first file the server received; it holds the data an earlier run left, sent
		// by the first push.
		assertTrue(Files.readString(RECEIVED.resolve("0001-pushrumdata.txt")).contains("http://earlier-run/"));
	}

	@Test
	void plainKeysAreEncryptedInTheConfFilesAndReadBack() throws Exception
	{
		Properties props = readProps(APPSERVER_CONF);
		assertNull(props.getProperty("apm.apikey"));
		// The encrypted value must not contain the key in plain text.
		assertFalse(props.getProperty("apm.apikey.encrypted").contains(APIKEY));
		Properties keystore = readProps(HOME + "/conf/sslcerts/rumagent.properties");
		assertNull(keystore.getProperty("keypass"));
		assertNotNull(keystore.getProperty("encryptedkeypass"));

		Constants.initAppServerProps();
		assertEquals(APIKEY, Constants.getApmApikey());
	}

	@Test
	void firstStartIsRecordedForUsageData() throws Exception
	{
		Properties installTimes = METrackerUtil.getFirstStartupDetails();
		// The end time must not be before the start time.
		assertTrue(Long.parseLong(installTimes.getProperty("rumFirstStartupEndTime")) >= Long.parseLong(installTimes.getProperty("rumFirstStartupTime")));
		assertNotNull(installTimes.getProperty("apmFirstConnectivityTime"));
		// Once recorded, the start no longer counts as a first startup.
		assertFalse(METrackerUtil.isFirstStartup());
	}

	@Test
	void webConsoleLaunchIsLoggedWithoutADesktop() throws Exception
	{
		assertTrue(log().contains("Web console is at :: http://localhost:" + Constants.getRUMAgentHTTPPort() + "/"));
	}
}
