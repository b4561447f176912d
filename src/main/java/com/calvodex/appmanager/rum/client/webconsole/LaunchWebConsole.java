/*
 * Builds the agent's local HTTP address from the configured port and opens it in the desktop
 * browser when one can browse, otherwise only logs the address; any failure, even an Error, is
 * logged and swallowed, so the caller is never interrupted.
 */
package com.calvodex.appmanager.rum.client.webconsole;

import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

public class LaunchWebConsole
{
	/**
	 * Opens the web console in the default browser where a desktop can browse; otherwise only logs
	 * its address.
	 */
	public static void launchRUMWeb()
	{
		String url = "http://localhost:" + Constants.getRUMAgentHTTPPort() + "/";
		try
		{
			// isHeadless is checked first, since Desktop.getDesktop throws in a headless JVM; the
			// child JVMs in AgentProcessTest run headless and wait for the line logged in the else
			// branch.
			if(!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				RUMLog.log("AGENTLOG", " LaunchWebConsole :: launchRUMWeb() :: Web console opened :: " + url);
			}
			else
			{
				RUMLog.log("AGENTLOG", " LaunchWebConsole :: launchRUMWeb() :: No desktop to open a browser :: Web console is at :: " + url);
			}
		}
		catch(Throwable e)
		{
			RUMLog.log("AGENTLOG", " LaunchWebConsole :: launchRUMWeb() :: Unable to open the web console :: " + url + " :: Message :: " + e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}
}
