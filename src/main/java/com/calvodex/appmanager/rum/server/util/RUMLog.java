package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The agent's log: one file, logs/rumagent.log under server.home. Lines logged before
 * initLogger go to the console. debug lines are written at FINE, so they show only when the
 * JDK's logging configuration lowers the level.
 */
public class RUMLog
{
	static final String LOG_FILE = System.getProperty("server.home") + File.separator + "logs" + File.separator + "rumagent.log";

	private static final Logger LOGGER = Logger.getLogger(RUMLog.class.getName());

	private static FileHandler fileHandler = null;

	public static synchronized void initLogger()
	{
		try
		{
			new File(LOG_FILE).getParentFile().mkdirs();
			FileHandler handler = new FileHandler(LOG_FILE, true);
			handler.setLevel(Level.ALL);
			handler.setFormatter(new Formatter()
			{
				@Override
				public String format(LogRecord record)
				{
					return String.format("%1$tF %1$tT.%1$tL %2$s%n", record.getMillis(), record.getMessage());
				}
			});
			fileHandler = handler;
		}
		catch(Exception e)
		{
			System.err.println(" RUMLog :: initLogger() :: Unable to open the log file :: " + LogConstants.getStackTrace(e));
		}
	}

	static synchronized void closeLogger()
	{
		if(fileHandler != null)
		{
			fileHandler.close();
			fileHandler = null;
		}
	}

	public static void log(String category, String message)
	{
		write(Level.INFO, category, message);
	}

	public static void debug(String category, String message)
	{
		write(Level.FINE, category, message);
	}

	private static synchronized void write(Level level, String category, String message)
	{
		try
		{
			if(!LOGGER.isLoggable(level))
			{
				return;
			}
			// published to the handler directly, so that the JDK's own shutdown does not close it
			// before the agent's shutdown hook has logged
			if(fileHandler != null)
			{
				fileHandler.publish(new LogRecord(level, "[" + category + "]" + message));
			}
			else
			{
				System.out.println("[" + category + "]" + message);
			}
		}
		catch(Throwable t)
		{
			// logging never breaks the caller
		}
	}
}
