package com.calvodex.appmanager.rum.server.stats;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

public class RUMStatsListener
{
	/**
	 * Logs heap and thread figures on every push run; with full, also the day's peak of queued hits
	 * and the number of monitors in the cache.
	 */
	public static void collectPerformanceStats(boolean full)
	{
		try
		{
			Runtime runtime = Runtime.getRuntime();
			long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
			RUMLog.log("STATS", " RUMStatsListener :: collectPerformanceStats() :: Heap used (MB) :: " + usedMB + " :: Heap max (MB) :: " + runtime.maxMemory() / (1024 * 1024) + " :: Live threads :: " + Thread.activeCount());
			if(full)
			{
				RUMLog.log("STATS", " RUMStatsListener :: collectPerformanceStats() :: Max hits recorded :: " + DataProcessor.getMaxHitRecorded() + " :: at :: " + DataProcessor.getMaxHitTime() + " :: Monitors in cache :: " + RUMDataCache.getNumberOfMonitorsInCache());
			}
		}
		catch(Exception e)
		{
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}
}
