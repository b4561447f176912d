package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Run once a day: the current log file is renamed with the date and time, a new file is started,
 * and only the newest KEEP_ROLLED_FILES renamed files are kept.
 */
public class LogRotator implements Runnable
{
	private static final int KEEP_ROLLED_FILES = 7;

	@Override
	public void run()
	{
		try
		{
			File logFile = new File(RUMLog.LOG_FILE);
			String rolledPrefix = logFile.getName() + ".";
			synchronized(RUMLog.class)
			{
				RUMLog.closeLogger();
				logFile.renameTo(new File(logFile.getParentFile(), rolledPrefix + new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date())));
				RUMLog.initLogger();
			}
			File[] rolled = logFile.getParentFile().listFiles((dir, name) -> name.startsWith(rolledPrefix) && !name.endsWith(".lck"));
			Arrays.sort(rolled);
			for(int i = 0; i < rolled.length - KEEP_ROLLED_FILES; i++)
			{
				rolled[i].delete();
			}
			RUMLog.log("AGENTLOG", " LogRotator :: run() :: Log file rotated");
		}
		catch(Exception e)
		{
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}
}
