// Stand-in for the web server library that hosts the agent. It hands the HTTP work to the JDK's
// com.sun.net.httpserver: conf/awsadapterconf.properties gives the HTTP port (webserver.port) and
// the engine loader (engineloader); each value of conf/sslservers.properties ("port,domain,flag")
// opens an HTTPS port with the keystore from Util.getKeyStoreDetails(). Each folder under
// webengine/ is an engine; its servlets.properties maps URLs (no leading "/", the empty key for
// "/") to servlet classes, and engine.class names its AbstractWebEngine, if any.
package com.zoho.wms.asyncweb.server;

import com.calvodex.appmanager.rum.server.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AsyncWebServerAdapter
{
	private static final String ENGINE_CLASS_KEY = "engine.class";
	private static final Map<String, Map<String, HttpServlet>> ENGINES = new HashMap<String, Map<String, HttpServlet>>();
	private static WebEngineLoader engineLoader = null;

	public static void initialize() throws Exception
	{
		// answers go out at once, not held back waiting for the client's acknowledgement
		System.setProperty("sun.net.httpserver.nodelay", "true");
		String home = System.getProperty("server.home");
		Properties awsProps = load(new File(home, "conf/awsadapterconf.properties"));
		String loaderClass = awsProps.getProperty("engineloader", "").trim();
		engineLoader = loaderClass.isEmpty() ? null : (WebEngineLoader) Class.forName(loaderClass).getDeclaredConstructor().newInstance();

		File[] engineDirs = new File(home, "webengine").listFiles(File::isDirectory);
		for(File engineDir : engineDirs == null ? new File[0] : engineDirs)
		{
			File mapFile = new File(engineDir, "servlets.properties");
			if(!mapFile.exists())
			{
				continue;
			}
			Properties servletProps = load(mapFile);
			Map<String, HttpServlet> servlets = new HashMap<String, HttpServlet>();
			for(String url : servletProps.stringPropertyNames())
			{
				Object instance = Class.forName(servletProps.getProperty(url).trim()).getDeclaredConstructor().newInstance();
				if(ENGINE_CLASS_KEY.equals(url))
				{
					((AbstractWebEngine) instance).initializeEngine();
				}
				else
				{
					servlets.put(url, (HttpServlet) instance);
				}
			}
			ENGINES.put(engineDir.getName(), servlets);
		}

		ExecutorService pool = Executors.newFixedThreadPool(16);
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(awsProps.getProperty("webserver.port", "7070").trim())), 0);
		start(http, pool);

		Properties sslServers = load(new File(home, "conf/sslservers.properties"));
		for(String name : sslServers.stringPropertyNames())
		{
			int port = Integer.parseInt(sslServers.getProperty(name).split(",")[0].trim());
			HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(getSSLContext(home)));
			start(https, pool);
		}
	}

	private static void start(HttpServer server, ExecutorService pool)
	{
		server.createContext("/", AsyncWebServerAdapter::handle);
		server.setExecutor(pool);
		server.start();
	}

	private static SSLContext getSSLContext(String home) throws Exception
	{
		Properties keystoreDetails = Util.getKeyStoreDetails();
		File keystoreFile = new File(keystoreDetails.getProperty("keystore"));
		if(!keystoreFile.isAbsolute())
		{
			keystoreFile = new File(home, keystoreFile.getPath());
		}
		char[] password = keystoreDetails.getProperty("keypass").toCharArray();
		KeyStore keystore = KeyStore.getInstance(keystoreFile, password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keystore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange exchange)
	{
		try
		{
			String method = exchange.getRequestMethod();
			byte[] body = ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) ? exchange.getRequestBody().readAllBytes() : null;
			HttpRequest request = new HttpRequest(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
					body, exchange.getRemoteAddress().getAddress().getHostAddress(), exchange.getLocalAddress().getPort());
			Map<String, HttpServlet> servlets = ENGINES.get(engineLoader == null ? "default" : engineLoader.getEngineName(request));
			HttpServlet servlet = servlets == null ? null : servlets.get(request.getRequestURL());
			if(servlet == null)
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			HttpResponse response = new HttpResponse(exchange);
			try
			{
				servlet.service(request, response);
				response.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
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

	private static Properties load(File file) throws Exception
	{
		Properties props = new Properties();
		try(FileInputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		return props;
	}
}
