/*
 * Serves the monitoring script for an app key. The monitor's cached config, enriched with the
 * collector URL and agent limits, is emitted as a JavaScript variable followed by the cached
 * script body. Each refusal (collection stopped, key missing, monitor unmanaged or under
 * maintenance, key unknown) is sent as a single JavaScript comment line, so the page that loads it
 * does not break.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import org.json.JSONObject;

public class RUMScriptServlet extends HttpServlet
{
	public void service(HttpRequest request, HttpResponse response) throws Exception
	{
		try
		{				
			// Default reply, kept when the key has no cached config.
			String dataToSend = "//"+Constants.KEY_NOT_FOUND;
			String appKey = request.getParameter("appKey");
			
			if(Constants.isRum_stop_datacollection())
				dataToSend = "//"+Constants.getErrorMessage();
			else if(appKey != null && !"".equals(appKey))
			{
				String protocol = "http";
				if(!request.getPort().equals(String.valueOf(Constants.getRUMAgentHTTPPort())))
					protocol = "https";
				
				String collectorURL = protocol+"://"+request.getHost()+":"+request.getPort();
				
				JSONObject jsonResult = RUMDataCache.getMonitorConfig(appKey);
				
				// This is checked before the config, so an unmanaged or under-maintenance monitor
				// is refused even when its config exists.
				if(RUMDataCache.getUnManagedMonitors().containsKey(appKey) || RUMDataCache.getUnderMaintenanceMonitors().containsKey(appKey))
				{
					dataToSend = "//"+Constants.UNMANAGED_MONITOR;
				}
				else if(jsonResult!=null){
					// An explicit false is kept, and a missing flag becomes true.
					boolean captureJSError = jsonResult.optBoolean("captureJSError", true);
					jsonResult.put("captureJSError",captureJSError);
					jsonResult.put("collectorURL",collectorURL);
					jsonResult.put("maxPageErrors",Constants.getMaxPageErrors());
					jsonResult.put("inactivityTimeoutMs",Constants.getInactivityTimeoutMs());
					jsonResult.put("useStrictDomainCookies",Constants.isUseStrictDomainCookies());
					dataToSend = "var APMRUM = "+jsonResult.toString()+";\n";
					String content = Constants.getRum_script();
					
					dataToSend= dataToSend+content;
					// Only the success path sets this type, so comment replies go out without it.
					response.setContentType("application/javascript");
				}
			}
			
			response.write(dataToSend);
		}
						
		catch(Exception ex)
		{
			RUMLog.log("SERVLET"," RUMScriptServlet :: service() :: Exception in processing the request :: Message :: "+ex.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		// Also reached after the catch, so a failed request is closed with nothing written.
		response.close();
	}
}
