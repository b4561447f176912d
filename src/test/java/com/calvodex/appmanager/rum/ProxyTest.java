/*
 * Runs a small HTTP CONNECT proxy on a loopback port and points the agent at it through the proxy
 * settings, so a push to the server at apmPort has to tunnel through it. The proxy answers 407
 * until a request carries Basic credentials for proxyuser:proxysecret. It then records the CONNECT
 * target in TUNNELS and copies bytes both ways between two threads. The test also checks that the
 * password is stored encrypted in the conf file and still read back in plain. dropTheProxy clears
 * the host, turns proxy.required off and closes the socket.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.util.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AppManager through an HTTP proxy that asks for basic credentials.
 */
class ProxyTest
{
	/**
	 * CONNECT targets are added from tunnel threads and read by the test thread, so a thread-safe
	 * list is used.
	 */
	private static final List<String> TUNNELS = new CopyOnWriteArrayList<String>();
	private static ServerSocket proxy;

	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
		// Port 0 lets the system pick a free port; the test writes the chosen port into
		// proxy.port.
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while(true)
			{
				try
				{
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				}
				catch(Exception e)
				{
					// accept throws once dropTheProxy closes the socket, which ends this loop.
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void tunnel(Socket client)
	{
		try
		{
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			while(true)
			{
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time up to the blank line, so no byte past the request head
				// is taken from the stream.
				while(head.indexOf("\r\n\r\n") < 0)
				{
					int b = in.read();
					if(b < 0)
					{
						return;
					}
					head.append((char) b);
				}
				String auth = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("proxyuser:proxysecret".getBytes(StandardCharsets.UTF_8));
				if(!head.toString().contains(auth))
				{
					out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					// The connection stays open, and the loop then reads the retried request that
					// carries the credentials.
					continue;
				}
				// In a CONNECT line the second word is host:port; only the port is used, and the
				// connection always goes to localhost.
				String target = head.toString().split(" ")[1];
				TUNNELS.add(target);
				Socket server = new Socket("localhost", Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// One copy runs in each direction; each closes its destination when its source
				// ends, so both sockets end up closed.
				new Thread(() -> pipe(server, client)).start();
				pipe(client, server);
				return;
			}
		}
		catch(Exception e)
		{
			// the peer closed
		}
	}

	private static void pipe(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
		}
		catch(Exception e)
		{
			// the peer closed
		}
		finally
		{
			try
			{
				to.close();
			}
			catch(Exception e)
			{
				// already closed
			}
		}
	}

	@Test
	void pushGoesThroughTheProxyWithItsCredentials() throws Exception
	{
		writeProps(APPSERVER_CONF, p -> {
			p.setProperty("proxy.required", "true");
			p.setProperty("proxy.host", "localhost");
			p.setProperty("proxy.port", String.valueOf(proxy.getLocalPort()));
			p.setProperty("proxy.ishttps", "false");
			p.setProperty("proxy.username", "proxyuser");
			p.setProperty("proxy.password", "proxysecret");
		});
		Constants.initAppServerProps();
		Properties props = readProps(APPSERVER_CONF);
		// The reread has replaced the plain password in the file with proxy.password.encrypted.
		assertNull(props.getProperty("proxy.password"));
		assertNotNull(props.getProperty("proxy.password.encrypted"));

		int before = receivedCount("pushrumdata");
		new DataProcessor().run();
		assertEquals(before + 1, receivedCount("pushrumdata"));
		assertTrue(TUNNELS.contains("localhost:" + apmPort));

		Constants.initAppServerProps();
		assertEquals("proxysecret", Constants.getProxyPassword());
	}

	@AfterAll
	static void dropTheProxy() throws Exception
	{
		// The cleared host is reread by the agent, while proxy.required false is only written, for
		// the next read.
		writeProps(APPSERVER_CONF, p -> p.setProperty("proxy.host", ""));
		Constants.initAppServerProps();
		writeProps(APPSERVER_CONF, p -> p.setProperty("proxy.required", "false"));
		proxy.close();
	}
}
