// Stand-in for the web server library that hosts the agent: picks the engine for a request.
package com.zoho.wms.asyncweb.server;

import com.zoho.wms.asyncweb.server.http.HttpRequest;

public interface WebEngineLoader
{
	String getEngineName(HttpRequest request);
}
