// Stand-in for the web server library that hosts the agent: one instance serves a URL.
package com.zoho.wms.asyncweb.server.http;

public abstract class HttpServlet
{
	public abstract void service(HttpRequest request, HttpResponse response) throws Exception;
}
