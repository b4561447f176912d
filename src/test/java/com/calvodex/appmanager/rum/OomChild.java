package com.calvodex.appmanager.rum;

import com.calvodex.appmanager.rum.server.startup.StartServer;
import com.calvodex.appmanager.rum.server.util.Constants;

/**
 * Runs in a child JVM: starts the agent, then, on a line from standard input, lets the configured
 * count of OutOfMemoryErrors go uncaught.
 */
public class OomChild
{
	public static void main(String[] args) throws Exception
	{
		StartServer.main(args);
		System.in.read();
		for(int i = 0; i < Constants.getOomeCount(); i++)
		{
			Thread thread = new Thread(() -> {
				throw new OutOfMemoryError("test");
			});
			thread.start();
			thread.join();
		}
		Thread.sleep(20000);
	}
}
