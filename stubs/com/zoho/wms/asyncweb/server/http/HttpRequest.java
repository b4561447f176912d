// Stand-in for the web server library that hosts the agent: one request as the servlets read it.
package com.zoho.wms.asyncweb.server.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequest
{
	private final String requestURL;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final byte[] body;
	private final String remoteAddr;
	private final String port;

	/**
	 * @param path the path with its leading "/", without the query
	 * @param body the body of a POST or PUT, else null
	 */
	public HttpRequest(String path, String query, Map<String, List<String>> headers, byte[] body, String remoteAddr, int localPort)
	{
		this.requestURL = path.startsWith("/") ? path.substring(1) : path;
		if(query != null)
		{
			for(String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				parameters.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		headers.forEach((name, values) -> this.headers.put(name, values.get(0)));
		this.body = body;
		this.remoteAddr = remoteAddr;
		this.port = String.valueOf(localPort);
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	/**
	 * The Host header without its port; "[::1]" for an IPv6 host.
	 */
	public String getHost()
	{
		String host = getHeader("Host");
		if(host == null)
		{
			return "localhost";
		}
		int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
		return end > 0 ? host.substring(0, end) : host;
	}

	/**
	 * The local port the request came in on.
	 */
	public String getPort()
	{
		return port;
	}
}
