/*
 * Routes mobile metrics posts to the "mobileAPM" engine and every other URL to "default", matching
 * the URL case-insensitively.
 */
package com.calvodex.appmanager.rum.server.startup;

import com.calvodex.appmanager.rum.server.util.Constants;
import com.zoho.wms.asyncweb.server.WebEngineLoader;
import com.zoho.wms.asyncweb.server.http.HttpRequest;

public class RUMWebEngineLoader implements WebEngineLoader
{
	public String getEngineName(HttpRequest request)
	{
		if(Constants.MOBILEAPM_DATA_METRICS_URL.equalsIgnoreCase(request.getRequestURL()))
			return "mobileAPM";
		else
			return "default";
	}
}
