package com.calvodex.appmanager.rum.server.startup;

import com.zoho.wms.asyncweb.server.WebEngineLoader;
import com.zoho.wms.asyncweb.server.http.HttpRequest;

public class RUMWebEngineLoader implements WebEngineLoader
{
	public String getEngineName(HttpRequest request)
	{
		if("mobile/apm/data".equalsIgnoreCase(request.getRequestURL()))
			return "mobileAPM";
		else
			return "default";
	}
}
