// Stand-in for the AppManager server (a server that commands other machines, so not rebuilt) and a
// small working geolocation web API, both on loopback. AppManager answers over HTTPS (keystore
// stubs/appmanager.p12) from its data file, read again on every request, and saves each push to a
// numbered file in the received folder. The geolocation API answers GET /geo?ip=A and /geo/A from
// stubs/geo-ranges.csv.
// java -cp ... standin.AppManagerStandIn [dataFile] [receivedDir] [httpsPort] [geoPort]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AppManagerStandIn
{
	private static final String KEYSTORE_PASSWORD = "standin";
	private static final String[] INSTRUCTIONS = {"DELETE", "UNMANAGE", "MANAGE", "UNDERMAINTENANCE", "STARTDC", "ADDUPDATE"};

	private final Path dataFile;
	private final Path receivedDir;
	private final Path stubsDir;
	private final AtomicInteger received = new AtomicInteger();
	private HttpsServer appManager;
	private HttpServer geoApi;

	public AppManagerStandIn(Path dataFile, Path receivedDir, Path stubsDir)
	{
		this.dataFile = dataFile;
		this.receivedDir = receivedDir;
		this.stubsDir = stubsDir;
	}

	public static void main(String[] args) throws Exception
	{
		Path stubs = Paths.get("stubs");
		AppManagerStandIn standIn = new AppManagerStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/appmanager-data.json"),
				Paths.get(args.length > 1 ? args[1] : "target/received"), stubs);
		standIn.start(args.length > 2 ? Integer.parseInt(args[2]) : 8443, args.length > 3 ? Integer.parseInt(args[3]) : 8090);
		System.out.println("AppManager stand-in on https://localhost:" + standIn.appManager.getAddress().getPort()
				+ ", geolocation API on http://localhost:" + standIn.geoApi.getAddress().getPort() + "/geo");
	}

	public void start(int httpsPort, int geoPort) throws Exception
	{
		System.setProperty("sun.net.httpserver.nodelay", "true");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		Files.createDirectories(receivedDir);
		received.set(receivedDir.toFile().list().length);
		appManager = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		appManager.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		appManager.createContext("/rum/", this::handleAppManager);
		appManager.start();
		geoApi = HttpServer.create(new InetSocketAddress(loopback, geoPort), 0);
		geoApi.createContext("/geo", this::handleGeo);
		geoApi.start();
	}

	public void stop()
	{
		appManager.stop(0);
		geoApi.stop(0);
	}

	private SSLContext sslContext() throws Exception
	{
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(stubsDir.resolve("appmanager.p12").toFile()))
		{
			keystore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keystore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handleAppManager(HttpExchange exchange)
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> fields = readFields(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			JSONObject data = new JSONObject(Files.readString(dataFile));
			JSONObject answer = new JSONObject();
			if("/rum/apikey".equals(path))
			{
				boolean valid = data.optString("token").equals(fields.get("token"));
				answer.put("status", valid ? "success" : "failure");
				answer.put(valid ? "apiKey" : "message", valid ? data.getString("apikey") : "INVALID TOKEN");
			}
			else if(!data.getString("apikey").equals(fields.get("apikey")))
			{
				answer.put("RESULT", "FAILURE").put("MESSAGE", "INVALID API KEY");
			}
			else
			{
				boolean mobile = path.contains("mobile");
				answer.put("RESULT", "SUCCESSFUL");
				answer.put("COLLECTMETRACKDATA", data.optString("COLLECTMETRACKDATA", "false"));
				answer.put("isMobileAPMMonitorPresent", data.optBoolean("isMobileAPMMonitorPresent"));
				if(path.startsWith("/rum/get"))
				{
					answer.put("AGENTID", data.optString("agentId", "1"));
					answer.put("METRICSLIMIT", data.optString("METRICSLIMIT", "0"));
					answer.put("DATA", data.getJSONObject(mobile ? "mobileMonitors" : "monitors"));
				}
				else if(path.startsWith("/rum/push"))
				{
					int number = received.incrementAndGet();
					Files.write(receivedDir.resolve(String.format("%04d-%s.txt", number, path.substring(5))), body);
					System.out.println("received " + number + ": " + path + " " + body.length + " bytes");
					JSONObject instructions = data.getJSONObject(mobile ? "mobileInstructions" : "instructions");
					JSONObject answerData = new JSONObject().put("isMobileAPMMonitorPresent", data.optBoolean("isMobileAPMMonitorPresent"));
					for(String instruction : INSTRUCTIONS)
					{
						answerData.put(instruction, instructions.get(instruction));
					}
					answer.put("DATA", answerData);
				}
				else
				{
					send(exchange, 404, "");
					return;
				}
			}
			send(exchange, 200, answer.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Fields of a multipart or URL-encoded form body.
	 */
	private static Map<String, String> readFields(String contentType, byte[] body)
	{
		Map<String, String> fields = new HashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if(contentType != null && contentType.startsWith("multipart/"))
		{
			String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for(String part : text.split(boundary))
			{
				int headerEnd = part.indexOf("\r\n\r\n");
				int nameStart = part.indexOf("name=\"");
				if(headerEnd < 0 || nameStart < 0 || nameStart > headerEnd)
				{
					continue;
				}
				String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
				String value = part.substring(headerEnd + 4);
				fields.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		}
		else
		{
			for(String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				if(eq > 0)
				{
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	private void handleGeo(HttpExchange exchange)
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			String ip = path.startsWith("/geo/") ? path.substring(5) : (query != null && query.startsWith("ip=") ? query.substring(3) : "");
			JSONObject answer = new JSONObject();
			long value = ipToLong(ip);
			List<String> rows = Files.readAllLines(stubsDir.resolve("geo-ranges.csv"));
			for(String row : rows)
			{
				String[] cols = row.split(",");
				if(cols.length == 7 && value >= 0 && value >= ipToLong(cols[0]) && value <= ipToLong(cols[1]))
				{
					answer.put("country", cols[2]).put("countryCode", cols[3]).put("region", cols[4]).put("regionCode", cols[5]).put("isp", cols[6]);
					break;
				}
			}
			send(exchange, 200, answer.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e.getMessage()));
		}
	}

	private static long ipToLong(String ip)
	{
		String[] parts = ip.trim().split("\\.");
		if(parts.length != 4)
		{
			return -1;
		}
		long value = 0;
		for(String part : parts)
		{
			try
			{
				value = value * 256 + Integer.parseInt(part);
			}
			catch(NumberFormatException e)
			{
				return -1;
			}
		}
		return value;
	}

	private static void send(HttpExchange exchange, int status, String text)
	{
		try(OutputStream out = exchange.getResponseBody())
		{
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			out.write(bytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			exchange.close();
		}
	}
}
