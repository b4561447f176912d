/*
 * Sends HTTP requests to the running agent and checks three things: the web console page, the
 * RUMScript.js answer, and the rum/data and rum/trace intake. The console test expects version 4.8
 * and a success connectivity cell. The script tests match the collector URL to the port the
 * request came in on, for HTTP and for the HTTPS port listed in sslservers.properties. The intake
 * test reads the servlet's static queues directly.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.google.gson.JsonObject;

import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServletsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
	}

	@Test
	void webConsoleShowsVersionAppManagerAndConnectivity() throws Exception
	{
		String page = get(agentUrl("")).body();
		assertTrue(page.contains("<td>4.8</td>"));
		assertTrue(page.contains("<td>localhost</td>"));
		assertTrue(page.contains("<td>" + apmPort + "</td>"));
		assertTrue(page.contains("<td>success</td>"));
	}

	@Test
	void secureConsoleShowsAPublicClientOnlyTheGreeting() throws Exception
	{
		// A public address in X-Forwarded-For gets only the greeting, while a 192.168 address gets
		// the full page.
		assertEquals("Welcome to the RUM Agent!", get(agentUrl(""), "X-Forwarded-For", "8.8.8.8").body());
		assertTrue(get(agentUrl(""), "X-Forwarded-For", "192.168.1.20").body().contains("<td>success</td>"));
	}

	@Test
	void scriptCarriesTheConfigAndTheCollectorOfEachPort() throws Exception
	{
		String script = get(agentUrl("RUMScript.js?appKey=" + WEB_KEY)).body();
		assertTrue(script.startsWith("var APMRUM = {"));
		assertTrue(script.contains("\"collectorURL\":\"http://localhost:" + Constants.getRUMAgentHTTPPort() + "\""));
		assertTrue(script.contains("\"maxPageErrors\":50"));
		// 7200000 ms is two hours: 7200000 / 3600000 = 2.
		assertTrue(script.contains("sessionTimeoutMs = 7200000;"));

		Properties ssl = readProps(HOME + "/conf/sslservers.properties");
		// The first comma-separated field of the rumagent entry is the HTTPS port.
		String httpsPort = ssl.getProperty("rumagent").split(",")[0];
		String secureScript = get("https://localhost:" + httpsPort + "/RUMScript.js?appKey=" + WEB_KEY).body();
		assertTrue(secureScript.contains("\"collectorURL\":\"https://localhost:" + httpsPort + "\""));
	}

	@Test
	void scriptWithoutAKnownKeyAnswersKeyNotFound() throws Exception
	{
		assertEquals("//KEY NOT FOUND", get(agentUrl("RUMScript.js")).body());
		assertEquals("//KEY NOT FOUND", get(agentUrl("RUMScript.js?appKey=unknown")).body());
	}

	@Test
	void unmappedUrlIsNotFound() throws Exception
	{
		assertEquals(404, get(agentUrl("rum/unknown")).statusCode());
	}

	@Test
	void browserDataAndTracesAreQueuedWithTheClientIp() throws Exception
	{
		String body = "{\"configInfo\":{\"appKey\":\"" + WEB_KEY + "\"},\"pageInfo\":{\"url\":\"http://shop/intake\"}}";
		assertEquals("*", post(agentUrl("rum/data"), body, "X-Forwarded-For", "8.8.8.8, 10.0.0.1").headers().firstValue("Access-Control-Allow-Origin").orElse(""));
		post(agentUrl("rum/trace"), body);

		ConcurrentLinkedQueue<JsonObject> data = RUMDataServlet.getDatametricsQueue();
		assertEquals(1, data.size());
		assertEquals("8.8.8.8", data.peek().get("__clientIp").getAsString());
		assertEquals("http://shop/intake", data.peek().getAsJsonObject("pageInfo").get("url").getAsString());
		ConcurrentLinkedQueue<JsonObject> traces = RUMDataServlet.getTracemetricsQueue();
		assertEquals(1, traces.size());
		// The trace request has no forwarded header, so the loopback address of the socket, IPv4
		// or IPv6, is stored.
		assertTrue(traces.peek().get("__clientIp").getAsString().matches("127\\.0\\.0\\.1|0:0:0:0:0:0:0:1"));
	}
}
