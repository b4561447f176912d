/*
 * Logs every uncaught throwable with its stack trace and, for OutOfMemoryError only, keeps their
 * times in a sliding window, ending the JVM once enough fall inside it.
 */
package com.calvodex.appmanager.rum.server.startup;

import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.util.ArrayDeque;

/**
 * Logs every uncaught throwable. Once Constants.getOomeCount() OutOfMemoryErrors fall within
 * Constants.getOomeDuration() minutes, the agent exits with OOM_EXIT_CODE so that the service
 * wrapper restarts it.
 */
public class OOMExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final ArrayDeque<Long> oomTimes = new ArrayDeque<Long>();

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		RUMLog.log("STDERR", " OOMExceptionHandler :: uncaughtException() :: Uncaught exception in thread " + thread.getName() + " :: " + LogConstants.getStackTrace(throwable));
		if(!(throwable instanceof OutOfMemoryError))
		{
			return;
		}
		synchronized(oomTimes)
		{
			long now = System.currentTimeMillis();
			oomTimes.addLast(now);
			// Drops times older than the window; with a non-negative duration the entry just added
			// always stays, so peekFirst is never null. Example: duration 30, count 2, errors at
			// minute 0 and 10 leave two entries and exit; at 0 and 40 the first is dropped and one
			// remains.
			while(now - oomTimes.peekFirst() > Constants.getOomeDuration() * 60 * 1000L)
			{
				oomTimes.removeFirst();
			}
			if(oomTimes.size() >= Constants.getOomeCount())
			{
				RUMLog.log("AGENTLOG", " OOMExceptionHandler :: uncaughtException() :: " + oomTimes.size() + " OutOfMemoryErrors within " + Constants.getOomeDuration() + " minutes :: Exiting with code " + Constants.OOM_EXIT_CODE);
				System.exit(Constants.OOM_EXIT_CODE);
			}
		}
	}
}
