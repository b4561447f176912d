package com.calvodex.appmanager.rum.metrack;

import com.calvodex.appmanager.rum.server.util.Util;

import java.io.File;
import java.util.Properties;

/**
 * Usage data of this agent: this start's times, the AppManager connectivity time and whether
 * AppManager wants the data. First-start details are kept in Util.INSTALL_TIME_FILE.
 */
public class METrackerUtil
{
	private static long agentStartupTime = -1;
	private static long agentStartEndTime = -1;
	private static volatile long apmConnectivityTime = -1;
	private static volatile boolean collectMETrackData = false;

	public static long getAgentStartupTime()
	{
		return agentStartupTime;
	}

	public static void setAgentStartupTime(long time)
	{
		agentStartupTime = time;
	}

	public static long getAgentStartEndTime()
	{
		return agentStartEndTime;
	}

	public static void setAgentStartEndTime(long time)
	{
		agentStartEndTime = time;
	}

	public static long getApmConnectivityTime()
	{
		return apmConnectivityTime;
	}

	/**
	 * The caches set this on each valid AppManager answer; the first one ever is kept in the file.
	 */
	public static void setApmConnectivityTime(long time)
	{
		apmConnectivityTime = time;
		updateFirstStartupDetails("apmFirstConnectivityTime", String.valueOf(time), true);
	}

	public static boolean isCollectMETrackData()
	{
		return collectMETrackData;
	}

	public static void setCollectMETrackData(boolean collect)
	{
		collectMETrackData = collect;
	}

	public static boolean isFirstStartup()
	{
		return !getFirstStartupDetails().containsKey("rumFirstStartupTime");
	}

	public static synchronized Properties getFirstStartupDetails()
	{
		return new File(Util.INSTALL_TIME_FILE).exists() ? Util.readProperties(Util.INSTALL_TIME_FILE) : new Properties();
	}

	/**
	 * Stores key=value; with keepExisting, a value already in the file stays.
	 */
	public static synchronized void updateFirstStartupDetails(String key, String value, boolean keepExisting)
	{
		Properties details = getFirstStartupDetails();
		if(keepExisting && details.containsKey(key))
		{
			return;
		}
		details.setProperty(key, value);
		Util.writeProperties(details, Util.INSTALL_TIME_FILE);
	}
}
