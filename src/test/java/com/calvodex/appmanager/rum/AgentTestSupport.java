/*
 * Shared setup for the in-process agent tests: startAgent prepares a fresh home, starts
 * AppManagerStandIn on two free ports, rewrites the configuration to point at it and runs
 * StartServer.main, then waits for the first data push. Tests change the data file
 * AppManagerStandIn answers from through changeData and resetData, and read back the requests it
 * records as files through receivedCount and lastReceived. get, post and waitFor are the helpers
 * for talking to the agent and polling for results.
 */
package com.calvodex.appmanager.rum;

import com.calvodex.appmanager.rum.server.startup.StartServer;
import com.calvodex.appmanager.rum.server.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import standin.AppManagerStandIn;

/**
 * Starts, once per test JVM, the AppManager and geolocation stand-ins and the agent itself
 * (StartServer.main) in a fresh copy of home/ under target/test-home, on free loopback ports.
 */
public class AgentTestSupport
{
	public static final String WEB_KEY = "0123456789abcdef0123456789abcdefWEB00001";
	public static final String MOBILE_KEY = "0123456789abcdef0123456789abcdefMOB00001";
	public static final String APIKEY = "standin-apikey-0123456789abcdef";
	public static final String HOME = System.getProperty("server.home");
	/**
	 * server.home is expected two levels below the project root, for example
	 * <project>/target/test-home.
	 */
	public static final Path PROJECT = Paths.get(HOME).getParent().getParent();
	public static final Path DATA_FILE = PROJECT.resolve("target/test-appmanager-data.json");
	public static final Path RECEIVED = PROJECT.resolve("target/test-received");
	public static final String APPSERVER_CONF = HOME + "/conf/AppServer.properties";

	public static int apmPort;
	public static int geoPort;
	public static int configuredHttpPort;
	public static AppManagerStandIn standIn;
	/**
	 * Set before any work, so a second call returns at once even if the first one failed midway.
	 */
	private static boolean started = false;

	public static synchronized void startAgent() throws Exception
	{
		if(started)
		{
			return;
		}
		started = true;
		File home = new File(HOME);
		// cleanDirectory fails if HOME does not exist yet; copying home/ afterwards starts every
		// run from the same files.
		FileUtils.cleanDirectory(home);
		FileUtils.copyDirectory(PROJECT.resolve("home").toFile(), home);
		FileUtils.deleteDirectory(RECEIVED.toFile());
		Files.copy(PROJECT.resolve("stubs/appmanager-data.json"), DATA_FILE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		apmPort = freePort();
		geoPort = freePort();
		writeProps(APPSERVER_CONF, p -> {
			p.setProperty("apm.https.port", String.valueOf(apmPort));
			p.setProperty("apm.apikey", APIKEY);
			p.setProperty("apm.rum.poll.interval", "1440");
		});
		String geoResources = HOME + "/conf/GeolocationAPIResources.xml";
		// Every occurrence of 8090 in the resources file is replaced, pointing geolocation lookups
		// at geoPort.
		Files.writeString(Paths.get(geoResources), Files.readString(Paths.get(geoResources)).replace("8090", String.valueOf(geoPort)));
		int httpsPort = freePort();
		writeProps(HOME + "/conf/sslservers.properties", p -> p.setProperty("rumagent", httpsPort + ",www.vendor.example,0"));
		// A file left by an earlier run, which the first push must send.
		FileUtils.writeStringToFile(new File(Constants.DATA_FILE), "{\"" + WEB_KEY + "\":[{\"pageInfo\":{\"url\":\"http://earlier-run/\"}}]}", StandardCharsets.UTF_8);

		standIn = new AppManagerStandIn(DATA_FILE, RECEIVED, PROJECT.resolve("stubs"));
		standIn.start(apmPort, geoPort);
		// This socket keeps the configured HTTP port bound while StartServer.main runs; agentUrl
		// therefore takes the port from Constants, not configuredHttpPort.
		try(ServerSocket taken = new ServerSocket(0))
		{
			configuredHttpPort = taken.getLocalPort();
			writeProps(HOME + "/conf/awsadapterconf.properties", p -> p.setProperty("webserver.port", String.valueOf(configuredHttpPort)));
			StartServer.main(new String[0]);
		}
		// The first push carries at least the entry written to Constants.DATA_FILE above.
		waitFor(() -> receivedCount("pushrumdata") > 0);
	}

	public static void restartStandIn() throws Exception
	{
		// A new server object on the same ports, for use after a test has stopped the old one.
		standIn = new AppManagerStandIn(DATA_FILE, RECEIVED, PROJECT.resolve("stubs"));
		standIn.start(apmPort, geoPort);
	}

	public static int freePort() throws Exception
	{
		// The socket closes on return, so the port is free but not reserved, and another process
		// could take it before it is used.
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	public static Properties readProps(String file) throws Exception
	{
		Properties props = new Properties();
		try(FileInputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		return props;
	}

	/**
	 * Read, change, store: store rewrites the whole file, so the original comments and key order
	 * are lost.
	 */
	public static void writeProps(String file, Consumer<Properties> change) throws Exception
	{
		Properties props = readProps(file);
		change.accept(props);
		try(FileOutputStream out = new FileOutputStream(file))
		{
			props.store(out, null);
		}
	}

	/**
	 * Changes the stand-in's data file; the stand-in reads it on every request.
	 */
	public static void changeData(Consumer<JSONObject> change) throws Exception
	{
		JSONObject data = new JSONObject(Files.readString(DATA_FILE));
		change.accept(data);
		Files.writeString(DATA_FILE, data.toString());
	}

	public static void resetData() throws Exception
	{
		Files.copy(PROJECT.resolve("stubs/appmanager-data.json"), DATA_FILE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	public static int receivedCount(String endpoint)
	{
		String[] names = RECEIVED.toFile().list((dir, name) -> name.endsWith("-" + endpoint + ".txt"));
		// list gives null while the folder does not exist yet, which counts as 0.
		return names == null ? 0 : names.length;
	}

	public static String lastReceived(String endpoint) throws Exception
	{
		String[] names = RECEIVED.toFile().list((dir, name) -> name.endsWith("-" + endpoint + ".txt"));
		// The name that sorts last is taken as the latest.
		Arrays.sort(names);
		return Files.readString(RECEIVED.resolve(names[names.length - 1]));
	}

	/**
	 * The agent's log, the rolled files included.
	 */
	public static String log() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Reads rumagent.log and its rolled copies, skipping the handler's .lck file, in whatever
		// order listFiles returns them.
		for(File file : new File(HOME, "logs").listFiles((dir, name) -> name.startsWith("rumagent.log") && !name.endsWith(".lck")))
		{
			text.append(Files.readString(file.toPath()));
		}
		return text.toString();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 50 ms for up to 30 s; an exception from the condition ends the wait at once.
		long end = System.currentTimeMillis() + 30000;
		while(!condition.call())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("condition not met in 30 s");
			}
			Thread.sleep(50);
		}
	}

	public static HttpResponse<String> get(String url, String... headers) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(url)).GET(), headers);
	}

	public static HttpResponse<String> post(String url, String body, String... headers) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)), headers);
	}

	private static HttpResponse<String> send(HttpRequest.Builder builder, String... headers) throws Exception
	{
		if(headers.length > 0)
		{
			// headers takes name, value pairs, so the count must be even.
			builder.headers(headers);
		}
		return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String agentUrl(String path)
	{
		// Uses the port Constants reports for the agent.
		return "http://localhost:" + Constants.getRUMAgentHTTPPort() + "/" + path;
	}

	/**
	 * One client serves every get and post, fixed to HTTP/1.1.
	 */
	private static final HttpClient CLIENT = createClient();

	private static HttpClient createClient()
	{
		try
		{
			SSLContext trustAll = SSLContext.getInstance("TLS");
			trustAll.init(null, new TrustManager[] {new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				{
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType)
				{
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			}}, null);
			return HttpClient.newBuilder().sslContext(trustAll).version(HttpClient.Version.HTTP_1_1).build();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
