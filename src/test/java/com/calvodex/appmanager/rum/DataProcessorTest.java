/*
 * Drives the running agent through DataProcessor.run by editing the instructions and answers
 * AppManagerStandIn returns, then checks the script the agent serves, the pushed request recorded
 * on disk, the metrics files and the log. All tests share one agent, so each one ends by restoring
 * the monitor's managed state.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataProcessorTest
{
	private static final String NEW_KEY = "0123456789abcdef0123456789abcdefWEB00002";

	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
	}

	@AfterEach
	void reset() throws Exception
	{
		// Order matters: MANAGE and STARTDC for WEB_KEY are pushed once, so the agent serves its
		// script again whatever the test did, and then the plain data comes back for the next
		// test.
		resetData();
		changeData(d -> d.getJSONObject("instructions").put("MANAGE", new JSONArray().put(WEB_KEY)).put("STARTDC", new JSONArray().put(WEB_KEY)));
		new DataProcessor().run();
		resetData();
	}

	/**
	 * The body is the script itself, or // followed by the reason it is not served.
	 */
	private static String script(String key) throws Exception
	{
		return get(agentUrl("RUMScript.js?appKey=" + key)).body();
	}

	private static void setInstruction(String name, Object value) throws Exception
	{
		changeData(d -> d.getJSONObject("instructions").put(name, value));
	}

	@Test
	void pushSendsGeolocatedDataGroupedByKey() throws Exception
	{
		// The forwarded address is what the agent geolocates; the country asserted below comes
		// from the geolocation answer for it.
		post(agentUrl("rum/data"), "{\"configInfo\":{\"appKey\":\"" + WEB_KEY + "\"},\"pageInfo\":{\"url\":\"http://shop/push\"}}", "X-Forwarded-For", "8.8.8.8");
		post(agentUrl("rum/trace"), "{\"configInfo\":{\"appKey\":\"" + WEB_KEY + "\"},\"resources\":[]}");
		new DataProcessor().run();

		String pushed = lastReceived("pushrumdata");
		assertTrue(pushed.contains("name=\"apikey\""));
		String dataPart = pushed.substring(pushed.indexOf("filename=\"DataMetrics.txt\""));
		// The DataMetrics part's JSON runs from its first { to the next multipart boundary line.
		JsonObject data = JsonParser.parseString(dataPart.substring(dataPart.indexOf('{'), dataPart.indexOf("\r\n--"))).getAsJsonObject();
		JsonObject session = data.getAsJsonArray(WEB_KEY).get(0).getAsJsonObject().getAsJsonObject("sessionInfo");
		assertEquals("United States", session.get("country").getAsString());
		// The address is used for the lookup but not sent on.
		assertFalse(session.has("ipAddress"));
		assertFalse(pushed.contains("__clientIp"));
		assertTrue(pushed.contains("filename=\"TraceMetrics.txt\""));
		// A normal push deletes both metrics files once they are sent.
		assertFalse(new File(Constants.DATA_FILE).exists());
		assertFalse(new File(Constants.TRACE_FILE).exists());
	}

	@Test
	void unmanageAndManageSwitchTheScriptAndAreReported() throws Exception
	{
		setInstruction("UNMANAGE", new JSONArray().put(WEB_KEY));
		new DataProcessor().run();
		assertEquals("//" + Constants.UNMANAGED_MONITOR, script(WEB_KEY));

		// With the instruction gone, the next push includes WEB_KEY in what it reports.
		resetData();
		new DataProcessor().run();
		assertTrue(lastReceived("pushrumdata").contains("{" + WEB_KEY + "=WEB00001}"));
		setInstruction("MANAGE", new JSONArray().put(WEB_KEY));
		new DataProcessor().run();
		assertTrue(script(WEB_KEY).startsWith("var APMRUM"));
	}

	@Test
	void maintenanceStopsAndStartDcResumes() throws Exception
	{
		setInstruction("UNDERMAINTENANCE", new JSONArray().put(WEB_KEY));
		new DataProcessor().run();
		assertEquals("//" + Constants.UNMANAGED_MONITOR, script(WEB_KEY));
		resetData();
		new DataProcessor().run();
		assertTrue(lastReceived("pushrumdata").contains("name=\"UNDER_MAINTENANCE\""));
		setInstruction("STARTDC", new JSONArray().put(WEB_KEY));
		new DataProcessor().run();
		assertTrue(script(WEB_KEY).startsWith("var APMRUM"));
	}

	@Test
	void addUpdateAndDeleteChangeTheServedMonitors() throws Exception
	{
		setInstruction("ADDUPDATE", new JSONObject().put(NEW_KEY, new JSONObject().put("appName", "Added")));
		new DataProcessor().run();
		assertTrue(script(NEW_KEY).contains("\"appName\":\"Added\""));
		// ADDUPDATE is emptied first, so the same run does not add NEW_KEY back while deleting it.
		setInstruction("ADDUPDATE", new JSONObject());
		setInstruction("DELETE", new JSONArray().put(NEW_KEY));
		new DataProcessor().run();
		assertEquals("//KEY NOT FOUND", script(NEW_KEY));
	}

	@Test
	void entriesPastTheMetricsLimitAreDroppedAndCounted() throws Exception
	{
		int limit = Constants.getDataMetricsLimit();
		// With a limit of 2, WEB_KEY has 3 entries, of which 2 are kept and 1 is dropped and
		// logged; NEW_KEY keeps its 1; the entry without configInfo joins no group, so 2 groups
		// remain.
		Constants.setDataMetricsLimit(2);
		try
		{
			ConcurrentLinkedQueue<JsonObject> queue = new ConcurrentLinkedQueue<JsonObject>();
			for(String key : new String[] {WEB_KEY, WEB_KEY, WEB_KEY, NEW_KEY, "bad"})
			{
				queue.add(JsonParser.parseString(key.equals("bad") ? "{}" : "{\"configInfo\":{\"appKey\":\"" + key + "\"}}").getAsJsonObject());
			}
			JsonObject grouped = JsonParser.parseString(new DataProcessor().getJsonData(queue)).getAsJsonObject();
			assertEquals(2, grouped.getAsJsonArray(WEB_KEY).size());
			assertEquals(1, grouped.getAsJsonArray(NEW_KEY).size());
			assertEquals(2, grouped.size());
			assertTrue(log().contains("For the Key: " + WEB_KEY + ", Total requests received: 3 :: Total requests dropped: 1"));
		}
		finally
		{
			// The limit lives in shared static state, so it is restored even when an assertion
			// fails.
			Constants.setDataMetricsLimit(limit);
		}
	}

	@Test
	void unreachableAppManagerStopsCollectionAndAsksForAllOnTheNextPush() throws Exception
	{
		// With nothing listening on the AppManager port, one push stops collection, changes the
		// script and the console status, and makes the next push ask for everything; a push after
		// the restart clears both.
		standIn.stop();
		try
		{
			new DataProcessor().run();
			assertTrue(Constants.isRum_stop_datacollection());
			assertEquals("//" + Constants.APPMANGER_NOT_REACHABLE, script(WEB_KEY));
			String console = get(agentUrl("")).body();
			assertTrue(console.contains("<td>failed</td>") && console.contains("<td>" + Constants.APPMANGER_NOT_REACHABLE + "</td>"));
			assertTrue(Constants.getPushRUMDataUrl().endsWith("&fetchall=true"));
		}
		finally
		{
			restartStandIn();
		}
		new DataProcessor().run();
		assertFalse(Constants.isRum_stop_datacollection());
		assertTrue(Constants.getPushRUMDataUrl().endsWith("&fetchall=false"));
	}

	@Test
	void aFailureAnswerStopsCollectionWithItsMessage() throws Exception
	{
		// The data file's apikey no longer matches the configured one, and the answer's failure
		// message becomes the script body.
		changeData(d -> d.put("apikey", "another-key"));
		new DataProcessor().run();
		assertEquals("//INVALID API KEY", script(WEB_KEY));
		resetData();
		new DataProcessor().run();
		assertTrue(script(WEB_KEY).startsWith("var APMRUM"));
	}

	@Test
	void demoSetupKeepsAndResendsTheMetricsFiles() throws Exception
	{
		writeProps(APPSERVER_CONF, p -> p.setProperty("apm.rum.demo", "true"));
		// initAppServerProps reloads the file, so the demo flag takes effect without a restart.
		Constants.initAppServerProps();
		try
		{
			post(agentUrl("rum/data"), "{\"configInfo\":{\"appKey\":\"" + WEB_KEY + "\"},\"pageInfo\":{\"url\":\"http://shop/demo\"}}");
			new DataProcessor().run();
			// Two runs: the file survives the first push and its entry is sent again.
			new DataProcessor().run();
			assertTrue(new File(Constants.DATA_FILE).exists());
			assertTrue(lastReceived("pushrumdata").contains("http://shop/demo"));
		}
		finally
		{
			writeProps(APPSERVER_CONF, p -> p.setProperty("apm.rum.demo", "false"));
			Constants.initAppServerProps();
			// One normal push after turning demo off sends and deletes the kept file.
			new DataProcessor().run();
		}
		assertFalse(new File(Constants.DATA_FILE).exists());
	}

	@Test
	void everyPushLogsStatsAndEveryThirtiethTheFullStats() throws Exception
	{
		// split gives one more piece than there are matches, so the difference in length counts
		// new full-stats lines.
		int before = log().split("Max hits recorded").length;
		for(int i = 0; i < 30; i++)
		{
			new DataProcessor().run();
		}
		// Thirty runs add exactly one full-stats line, while the heap line appears on every run.
		assertEquals(before + 1, log().split("Max hits recorded").length);
		assertTrue(log().contains("Heap used (MB)"));
	}
}
