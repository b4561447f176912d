/*
 * Renders a throwable's printed stack trace, causes included, as one string for log lines.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogConstants
{
	public static String getStackTrace(Throwable t)
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}
}
