/*
 * Posts mobile data to mobile/apm/data and reads the state the agent answers with, then runs
 * MobileAPMDataProcessor by hand to push queued data and apply the mobileInstructions the server
 * returns. start runs DataProcessor once and waits for a first pushmobileapmdata, because the
 * mobile processor begins only after that. reset drains the queue, restores the server data and
 * replays ADDUPDATE and MANAGE for MOBILE_KEY, so each test starts with the monitor managed. All
 * tests share the agent's static queue and settings.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.mobileapm.server.datahandler.MobileAPMDataProcessor;
import com.calvodex.appmanager.mobileapm.server.servlets.MobileAPMDataServlet;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobileAPMTest
{
	/**
	 * The body the agent accepts for MOBILE_KEY; the value launchMs 420 is searched for in the
	 * pushed text.
	 */
	private static final String BODY = "{\"config\":{\"appKey\":\"" + MOBILE_KEY + "\"},\"metrics\":{\"launchMs\":420}}";

	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
		// the mobile processor is started once AppManager reports a mobile monitor, at start or in
		// a push answer; its first run fetches the mobile config and pushes
		new DataProcessor().run();
		waitFor(() -> receivedCount("pushmobileapmdata") > 0);
	}

	@AfterEach
	void reset() throws Exception
	{
		// The return value is dropped; the call is made so that the next test's queue holds only
		// its own posts, which the size check of 1 relies on.
		MobileAPMDataServlet.getDatametricsQueue();
		resetData();
		JSONObject monitors = new JSONObject(java.nio.file.Files.readString(DATA_FILE)).getJSONObject("mobileMonitors");
		// ADDUPDATE takes the mobileMonitors object from DATA_FILE and MANAGE lists MOBILE_KEY,
		// undoing the UNMANAGE, DELETE and stopped states that tests leave behind.
		changeData(d -> d.getJSONObject("mobileInstructions").put("ADDUPDATE", monitors).put("MANAGE", new JSONArray().put(MOBILE_KEY)));
		new MobileAPMDataProcessor().run();
		// Reset again so the next run does not apply these instructions a second time.
		resetData();
	}

	private static String state(String body) throws Exception
	{
		return new JSONObject(post(agentUrl("mobile/apm/data"), body).body()).getString("state");
	}

	@Test
	void mobileDataIsAcceptedThroughTheMobileEngine() throws Exception
	{
		assertEquals("ACTIVE", state(BODY));
		assertEquals(1, MobileAPMDataServlet.getDatametricsQueue().size());
	}

	@Test
	void unknownMonitorsBadBodiesAndMissingBodiesGetTheirStates() throws Exception
	{
		assertEquals("DELETED", state("{\"config\":{\"appKey\":\"unknown\"}}"));
		// A body without config.appKey is answered like an unknown key. A JSON array gives ERROR,
		// and a GET with no body gives INVALID_REQUEST.
		assertEquals("DELETED", state("{}"));
		assertEquals("ERROR", state("[1]"));
		assertEquals("INVALID_REQUEST", new JSONObject(get(agentUrl("mobile/apm/data")).body()).getString("state"));
	}

	@Test
	void aFullQueueIsRefused() throws Exception
	{
		ExecutorService senders = Executors.newFixedThreadPool(8);
		List<Future<String>> states = new ArrayList<>();
		// All 10000 posts from 8 threads come back ACTIVE and the one after them is refused, so
		// the test expects the queue to take exactly 10000 records.
		for(int i = 0; i < 10000; i++)
		{
			states.add(senders.submit(() -> state(BODY)));
		}
		for(Future<String> answer : states)
		{
			assertEquals("ACTIVE", answer.get());
		}
		senders.shutdown();
		assertEquals("QUEUE_FULL", state(BODY));
	}

	@Test
	void pushSendsGeolocatedMobileDataAndAppliesInstructions() throws Exception
	{
		// The X-Forwarded-For address is the one geolocated; the push must name Germany for it.
		post(agentUrl("mobile/apm/data"), BODY, "X-Forwarded-For", "5.9.1.1");
		// The UNMANAGE in this answer is applied by the same run that pushes the data.
		changeData(d -> d.getJSONObject("mobileInstructions").put("UNMANAGE", new JSONArray().put(MOBILE_KEY)));
		new MobileAPMDataProcessor().run();
		String pushed = lastReceived("pushmobileapmdata");
		assertTrue(pushed.contains("\"launchMs\":420"));
		assertTrue(pushed.contains("\"country\":\"Germany\""));

		resetData();
		new MobileAPMDataProcessor().run();
		// After UNMANAGE is applied, the next push lists MOBILE_KEY mapped to MOB00001, in the
		// form the assert matches.
		assertTrue(lastReceived("pushmobileapmdata").contains("{" + MOBILE_KEY + "=MOB00001}"));
		// DELETE makes the servlet answer DELETED; a later ADDUPDATE for the key, even with an
		// empty object, brings it back to ACTIVE.
		changeData(d -> d.getJSONObject("mobileInstructions").put("MANAGE", new JSONArray().put(MOBILE_KEY)).put("DELETE", new JSONArray().put(MOBILE_KEY)));
		new MobileAPMDataProcessor().run();
		assertEquals("DELETED", state(BODY));

		changeData(d -> d.getJSONObject("mobileInstructions").put("DELETE", new JSONArray()).put("ADDUPDATE", new JSONObject().put(MOBILE_KEY, new JSONObject())));
		new MobileAPMDataProcessor().run();
		assertEquals("ACTIVE", state(BODY));
	}

	@Test
	void unreachableAppManagerStopsMobileCollection() throws Exception
	{
		// With the server stopped, a run makes the servlet answer DCSTOPPED and makes the next
		// push URL end in fetchall=true. The restart sits in finally so later tests get a server
		// even if an assert fails.
		standIn.stop();
		try
		{
			new MobileAPMDataProcessor().run();
			assertEquals("DCSTOPPED", state(BODY));
			assertTrue(Constants.getPushMobileAPMDataUrl().endsWith("&fetchall=true"));
		}
		finally
		{
			restartStandIn();
		}
		// One run against the restarted server is enough for data to be accepted again.
		new MobileAPMDataProcessor().run();
		assertEquals("ACTIVE", state(BODY));
	}
}
