// Stand-in for the web server library that hosts the agent: an engine's own setup, run once.
package com.zoho.wms.asyncweb.server;

public abstract class AbstractWebEngine
{
	public abstract void initializeEngine();
}
