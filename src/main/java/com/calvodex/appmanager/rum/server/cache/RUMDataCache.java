package com.calvodex.appmanager.rum.server.cache;

import com.calvodex.appmanager.rum.metrack.METrackerUtil;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Maintains in-memory cache of RUM monitor configurations.
 * The cache is seeded by {@link #populateAllMontorConfigDetails()}
 * through calling AppManager, and kept up to date by
 * {@link #updateCache(JSONObject)} when ADD or UPDATE
 * instructions are received in a data pusher response.
 *
 */
public class RUMDataCache {

	/**
	 * App key -> full monitor configuration as returned by AppManager.
	 */
	private static ConcurrentHashMap<String, JSONObject> monitorConfig = new ConcurrentHashMap<String, JSONObject>();

	/**
	 * App key -> remainder of the key after its first 32 characters, for monitors currently unmanaged.
	 */
	private static ConcurrentHashMap<String, String> unManagedMonitors = new ConcurrentHashMap<String, String>();

	/**
	 * App key -> remainder of the key after its first 32 characters, for monitors currently under maintenance.
	 */
	private static ConcurrentHashMap<String, String> underMaintenanceMonitors = new ConcurrentHashMap<String, String>();

	/**
	 * Removes a monitor from the configuration cache.
	 * Called on DELETE instruction.
	 *
	 * @param appKey the application key to remove; no-op if null or absent
	 */
	public static void removeKeyFromCache(String appKey) {
	    // ConcurrentHashMap rejects null keys with NullPointerException, hence the guard.
	    if (appKey != null) {
	        RUMLog.log("DATACACHE", " RUMDataCache :: removeKeyFromCache() :: Removing key from cache :: " + appKey);
		    monitorConfig.remove(appKey);
		}
	}

	/**
	 * Returns the cached monitor configuration for the given app key.
	 *
	 * @param appKey the application key to look up
	 * @return the configuration {@link JSONObject}, or null if not cached
	 */
	public static JSONObject getMonitorConfig(String appKey) {
	    // A null appKey throws NullPointerException rather than returning null.
	    return monitorConfig.get(appKey);
	}

    /**
     * Fetches the monitor configuration from AppManager and populates
     * the cache.
     *
     * @return true if data collection should proceed, false if the agent
     *         should remain in idle state (e.g. HTTP status != 200)
     */
    public static boolean populateAllMontorConfigDetails() {
        boolean startDataCollection = true;
        int responseCode = 0;

        try {
            String url = Constants.getMonitorConfigURL().toString();
            RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMontorConfigDetails() :: Going to fetch monitor config details from AppManager :: " + Constants.getApmUrl());
            HTTPClient client = new HTTPClient(url);
            client.createClient();

            HashMap<String, String> params = new HashMap<>();
            params.put("apikey", Constants.getApmApikey());
            client.doPost(params);
            responseCode = client.getResponseCode();
            if (responseCode == 200) {
                startDataCollection = processAPMResponse(client);

            }
        } catch (Exception ex) {
            RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMontorConfigDetails() :: Exception while getting monitor config details");
            RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        }

        // This covers both a non-200 status and an exception thrown before the status was read,
        // because responseCode then stays 0. A 200 with an invalid body returns false without
        // setting the stop flag.
        if (responseCode != 200) {
            RUMLog.log("APMACCESSLOG", " RUM Agent failed to connect to AppManager :: Kindly verify AppManager details in AppServer.properties and check if AppManager is reachable");
            Constants.setErrorMessage(Constants.APPMANGER_NOT_REACHABLE);
            Constants.setRum_stop_datacollection(true);
            startDataCollection = false;
        }

        RUMLog.log("DATACACHE", " RUMDataCache :: populateAllMontorConfigDetails() :: Monitor config details in cache after first startup :: " + monitorConfig);
        // While this is false, DataProcessor calls this method again at the start of every run.
        Constants.setInit_dc(startDataCollection);
        return startDataCollection;
    }

    private static boolean processAPMResponse(HTTPClient client) throws Exception {
        try {
            String responseFromAPM = client.getResponse().trim();
            RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMontorConfigDetails() :: Response from AppManager :: " + responseFromAPM);
            // An invalid response leaves the cache and the connectivity time untouched.
            if (!Constants.isValidAPMResponse(responseFromAPM)) {
                RUMLog.log("AGENTLOG", " Data Collection Stopped! :: Due to :: <---------------- " + responseFromAPM + "------------------->");
                return false;
            } else {
                METrackerUtil.setApmConnectivityTime(System.currentTimeMillis());
                JSONObject response = new JSONObject(responseFromAPM);
                // AGENTID is set before the cache is filled. If DATA is missing, the agent id
                // stays set, the cache is left unchanged, and false is returned.
                Constants.setRumAgentId(response.getString("AGENTID"));
                JSONObject object = response.getJSONObject("DATA");
                updateCache(object);
                // METRICSLIMIT arrives as a string. If it is absent it becomes 0, which
                // addQueueData treats as no per-key limit. A non-numeric value throws after the
                // cache is already updated and returns false.
                int metricsLimit = Integer.parseInt(response.optString("METRICSLIMIT", "0"));
                Constants.setDataMetricsLimit(metricsLimit);
                boolean isMobileAPMMonitorPresent = response.optBoolean("isMobileAPMMonitorPresent", false);
                RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMontorConfigDetails() :: isMobileAPMMonitorPresent :: " + isMobileAPMMonitorPresent);
                // This path only starts the scheduler; nothing here stops it when the flag is
                // false.
                if (isMobileAPMMonitorPresent) {
                    Util.startMobileAPMScheduler();
                }
                return true;
            }
        } catch (Exception e) {
            RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMontorConfigDetails() :: Exception while processing APM response :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
            return false;
        }
    }

	/**
	 * Adds or updates monitor configurations in the cache from a JSON object
	 * whose keys are app keys and values are monitor configuration objects.
	 *
	 * @param object JSON object containing one or more monitor configurations
	 */
	public static void updateCache(JSONObject object) {
		// Merges rather than replaces: keys absent from object keep their old config, and present
		// keys are overwritten. A non-object value throws and ends the loop. Keys stored before
		// that point remain.
		try
		{
			Iterator<String> keys = object.keys();
			while(keys.hasNext()) {
				String appKey = keys.next();
				JSONObject configDetails = (JSONObject) object.get(appKey);
				monitorConfig.put(appKey, configDetails);
			}
		}
		catch(Exception e)
		{
		    RUMLog.log("DATACACHE", " RUMDataCache :: updateCache() :: Exception in setting monitor config data in cache :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
        RUMLog.log("DATACACHE", " Monitor config details in cache :: " + monitorConfig);
	}

	/**
	 * Returns the number of monitors currently held in the cache.
	 *
	 * @return monitor count
	 */
	public static int getNumberOfMonitorsInCache() {
	    return monitorConfig.size();
	}

	/**
	 * Returns the currently unmanaged monitors.
	 *
	 * @return map of app key -> key remainder after its first 32 characters
	 */
	public static ConcurrentHashMap<String, String> getUnManagedMonitors() {
        // Returns the live map; DataProcessor adds and removes entries on it directly.
        return unManagedMonitors;
    }

	/**
	 * Returns the monitors currently under maintenance.
	 *
	 * @return map of app key -> key remainder after its first 32 characters
	 */
	public static ConcurrentHashMap<String, String> getUnderMaintenanceMonitors() {
        return underMaintenanceMonitors;
    }

}
