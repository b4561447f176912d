/*
 * Checks how Util.getClientGeoLocationDetails fills a sessionInfo object from a client address,
 * under the settings geo.api.type and apm.rum.allow.private.ip. A test that changes settings
 * writes them to APPSERVER_CONF and calls Constants.initAppServerProps so the agent rereads them.
 * useSettings also calls updateGeoLocationAPIInCache, which the type 1 tests need. The resource
 * XML is read once in start and written back after every test, with type 0 and private addresses
 * refused, so neither file edits nor settings carry into the next test. The last test runs the
 * same lookup through DataProcessor.getJsonData.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.Util;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeolocationTest
{
	/**
	 * The geolocation API resource file under the agent home;
	 * geoApiUriMethodPutsTheAddressInTheUrl rewrites it, so its first text is kept in resources.
	 */
	private static final Path GEO_RESOURCES = Paths.get(HOME, "conf", "GeolocationAPIResources.xml");
	private static String resources;

	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
		resources = Files.readString(GEO_RESOURCES);
	}

	@AfterEach
	void restore() throws Exception
	{
		Files.writeString(GEO_RESOURCES, resources);
		writeProps(APPSERVER_CONF, p -> {
			p.setProperty("geo.api.type", "0");
			p.setProperty("apm.rum.allow.private.ip", "false");
		});
		// Without this reread the agent would keep the settings the test just used.
		Constants.initAppServerProps();
	}

	private static JsonObject locate(String ip)
	{
		JsonObject json = new JsonObject();
		Util.getClientGeoLocationDetails(ip, json);
		// Only the sessionInfo child that the lookup adds to the given object is returned.
		return json.getAsJsonObject("sessionInfo");
	}

	private static void useSettings(String geoApiType, String allowPrivateIp) throws Exception
	{
		writeProps(APPSERVER_CONF, p -> {
			p.setProperty("geo.api.type", geoApiType);
			p.setProperty("apm.rum.allow.private.ip", allowPrivateIp);
		});
		Constants.initAppServerProps();
		// Refreshes the cached API choice after the reread; the type 1 tests depend on both calls.
		Constants.updateGeoLocationAPIInCache();
	}

	@Test
	void staticTablesNameTheCountryOrOthers() throws Exception
	{
		assertEquals("Japan", locate("133.11.0.1").get("country").getAsString());
		JsonObject unknown = locate("9.9.9.9");
		assertEquals("Others", unknown.get("country").getAsString());
		// An address found in no table gets country Others and countryCode 0.
		assertEquals("0", unknown.get("countryCode").getAsString());
	}

	@Test
	void privateAddressesAreResolvedOnlyWhenAllowed() throws Exception
	{
		// With private addresses refused, which is the default, a 10.x address is not looked up
		// and the country stays empty.
		assertEquals("", locate("10.1.2.3").get("country").getAsString());
		useSettings("0", "true");
		assertEquals("Others", locate("10.1.2.3").get("country").getAsString());
	}

	@Test
	void geoApiParamMethodResolvesThroughTheApi() throws Exception
	{
		useSettings("1", "false");
		assertEquals(1, Constants.getGeoApiType());
		JsonObject session = locate("81.2.69.142");
		assertEquals("United Kingdom", session.get("country").getAsString());
		assertEquals("England", session.get("region").getAsString());
		assertEquals("ENG", session.get("regionCode").getAsString());
		assertEquals("Andrews & Arnold", session.get("isp").getAsString());
		// Under type 1, an address the API does not resolve gets an empty country, not the Others
		// the tables give.
		assertEquals("", locate("9.9.9.9").get("country").getAsString());
	}

	@Test
	void geoApiUriMethodPutsTheAddressInTheUrl() throws Exception
	{
		// Switches the resource from passing the address as a parameter to putting it in the path:
		// /geo becomes /geo/{query} and method param becomes uri.
		Files.writeString(GEO_RESOURCES, resources.replace("/geo\"", "/geo/{query}\"").replace("method=\"param\"", "method=\"uri\""));
		useSettings("1", "false");
		assertEquals("US", locate("8.8.8.8").get("countryCode").getAsString());
	}

	@Test
	void aMissingResourceFallsBackToTheStaticTables() throws Exception
	{
		// With type 7, getGeoApiType reports 0 and the static tables answer.
		useSettings("7", "false");
		assertEquals(0, Constants.getGeoApiType());
		assertEquals("United States", locate("8.8.8.8").get("country").getAsString());
	}

	@Test
	void rawAddressIsKeptOnlyForMonitorsThatTrackIt() throws Exception
	{
		// Only this key is marked trackIpAddress in RUMDataCache and WEB_KEY is not, so the two
		// queued records cover both cases.
		String trackingKey = "0123456789abcdef0123456789abcdefWEB00009";
		RUMDataCache.updateCache(new JSONObject().put(trackingKey, new JSONObject().put("trackIpAddress", true)));
		ConcurrentLinkedQueue<JsonObject> queue = new ConcurrentLinkedQueue<JsonObject>();
		for(String key : new String[] {trackingKey, WEB_KEY})
		{
			queue.add(JsonParser.parseString("{\"configInfo\":{\"appKey\":\"" + key + "\"},\"__clientIp\":\"1.1.1.1\"}").getAsJsonObject());
		}
		// getJsonData groups the queued records into one object keyed by appKey, each value an
		// array of that key's records.
		JsonObject grouped = JsonParser.parseString(new DataProcessor().getJsonData(queue)).getAsJsonObject();
		JsonObject tracked = grouped.getAsJsonArray(trackingKey).get(0).getAsJsonObject().getAsJsonObject("sessionInfo");
		assertEquals("1.1.1.1", tracked.get("ipAddress").getAsString());
		assertEquals("Australia", tracked.get("country").getAsString());
		// The untracked monitor still gets a sessionInfo, but it has no ipAddress.
		assertFalse(grouped.getAsJsonArray(WEB_KEY).get(0).getAsJsonObject().getAsJsonObject("sessionInfo").has("ipAddress"));
		// Removed so that later tests in the same JVM see the cache without this key.
		RUMDataCache.removeKeyFromCache(trackingKey);
	}
}
