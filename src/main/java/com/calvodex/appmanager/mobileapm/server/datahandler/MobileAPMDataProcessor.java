/*
 * Drives one push cycle of collected mobile monitoring data to the management server and applies
 * the server's reply to the shared cache. run first makes sure the monitor config has been loaded,
 * then either resends a data file that is still present or drains the servlet's queue into that
 * file, grouping bodies by app key with getJsonData. Each body has its client IP turned into geo
 * details, and the raw IP is kept only when the monitor's cached config enables it. The unmanaged
 * and maintenance maps travel with the data, and the reply's DATA sections update those maps and
 * the config cache in a fixed order.
 */
package com.calvodex.appmanager.mobileapm.server.datahandler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.mobileapm.server.cache.MobileAPMDataCache;
import com.calvodex.appmanager.mobileapm.server.servlets.MobileAPMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;

import java.io.File;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class MobileAPMDataProcessor implements Runnable{
    
    @Override
    public  void run() {
    	// The short circuit calls populateAllMonitorConfigDetails only while the init flag is
    	// false, so a failed startup load is retried on each run until it succeeds.
    	if(!Constants.isMobileInitDc() && !MobileAPMDataCache.populateAllMonitorConfigDetails()) {
    		RUMLog.log("APMACCESSLOG", " MobileAPMDataProcessor :: run() :: Data collection not started yet!");
    		return;
    	}
    	
        int responseCode = 0;
        try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("apikey", Constants.getApmApikey());
			
			// A data file that is still present is sent as it is, and the queue is left alone
			// until a later run.
			if(FileUtil.doesFileExist(Constants.MOBILE_DATA_FILE)) {
				builder.addPart(Constants.DATA_METRICS, new FileBody(new File(Constants.MOBILE_DATA_FILE)));
			}
			else {
				ConcurrentLinkedQueue<JsonObject> dataQueue = MobileAPMDataServlet.getDatametricsQueue();
				
				if( dataQueue.size() > 0) {
					// The queue is drained into the file before it is attached; with an empty
					// queue and no file, the post carries only the API key and any status maps.
					FileUtil.writeToFile(Constants.MOBILE_DATA_FILE, getJsonData(dataQueue), StandardOpenOption.WRITE);
					
					builder.addPart(Constants.DATA_METRICS, new FileBody(new File(Constants.MOBILE_DATA_FILE)));
				}
			}
			
			if (MobileAPMDataCache.getUnManagedMonitors() != null && MobileAPMDataCache.getUnManagedMonitors().size() >0) {

				RUMLog.debug("DATACACHE", " MobileAPMDataProcessor :: Unmanaged monitors in cache :: "+MobileAPMDataCache.getUnManagedMonitors());
				// The map is sent as its toString text, for example {key1=value1, key2=value2}.
				builder.addTextBody("UNMANAGED_MONITORS",""+MobileAPMDataCache.getUnManagedMonitors());
			}
			
			if (MobileAPMDataCache.getUnderMaintenanceMonitors() != null && MobileAPMDataCache.getUnderMaintenanceMonitors().size() >0) {
				
				RUMLog.debug("DATACACHE", " MobileAPMDataProcessor :: Monitor under maintenance in cache :: "+MobileAPMDataCache.getUnderMaintenanceMonitors());
				builder.addTextBody("UNDER_MAINTENANCE",""+MobileAPMDataCache.getUnderMaintenanceMonitors());
			}
			
            HTTPClient client = new HTTPClient(Constants.getPushMobileAPMDataUrl());
            client.createClient();
            // The multipart body holds the API key text part and, when present, the data file and
            // the two status parts.
            client.doPost(builder.build());
            
            responseCode = client.getResponseCode();
            
            if (responseCode == 200) {
				String responseFromAPM = client.getResponse().trim();	// Response from APM
				if(Constants.isValidAPMResponse(responseFromAPM)) {
					
					// A 200 with a valid body clears the stop flag; a 200 with an invalid body
					// leaves both the flag and the cache unchanged.
					Constants.setMobile_stop_datacollection(false);
					
					getResponseData(responseFromAPM);
				}
            }
            
        }
        catch (Exception e) {
        	
        	RUMLog.log("APMACCESSLOG", " MobileAPMDataProcessor :: run() :: Exception occurred :: Message :: "+e.getMessage());
        	RUMLog.log("STDERR",LogConstants.getStackTrace(e));
        }
        
        // Also reached when an exception occurred before the status was read, because responseCode
        // is still 0 then.
        if (responseCode != 200) {
        	
            RUMLog.log("APMACCESSLOG", " MobileAPMDataProcessor :: run() :: AppManager not reachable!");
            Constants.setErrorMessage(Constants.APPMANGER_NOT_REACHABLE);
            Constants.setMobile_stop_datacollection(true);
        }
        
        // The file is removed whether or not the post succeeded, except in a demo setup, where it
        // is kept and sent again on the next run.
        if(!Constants.isDemoSetup()) {
            FileUtil.deleteFile(Constants.MOBILE_DATA_FILE);
        }
    }

    /**
     * To convert queue data to Json
     */
    public String getJsonData(ConcurrentLinkedQueue<JsonObject> queue) {
        // The result has the shape {"appKey": [body, body, ...]}, with one array per app key.
        JsonObject jsonData = new JsonObject();
        
        JsonObject requestBody = null;
        Map<String, Integer> initialCounts = new HashMap<>();  // For counting the requests i.e. total received for each key before dropping
        Map<String, Integer> droppedCounts = new HashMap<>();	// For counting the number of requests dropped
        
        // poll removes each body as it is read, so bodies dropped by the limit or skipped after an
        // exception are gone from the queue.
        while ((requestBody = queue.poll()) != null) {
            try {
                enrichWithGeoLocation(requestBody);

                // A body with no config object or appKey throws here and is skipped; it is not
                // counted in the summary, although geo enrichment has already run on it.
                String rumKey = requestBody.getAsJsonObject("config").get("appKey").getAsString();
                
                // Count all requests before dropping
                initialCounts.put(rumKey, initialCounts.getOrDefault(rumKey, 0) + 1);
                
                // Try to add data, tracking dropped requests
                addQueueData(jsonData, requestBody, rumKey, droppedCounts);
              
            } catch (Exception ex) {
                
                RUMLog.log("STDOUT", " MobileAPMDataProcessor :: getJsonData() :: Exception while reading the queue :: Message :: " + ex.getMessage());
                RUMLog.log("STDERR",LogConstants.getStackTrace(ex));
            }
        }
        
        // Log request summary per key
        for (Map.Entry<String, Integer> entry : initialCounts.entrySet()) {
            String rumKey = entry.getKey();
            RUMLog.log("SERVLET", " MobileAPMDataProcessor :: For the Key: " + rumKey + ", Total requests received: " + entry.getValue() + 
                       " :: Total requests dropped: " + droppedCounts.getOrDefault(rumKey, 0));
        }
        return jsonData.toString();
    }

    /**
     * Takes the client IP out of the request body and attaches geo details.
     * Also records the raw IP when the monitor-level trackIpAddress flag is enabled.
     */
    private void enrichWithGeoLocation(JsonObject requestBody) {
        if (requestBody == null) {
            return;
        }

        String clientIp = "";
        // Removing the internal IP key keeps it out of the data that is forwarded; if the key is
        // absent or not a primitive, the IP stays an empty string.
        JsonElement ipElement = requestBody.remove(Constants.CLIENT_IP_INTERNAL_KEY);
        if (ipElement != null && ipElement.isJsonPrimitive()) {
            clientIp = ipElement.getAsString();
        }

        try {
            // Always attach geo location details
            Util.getClientGeoLocationDetails(clientIp, requestBody);

            // Set the raw IP address only when tracking is enabled for this monitor
            if (isTrackIpAddressEnabled(requestBody)) {
                // The flag comes from the cached monitor config, so a monitor whose config is not
                // cached never gets the raw IP.
                Util.setIpAddress(clientIp, requestBody);
            }
        } catch (Exception ex) {
            RUMLog.log("SERVLET", " MobileAPMDataProcessor :: enrichWithGeoLocation() :: Failed to resolve geo details :: " + ex.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        }
    }

    /**
     * Look up the trackIpAddress flag for the request's monitor from the config cache.
     */
    private boolean isTrackIpAddressEnabled(JsonObject requestBody) {
        try {
            String appKey = requestBody.getAsJsonObject("config").get("appKey").getAsString();
            JSONObject monitorCfg = MobileAPMDataCache.getMonitorConfig().get(appKey);
            // A missing config entry, a missing flag or a malformed body each gives false.
            return monitorCfg != null && monitorCfg.optBoolean("trackIpAddress", false);
        } catch (Exception ex) {
            RUMLog.debug("SERVLET", " MobileAPMDataProcessor :: isTrackIpAddressEnabled() :: Exception message :: " + ex.getMessage());
            return false;
        }
    }

    private void addQueueData(JsonObject jsonData, JsonObject requestBody, String rumKey, Map<String, Integer> droppedCounts) {
    
        // The limit is read for each body, so a change made through setMobileDataMetricsLimit
        // takes effect in the middle of a drain.
        int metricsLimit = Constants.getMobileDataMetricsLimit();
    
        if (jsonData.has(rumKey)) {
            JsonArray keyData = jsonData.getAsJsonArray(rumKey);
    
        	// With a limit of 2, the first body creates the array, the second is added at size 1,
        	// and the third, seen at size 2, is counted as dropped.
        	if(metricsLimit == 0 || keyData.size() < metricsLimit) {	// Metrics limit is 0 means no limit to add data
        		keyData.add(requestBody);
        	}
        	else {
        		droppedCounts.put(rumKey, droppedCounts.getOrDefault(rumKey, 0) + 1);
        	}
        } else {
            // The first body for a key is always kept, even when a limit applies.
            JsonArray dataArray = new JsonArray();
            dataArray.add(requestBody);
            jsonData.add(rumKey, dataArray);
        }
    }

    /**
     * Handle the response from AppManager
     */
    private void getResponseData(String response) {

    	try {
            RUMLog.debug("APMACCESSLOG", " MobileAPMDataProcessor :: getResponseData() ::  Response :: " + response);
            
            // Any parse failure, or a getString call on an element that is not a string, lands in
            // the catch below and abandons the sections that come after it.
            JSONObject responseObj = new JSONObject(response);
            JSONObject data = responseObj.optJSONObject("DATA");
            
            if (data == null) {
                RUMLog.log("APMACCESSLOG", " MobileAPMDataProcessor :: getResponseData() :: DATA object missing in response");
                return;
            }

            // get the monitor keys to stop data collection
            JSONArray toDelete = data.optJSONArray("DELETE");
            if (toDelete != null) {
                for (int i = 0; i < toDelete.length(); i++) {
                    // The sections run in this order, so a key listed in both DELETE and ADDUPDATE
                    // ends up cached with its new config.
                    MobileAPMDataCache.removeKeyFromCache(toDelete.getString(i));
                }
            }

            // get the monitor keys to un manage
            JSONArray toUnmanage = data.optJSONArray("UNMANAGE");
            if (toUnmanage != null) {
                for (int i = 0; i < toUnmanage.length(); i++) {
                    String key = toUnmanage.getString(i);
                    RUMLog.log("STDOUT", " MobileAPMDataProcessor :: getResponseData() :: Going to unmanage :: " + key);
                    // For keys longer than 32 characters, the stored value is the text after the
                    // 32nd character; a 40-character key, for example, keeps its last 8
                    // characters.
                    MobileAPMDataCache.putUnManagedMonitor(key, key.length() > 32 ? key.substring(32) : key);
                }
            }

            // get the monitor keys to manage
            JSONArray manage = data.optJSONArray("MANAGE");
            if (manage != null) {
                for (int i = 0; i < manage.length(); i++) {
                    String key = manage.getString(i);
                    RUMLog.log("STDOUT", " MobileAPMDataProcessor :: getResponseData() :: Going to manage :: " + key);
                    // MANAGE runs after UNMANAGE, so a key listed in both ends up managed.
                    MobileAPMDataCache.removeUnManagedMonitor(key);
                }
            }
            
         // get the monitor keys under maintenance to stop data collection
            JSONArray underMaintenance = data.optJSONArray("UNDERMAINTENANCE");
            if (underMaintenance != null) {
                for (int i = 0; i < underMaintenance.length(); i++) {
                    String key = underMaintenance.getString(i);
                    RUMLog.log("STDOUT", " MobileAPMDataProcessor :: getResponseData() :: Monitor under maintenance :: Stopping DC :: " + key);
                    // Values follow the same 32-character rule as the unmanaged map; STARTDC is
                    // applied after this section, so a key listed in both ends up removed.
                    MobileAPMDataCache.putUnderMaintenanceMonitor(key, key.length() > 32 ? key.substring(32) : key);
                }
            }

            // get the monitor keys to resume data collection which was stopped because of maintenance
            JSONArray startDC = data.optJSONArray("STARTDC");
            if (startDC != null) {
                for (int i = 0; i < startDC.length(); i++) {
                    String key = startDC.getString(i);
                    RUMLog.log("STDOUT", " MobileAPMDataProcessor :: getResponseData() :: Resume DC for :: " + key);
                    MobileAPMDataCache.removeUnderMaintenanceMonitor(key);
                }
            }

            // get the add or update details for monitor configuration
            JSONObject addMonitor = data.optJSONObject("ADDUPDATE");
            if (addMonitor != null && addMonitor.length() > 0) {
                RUMLog.log("STDOUT", " MobileAPMDataProcessor :: getResponseData() :: ADD or UPDATE called :: " + addMonitor);
                // Entries are merged into the config cache through updateCache, so existing keys
                // are replaced and any others are kept.
                MobileAPMDataCache.updateCache(addMonitor);
            }

        } catch (Exception ex) {
        	
            // The full reply is logged with the error so that the failing section can be traced.
            RUMLog.log("APMACCESSLOG", " MobileAPMDataProcessor :: getResponseData() :: Exception while updating monitor config details :: " + response + " :: Message :: " + ex.getMessage());
            RUMLog.log("STDERR",LogConstants.getStackTrace(ex));
        }
    }
    
}
