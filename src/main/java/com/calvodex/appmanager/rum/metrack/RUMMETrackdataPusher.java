/*
 * Each run builds one JSON object from the stored first-start properties, this start's times from
 * METrackerUtil, DataProcessor's peak-hit figures and the cache's monitor count, then posts it
 * with the API key as multipart form text to AppManager's pushmetrackdata URL. Nothing is sent
 * while METrackerUtil's collect flag is false, which is its starting value. Every Exception is
 * caught and logged, so run never throws one out.
 */
package com.calvodex.appmanager.rum.metrack;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.util.Properties;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * Pushes the usage data to AppManager, only while AppManager answers COLLECTMETRACKDATA true.
 */
public class RUMMETrackdataPusher implements Runnable
{
	@Override
	public void run()
	{
		if(!METrackerUtil.isCollectMETrackData())
		{
			RUMLog.log("APMACCESSLOG", " RUMMETrackdataPusher :: run() :: Usage data is not collected by AppManager :: Skipping push");
			return;
		}
		try
		{
			JSONObject data = new JSONObject();
			Properties firstStartupDetails = METrackerUtil.getFirstStartupDetails();
			// File keys go in first, so a later put with the same name would replace them; times
			// never set are sent as -1.
			for(String key : firstStartupDetails.stringPropertyNames())
			{
				data.put(key, firstStartupDetails.getProperty(key));
			}
			data.put("agentStartupTime", METrackerUtil.getAgentStartupTime());
			data.put("agentStartEndTime", METrackerUtil.getAgentStartEndTime());
			data.put("apmConnectivityTime", METrackerUtil.getApmConnectivityTime());
			data.put("maxHitRecorded", DataProcessor.getMaxHitRecorded());
			data.put("maxHitTime", DataProcessor.getMaxHitTime());
			data.put("monitorCount", RUMDataCache.getNumberOfMonitorsInCache());

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("apikey", Constants.getApmApikey());
			builder.addTextBody("METrackData", data.toString());
			HTTPClient client = new HTTPClient(Constants.getApmUrl() + "/rum/pushmetrackdata?method=pushmetrackdata&" + Constants.getDefaultURI() + "&agentId=" + Constants.getRumAgentId());
			client.createClient();
			// The response code is only logged, and a failed answer leads to no retry.
			client.doPost(builder.build());
			RUMLog.log("APMACCESSLOG", " RUMMETrackdataPusher :: run() :: Usage data pushed :: Response code :: " + client.getResponseCode());
		}
		catch(Exception e)
		{
			RUMLog.log("APMACCESSLOG", " RUMMETrackdataPusher :: run() :: Exception while pushing usage data :: Message :: " + e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}
}
