package com.calvodex.appmanager.rum.server.datahandler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.stats.RUMStatsListener;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;

import java.io.File;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled task that performs the following steps on each run:
 * <ol>
 *   <li>If not yet initialised, populate the monitor configuration cache from AppManager.</li>
 *   <li>Collect and report agent performance stats.</li>
 *   <li>Drain the data and trace metric queues into on-disk files unless those files already exist.</li>
 *   <li>Include unmanaged monitors and maintenance info in the payload.</li>
 *   <li>POST the payload to AppManager and process the response instructions.</li>
 *   <li>Delete the data and trace files unless this is a demo setup.</li>
 * </ol>
 *
 */
public class DataProcessor implements Runnable {

	/**
	 * Starts at 1 and resets to 0 just before the increment, so full stats are collected on the
	 * 30th, 60th, 90th run and so on.
	 */
	private static int scheduleCount = 1;
	private static long maxHitRecorded = 0;
	private static long maxHitTime = -1;
	/**
	 * Compared only for inequality, so the wrap from the last day of the year to day 1 also resets
	 * the peak.
	 */
	private static int lastRecordedDay = LocalDate.now().getDayOfYear();


	/**
	 * Returns the largest number of queued metrics drained in a single call today.
	 *
	 * @return max hit count recorded
	 */
	public static long getMaxHitRecorded() {
		return maxHitRecorded;
	}

	/**
	 * Returns the system time (ms) at which the maximum hit count was recorded.
	 *
	 * @return epoch millis of the peak hit event
	 */
	public static long getMaxHitTime() {
		return maxHitTime;
	}

	/**
	 * Executes the full data collection and APM push cycle.
	 */
	@Override
	public void run() {

		// Until the cache is seeded, each run only retries the fetch and returns. No stats are
		// collected and nothing is pushed.
		if (!Constants.getInit_dc()) {
			if (!RUMDataCache.populateAllMontorConfigDetails()) {
				RUMLog.log("APMACCESSLOG", " DataProcessor :: run() :: Data collection not started yet!");
				return;
			}
		}

		int currentDay = LocalDate.now().getDayOfYear();
		if (currentDay != lastRecordedDay) {
			maxHitRecorded = 0;
			maxHitTime = -1;
			lastRecordedDay = currentDay;
		}

		if (scheduleCount == 30) {
			scheduleCount = 0;
			RUMStatsListener.collectPerformanceStats(true);
		} else
			RUMStatsListener.collectPerformanceStats(false);

		scheduleCount += 1;
		int responseCode = 0;
		try {

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("apikey", Constants.getApmApikey());

			// An existing file is sent as it is, and the data queue is not drained on this run, so
			// new entries wait for a later run.
			if (FileUtil.doesFileExist(Constants.DATA_FILE)) {
				builder.addPart(Constants.DATA_METRICS, new FileBody(new File(Constants.DATA_FILE)));
			} else {
				ConcurrentLinkedQueue<JsonObject> dataQueue = RUMDataServlet.getDatametricsQueue();
				// An empty queue writes no file and adds no DataMetrics part.
				if (dataQueue.size() > 0) {
					FileUtil.writeToFile(Constants.DATA_FILE, getJsonData(dataQueue), StandardOpenOption.WRITE);
				    builder.addPart(Constants.DATA_METRICS, new FileBody(new File(Constants.DATA_FILE)));

				}
			}

			if (FileUtil.doesFileExist(Constants.TRACE_FILE)) {
				builder.addPart(Constants.TRACE_METRICS, new FileBody(new File(Constants.TRACE_FILE)));
			} else {
				ConcurrentLinkedQueue<JsonObject> traceQueue = RUMDataServlet.getTracemetricsQueue();
				if (traceQueue.size() > 0) {
					FileUtil.writeToFile(Constants.TRACE_FILE, getJsonData(traceQueue), StandardOpenOption.WRITE);
					builder.addPart(Constants.TRACE_METRICS, new FileBody(new File(Constants.TRACE_FILE)));

				}
			}

			if (RUMDataCache.getUnManagedMonitors() != null && RUMDataCache.getUnManagedMonitors().size() > 0) {
				RUMLog.debug("DATACACHE", " Unmanaged monitors in cache :: "+RUMDataCache.getUnManagedMonitors());
				// The map's toString form is sent, e.g. {key=remainder, ...}, not JSON.
				builder.addTextBody("UNMANAGED_MONITORS", ""+RUMDataCache.getUnManagedMonitors());
			}
		
			if (RUMDataCache.getUnderMaintenanceMonitors() != null && RUMDataCache.getUnderMaintenanceMonitors().size() > 0) {
				RUMLog.debug("DATACACHE", " Monitor under maintenance in cache :: "+RUMDataCache.getUnderMaintenanceMonitors());
				builder.addTextBody("UNDER_MAINTENANCE", ""+RUMDataCache.getUnderMaintenanceMonitors());
			}


			HTTPClient client = new HTTPClient(Constants.getPushRUMDataUrl());
			client.createClient();
			client.doPost(builder.build());
			responseCode = client.getResponseCode();

			// Only a 200 with a valid body clears the stop flag. A 200 with an invalid body leaves
			// the flag as it was and is not treated as unreachable.
			if (responseCode == 200) {
				String responseFromAPM = client.getResponse().trim();
				if (Constants.isValidAPMResponse(responseFromAPM)) {
					Constants.setRum_stop_datacollection(false);
				    getResponseData(responseFromAPM);
				}
			}

		} catch (Exception e) {
			RUMLog.log("APMACCESSLOG", " DataProcessor :: run() :: Exception occured :: Message :: " + e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}

		if (responseCode != 200) {
			RUMLog.log("APMACCESSLOG", " DataProcessor :: run() :: AppManager not reachable!");
		    Constants.setErrorMessage(Constants.APPMANGER_NOT_REACHABLE);
		    Constants.setRum_stop_datacollection(true);
		}

		// Outside demo setups, both files are removed whether or not the push succeeded, so a
		// failed push is not resent. Demo setups keep them and resend them on every run.
		if (!Constants.isDemoSetup()) {
			FileUtil.deleteFile(Constants.DATA_FILE);
			FileUtil.deleteFile(Constants.TRACE_FILE);
		}
	}

	/**
	 * Drains a metric queue and serialises its contents into a JSON string
	 * keyed by application key. Each key maps to an array of session metric objects.
	 *
	 * @param queue the concurrent queue to drain
	 * @return JSON string of the form {@code {appKey: [sessionMetrics, ...], ...}}
	 */
	public String getJsonData(ConcurrentLinkedQueue<JsonObject> queue) {

		JsonObject requestBody;
		JsonObject jsonData = new JsonObject();

		// The peak uses the size before draining. Entries arriving during the drain are still sent
		// but do not raise the peak.
		int dataSize = queue.size();
		if (dataSize > maxHitRecorded) {
			maxHitRecorded = dataSize;
			maxHitTime = System.currentTimeMillis();
		}

		Map<String, Integer> initialCounts = new HashMap<>();
		Map<String, Integer> droppedCounts = new HashMap<>();

		while ((requestBody = queue.poll()) != null) {

			try {

				// Runs before the key is read, so __clientIp is stripped even from an entry that
				// is then skipped.
				enrichWithGeoLocation(requestBody);

				// A missing configInfo or appKey throws. The entry has already been polled, so it
				// is neither sent nor counted.
				String rumKey = requestBody.getAsJsonObject("configInfo").get("appKey").getAsString();
				initialCounts.put(rumKey, initialCounts.getOrDefault(rumKey, 0) + 1);
				addQueueData(jsonData, requestBody, rumKey, droppedCounts);

			} catch (Exception ex) {
				RUMLog.log("STDOUT", " DataProcessor :: getJsonData() :: Exception while reading the queue :: Message :: " + ex.getMessage());
				RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
			}
		}

		for (Map.Entry<String, Integer> entry : initialCounts.entrySet()) {
			String rumKey = entry.getKey();

			RUMLog.log("SERVLET", "For the Key: " + rumKey +
					", Total requests received: " + entry.getValue() +
					" :: Total requests dropped: " + droppedCounts.getOrDefault(rumKey, 0));
		}

		return jsonData.toString();
	}

	/**
	 * Removes the internal {@code __clientIp} field, resolves geo-location
	 * details from the IP, and optionally sets the IP address in the body.
	 *
	 * Steps:
	 *   1. Read and remove __clientIp before any further processing
	 *   2. Attempt geo resolution; log any exception without aborting
	 *   3. If trackIpAddress is enabled for this monitor, set ipAddress field
	 *
	 * @param requestBody JsonObject that may carry __clientIp; mutated in place
	 */
	private void enrichWithGeoLocation(JsonObject requestBody) {
		if (requestBody == null || !requestBody.has(Constants.CLIENT_IP_INTERNAL_KEY)) {
			return;
		}

		String clientIp = "";
		// Removed before geo resolution so the internal field is gone even if resolution throws.
		JsonElement ipElement = requestBody.remove(Constants.CLIENT_IP_INTERNAL_KEY);
		// A null or non-primitive value leaves clientIp empty, and that empty value is still
		// passed on.
		if (ipElement != null && ipElement.isJsonPrimitive()) {
			clientIp = ipElement.getAsString();
		}

		try {
			Util.getClientGeoLocationDetails(clientIp, requestBody);

			if (isTrackIpAddressEnabled(requestBody)) {
				Util.setIpAddress(clientIp, requestBody);
			}

		} catch (Exception ex) {
			RUMLog.log("SERVLET", " DataProcessor :: enrichWithGeoLocation() :: Failed to resolve geo details :: " + ex.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
	}

	/**
	 * Checks whether trackIpAddress is enabled for the monitor that owns
	 * the given request body.
	 */
	private boolean isTrackIpAddressEnabled(JsonObject requestBody) {
		try {
			String appKey = requestBody.getAsJsonObject("configInfo").get("appKey").getAsString();
			JSONObject monitorCfg = RUMDataCache.getMonitorConfig(appKey);
			// A monitor missing from the cache, or a missing flag, counts as disabled.
			return monitorCfg != null && monitorCfg.optBoolean("trackIpAddress", false);
		} catch (Exception ex) {
			RUMLog.debug("SERVLET", " DataProcessor :: isTrackIpAddressEnabled() :: Exception message :: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Adds a session metric entry to the output JSON under its application key.
	 * Respects the per-key data-metrics limit; excess entries are dropped and counted.
	 *
	 * @param jsonData      the accumulating JSON output object (mutated in place)
	 * @param requestBody   the session metric entry to add
	 * @param rumKey        the application key used as the JSON field name
	 * @param droppedCounts map tracking dropped-entry counts per key
	 */
	private void addQueueData(JsonObject jsonData, JsonObject requestBody, String rumKey, Map<String, Integer> droppedCounts) {

		// 0 means no limit. With a limit of 100 and 130 entries for one key, 100 are kept and 30
		// are counted as dropped. The first entry for a key is always kept.
		int metricsLimit = Constants.getDataMetricsLimit();
		if (jsonData.has(rumKey)) {
			JsonArray keyData = jsonData.getAsJsonArray(rumKey);
            if (metricsLimit == 0 || keyData.size() < metricsLimit) {
				keyData.add(requestBody);

			} else {
				droppedCounts.put(rumKey, droppedCounts.getOrDefault(rumKey, 0) + 1);
			}

		} else {
			JsonArray dataArray = new JsonArray();
			dataArray.add(requestBody);
			jsonData.add(rumKey, dataArray);
		}
	}

	/**
	 * Parses the instruction response from AppManager and applies cache
	 * mutations: DELETE keys, UNMANAGE/MANAGE lists, UNDERMAINTENANCE status,
	 * STARTDC lists, and ADD/UPDATE monitor configurations.
	 *
	 * @param response raw JSON string returned by the AppManager push endpoint
	 */
	private void getResponseData(String response) {
		try {

			RUMLog.debug("APMACCESSLOG", " DataProcessor :: getResponseData() ::  Response :: "+response);
			// All six sections are required. getJSONArray and getJSONObject throw on a missing
			// one, which skips every later step while earlier steps stay applied.
			JSONObject data = new JSONObject(response).getJSONObject("DATA");

			JSONArray toDelete = data.getJSONArray("DELETE");
			for (int i = 0; i < toDelete.length(); i++) {
				// Only the config entry is removed; the unmanaged and maintenance maps keep this
				// key.
				RUMDataCache.removeKeyFromCache(toDelete.getString(i));
			}

			JSONArray toUnmanage = data.getJSONArray("UNMANAGE");
			for (int i = 0; i < toUnmanage.length(); i++) {
				String key = toUnmanage.getString(i);
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Going to unmange :: " + key);
				// Keys shorter than 32 characters throw here and abort the remaining steps. For a
				// 40-character key, the last 8 characters are stored.
				RUMDataCache.getUnManagedMonitors().put(key, key.substring(32));
			}

			JSONArray manage = data.getJSONArray("MANAGE");
			for (int i = 0; i < manage.length(); i++) {
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Going to manage :: " + manage.get(i));
				// Removal uses the raw element, so only a string element matches a stored key.
				RUMDataCache.getUnManagedMonitors().remove(manage.get(i));
			}

			JSONArray underMaintenance = data.getJSONArray("UNDERMAINTENANCE");
			for (int i = 0; i < underMaintenance.length(); i++) {
				String key = underMaintenance.getString(i);
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Monitor under maintenance :: Stopping DC :: " + key);
				RUMDataCache.getUnderMaintenanceMonitors().put(key,  key.substring(32)); 
			}

			JSONArray startDC = data.getJSONArray("STARTDC");
			for (int i = 0; i < startDC.length(); i++) {
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Resume DC for :: " + startDC.get(i));
				RUMDataCache.getUnderMaintenanceMonitors().remove(startDC.get(i)); 
			}
			
			JSONObject addMonitor = data.getJSONObject("ADDUPDATE");
			if (addMonitor.length() > 0) {
				RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: ADD or UPDATE called :: " + addMonitor);
				RUMDataCache.updateCache(addMonitor);
			}

            // Read inside DATA here, whereas the startup path in RUMDataCache reads it from the
            // top level of the response.
            boolean isMobileAPMMonitorPresent = data.optBoolean("isMobileAPMMonitorPresent", false);
            if (isMobileAPMMonitorPresent) {
                RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Mobile APM monitor is present in the response");
                Util.startMobileAPMScheduler();
            }

		} catch (Exception ex) {
			RUMLog.log("APMACCESSLOG", " DataProcessor :: getResponseData() :: Exception while updating monitor config details :: " + response + " :: Message :: " + ex.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
	}


}
