// Stand-in for the web server library that hosts the agent: the body is sent, status 200, on close().
package com.zoho.wms.asyncweb.server.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpResponse
{
	private final HttpExchange exchange;
	private final StringBuilder body = new StringBuilder();
	private boolean closed = false;

	public HttpResponse(HttpExchange exchange)
	{
		this.exchange = exchange;
	}

	public void write(String text)
	{
		body.append(text);
	}

	public void addHeader(String name, String value)
	{
		exchange.getResponseHeaders().add(name, value);
	}

	public void setContentType(String contentType)
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
	}

	public synchronized void close() throws Exception
	{
		if(closed)
		{
			return;
		}
		closed = true;
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
