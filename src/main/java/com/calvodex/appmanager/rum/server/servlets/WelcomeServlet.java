/*
 * Renders the agent's welcome page from an HTML template under server.home. It fills in the
 * version, the manager host and port, and the connectivity status. When the secure web console
 * setting is on, callers judged public get only a plain greeting instead of the filled page. The
 * public/private test looks first at the socket address and then at the x-forwarded-for header.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.adventnet.iam.security.IPUtil;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class WelcomeServlet extends HttpServlet
{
	@Override
	public void service(HttpRequest request, HttpResponse response) throws Exception
	{
		// This fallback is sent if the template cannot be read or any later step throws.
		String fileContent = "Welcome to the RUM Agent!";
		try
		{
			String filePath = System.getProperty("server.home")+File.separator+"webengine"+File.separator+"default"+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"index.html";
			fileContent = FileUtils.readFileToString(new File(filePath), "UTF-8");
			// replaceAll reads its first argument as a regex and its second as a replacement
			// pattern, so a '$' or '\' in a substituted value changes the output.
			fileContent = fileContent.replaceAll("AGENT_VERSION", Constants.getRumVersion()).replaceAll("APM_HOST", Constants.getApmHost()).replaceAll("APM_PORT", ""+Constants.getApmHttpsPort());
			
			if(Constants.isRum_stop_datacollection()) {
				fileContent = fileContent.replaceAll("ERROR_MESSAGE", Constants.getErrorMessage()).replaceAll("CONNECTIVITY_STATUS", "failed");
			} else {
				fileContent = fileContent.replaceAll("ERROR_MESSAGE", "").replaceAll("CONNECTIVITY_STATUS", "success");
			}
			
			// This check comes last, so the greeting replaces whatever page was built above.
			if(Constants.isSecure_web_console() && !isPrivateIP(request)) {
				fileContent = "Welcome to the RUM Agent!";
			}
		}
		catch(Exception e)
		{
			RUMLog.log("SERVLET", "Failed to load the welcome page! :: "+e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		response.write(fileContent);
		response.close();
	}

	private boolean isPrivateIP(HttpRequest request)
	{
		// Stays true when both addresses are empty or an exception is caught, so those callers get
		// the full page.
		boolean isPrivateIP = true;
		
		try
		{
			String remoteAddress = request.getRemoteAddr();
			RUMLog.debug("STDOUT","WelcomeServlet :: Remote address :: "+remoteAddress);
			String ipAddress = request.getHeader("x-forwarded-for");
			RUMLog.debug("STDOUT","WelcomeServlet :: IP address from header :: "+ipAddress);
			
			// A public socket address decides at once. The header is consulted only when the
			// socket address is private or empty.
			if(remoteAddress != null && !"".equals(remoteAddress) && !IPUtil.isPrivateIP(remoteAddress)) {
				isPrivateIP = false;
			}
			else if(ipAddress != null && !"".equals(ipAddress)) {
				isPrivateIP = isForwardedIPPrivate(ipAddress);
			}
			else if(remoteAddress != null && !"".equals(remoteAddress)) {
				isPrivateIP = IPUtil.isPrivateIP(remoteAddress);
			}
		}
		catch(Exception e)
		{
			RUMLog.log("SERVLET", "Failed to resolve IP address! :: "+e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		
		return isPrivateIP;
	}

	private boolean isForwardedIPPrivate(String ipAddress)
	{
		boolean isPrivateIP = true;
		// Only the rightmost non-blank entry is judged: blanks are skipped, and the first real
		// entry ends the loop either way. For "a, b, " the trailing blank is skipped and only b is
		// tested.
		String[] ips = ipAddress.split(",");
		for(int i=ips.length-1; i>=0; i--)
		{
			ipAddress = ips[i].trim();
			if("".equals(ipAddress)) {
				continue;
			}
			if(IPUtil.isPrivateIP(ipAddress)) {
				RUMLog.debug("STDOUT","WelcomeServlet :: Private IP address found! :: "+ipAddress);
				return true;
			}
			else {
				isPrivateIP = false;
			}
			break;
		}
		
		// Still true here only when every entry was blank.
		return isPrivateIP;
	}
}
