/*
 * Keeps an in-memory, process-wide cache of mobile monitor configuration keyed by app key, plus
 * two maps of monitors that are unmanaged or under maintenance. populateAllMonitorConfigDetails
 * posts the API key to the monitor-config URL, checks the reply and loads its DATA object through
 * updateCache, then records whether data collection may start. The two status maps are filled and
 * emptied by callers through the put and remove methods, and are read back as unmodifiable views.
 * All state is held in static ConcurrentHashMaps, so it is shared by every thread that calls these
 * methods.
 */
package com.calvodex.appmanager.mobileapm.server.cache;

import com.calvodex.appmanager.rum.metrack.METrackerUtil;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class MobileAPMDataCache {

    private MobileAPMDataCache() {
    }

    /**
     * Maps app key to that monitor's configuration JSON; the map itself is handed out by
     * getMonitorConfig, so other classes read it directly.
     */
    private	static ConcurrentHashMap< String, JSONObject> monitorConfig = new ConcurrentHashMap< String, JSONObject>();
    /**
     * Both status maps use a ConcurrentHashMap, which rejects null keys and null values, so the
     * put methods below guard the key, and a null value would still throw.
     */
    private	static ConcurrentHashMap< String, String>		 unManagedMonitors = new ConcurrentHashMap<String, String>();
    private	static ConcurrentHashMap< String, String>		 underMaintenanceMonitors = new ConcurrentHashMap<String, String>();
    
	
    public static void removeKeyFromCache (String appKey) {
        if (appKey != null) {
        	
        	RUMLog.log("DATACACHE", " MobileAPMDataCache :: removeKeyFromCache() :: Removing key from cache :: "+appKey);
        	
            // Only the config entry is dropped; any entry for the same key in the unmanaged or
            // maintenance maps is left as it is.
            monitorConfig.remove(appKey);
        }
    }
    
    /*
     * To populate monitor config details
     */
    public static boolean populateAllMonitorConfigDetails() {
        // Starts true so that a 200 reply processed successfully keeps it; every failure path
        // below sets it false.
        boolean startDataCollection = true;
        // Stays 0 if an exception is thrown before the reply arrives, which sends control into the
        // non-200 branch below.
        int  responseCode = 0;
        try {
        	String url = Constants.getMobileMonitorConfigURL().toString();
            
            RUMLog.log("APMACCESSLOG", " MobileAPMDataCache :: populateAllMonitorConfigDetails() :: Going to fetch monitor config details from AppManager :: "+Constants.getApmUrl());
            
            HTTPClient client = new HTTPClient(url);
            client.createClient();
            
            HashMap<String, String> params = new HashMap<>();
            params.put("apikey", Constants.getApmApikey());
            
            client.doPost(params);	// Making a post call to APM with API Key
            
        	responseCode = client.getResponseCode();
        	
        	// Only a 200 reply is parsed; with 200 but an invalid body, processAPMResponse returns
        	// false without setting the error message or the stop flag.
        	if(responseCode == 200) {
        		startDataCollection = processAPMResponse(client);
        	}
        }
        catch (Exception ex) {
        	
            RUMLog.log("APMACCESSLOG", " MobileAPMDataCache :: populateAllMonitorConfigDetails() :: Exception while getting monitor config details");
            RUMLog.log("STDERR",LogConstants.getStackTrace(ex));
        }
        
        // This covers both a non-200 status and an exception thrown before the status was read.
        if (responseCode != 200) {
            RUMLog.log("APMACCESSLOG", " MobileAPMDataCache :: DEM Collector failed to connect to AppManager :: Kindly verify AppManager details in AppServer.properties and check if AppManager is reachable");
            
            Constants.setErrorMessage(Constants.APPMANGER_NOT_REACHABLE);
            Constants.setMobile_stop_datacollection(true);
            
            startDataCollection = false;
        }
        
        RUMLog.log("DATACACHE", " MobileAPMDataCache :: populateAllMonitorConfigDetails() :: Monitor config keys in cache after first startup :: "+monitorConfig.keySet());
        
        // The stored result lets later runs of the data processor retry this method until it
        // returns true.
        Constants.setMobileInitDc(startDataCollection);
        return startDataCollection;
    }
    
    /*
     * To read the APM response and update the cache
     */
    private static boolean processAPMResponse(HTTPClient client) {
    	// Stays false on every early return or exception, so only a fully processed reply allows
    	// data collection.
    	boolean startDataCollection = false;
    	try {
    		String responseFromAPM = client.getResponse().trim();	// Response from APM
        	RUMLog.log("APMACCESSLOG" , " MobileAPMDataCache :: populateAllMonitorConfigDetails() :: Response from AppManager :: " + responseFromAPM);
			
			// An invalid body returns before the connectivity time is recorded or the cache is
			// touched.
			if(!Constants.isValidAPMResponse(responseFromAPM)) {	// If response from APM is invalid, then stop DC by returning false
	    		RUMLog.log("AGENTLOG"," MobileAPMDataCache :: Data Collection Stopped! :: Due to :: <---------------- "+responseFromAPM+"------------------->");
	    		
				return false;
			}
			
			METrackerUtil.setApmConnectivityTime(System.currentTimeMillis()); // Handled to track Metadata related to APM connectivity issue
			
			JSONObject response = new JSONObject(responseFromAPM);	// To read the response from APM
			// A reply without a DATA object still succeeds; it just leaves the cache unchanged.
			JSONObject object = response.optJSONObject("DATA");
			
			if(object != null) {
				updateCache(object);	// To add or update the monitor config data
			}
			
			// A missing METRICSLIMIT gives "0", meaning no limit; a non-numeric value makes
			// parseInt throw, so this method returns false even though the cache was already
			// updated above.
			int metricsLimit = Integer.parseInt(response.optString("METRICSLIMIT" , "0"));	// Total value configured in APM for the metric limit
	    	Constants.setMobileDataMetricsLimit(metricsLimit);		// Metrics limit
	    	
	    	startDataCollection = true;
    	}
    	catch (Exception e) {
    		RUMLog.log("APMACCESSLOG" , " MobileAPMDataCache :: processAPMResponse() :: Exception while processing APM response :: Message :: " + e.getMessage());
	    	RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
    	return startDataCollection;
    }


	/*
	 *To insert monitor configuration details into cache
	 */
	public static void updateCache(JSONObject object) {
		try {
			// Entries are added or replaced but never removed here, so keys missing from the
			// object keep their earlier config.
			Iterator<String> keys = object.keys();
		    while (keys.hasNext()) {
		        String appKey = keys.next();
		        
		        JSONObject configDetails = object.optJSONObject(appKey);
		        if (configDetails != null) {
		        	monitorConfig.put(appKey, configDetails);
		        } else {
		        	RUMLog.log("DATACACHE", " MobileAPMDataCache :: updateCache() :: Skipping non-JSONObject value for key :: " + appKey);
		        }
		    }
		} catch (Exception e) {
			RUMLog.log("DATACACHE", " MobileAPMDataCache :: updateCache() :: Exception in setting monitor config data in cache :: Message :: " + e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		
		RUMLog.log("DATACACHE", " MobileAPMDataCache :: Mobile Monitor config keys in cache :: "+monitorConfig.keySet());
	}
	
    public static Map<String, String> getUnManagedMonitors () {
        // A read-only live view: later put and remove calls show through it, and callers cannot
        // change the map through it.
        return Collections.unmodifiableMap(unManagedMonitors);
    }

    public static void putUnManagedMonitor (String key, String value) {
        if (key != null) {
        	unManagedMonitors.put(key, value);
        }
    }

    public static void removeUnManagedMonitor (String key) {
        if (key != null) {
        	unManagedMonitors.remove(key);
        }
    }
    
    public static Map<String, String> getUnderMaintenanceMonitors () {
        return Collections.unmodifiableMap(underMaintenanceMonitors);
    }

    public static void putUnderMaintenanceMonitor (String key, String value) {
        if (key != null) {
        	underMaintenanceMonitors.put(key, value);
        }
    }

    public static void removeUnderMaintenanceMonitor (String key) {
        if (key != null) {
        	underMaintenanceMonitors.remove(key);
        }
    }

	public static ConcurrentHashMap<String, JSONObject> getMonitorConfig() {
		// Returns the live map rather than a copy, so callers see later updates and can also
		// change it.
		return monitorConfig;
	}

}
