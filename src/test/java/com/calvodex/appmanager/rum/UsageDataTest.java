/*
 * Checks that RUMMETrackdataPusher pushes usage data only while the server's COLLECTMETRACKDATA
 * flag allows it, and that the first connectivity time is set only once. A DataProcessor run reads
 * the flag before each pusher run. reset restores the server data and runs DataProcessor again, so
 * the flag is back on for the next test.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.metrack.METrackerUtil;
import com.calvodex.appmanager.rum.metrack.RUMMETrackdataPusher;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UsageDataTest
{
	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
	}

	@AfterEach
	void reset() throws Exception
	{
		resetData();
		new DataProcessor().run();
	}

	@Test
	void usageDataIsPushedOnlyWhileAppManagerCollectsIt() throws Exception
	{
		new DataProcessor().run();
		int before = receivedCount("pushmetrackdata");
		new RUMMETrackdataPusher().run();
		assertTrue(receivedCount("pushmetrackdata") > before);
		String pushed = lastReceived("pushmetrackdata");
		assertTrue(pushed.contains(APIKEY));
		assertTrue(pushed.contains("\"rumFirstStartupTime\":\"" + METrackerUtil.getFirstStartupDetails().getProperty("rumFirstStartupTime") + "\""));

		// The flag is switched off in the server data and read by DataProcessor; after that the
		// pusher sends nothing.
		changeData(d -> d.put("COLLECTMETRACKDATA", "false"));
		new DataProcessor().run();
		int whileOff = receivedCount("pushmetrackdata");
		new RUMMETrackdataPusher().run();
		assertEquals(whileOff, receivedCount("pushmetrackdata"));
	}

	@Test
	void theFirstAppManagerConnectionIsKept() throws Exception
	{
		String first = METrackerUtil.getFirstStartupDetails().getProperty("apmFirstConnectivityTime");
		new DataProcessor().run();
		// A later time set after a connection must not replace the stored first time.
		METrackerUtil.setApmConnectivityTime(System.currentTimeMillis() + 1000);
		assertEquals(first, METrackerUtil.getFirstStartupDetails().getProperty("apmFirstConnectivityTime"));
	}
}
