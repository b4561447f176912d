package com.calvodex.appmanager.mobileapm.server.servlets;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.mobileapm.server.cache.MobileAPMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Servlet that receives performance metrics from mobile APM agents
 * and enqueues them for batch processing.
 *
 * <p>Request state responses:
 * <ul>
 *   <li>ACTIVE      - data accepted and queued</li>
 *   <li>DELETED     - unexpected URL or monitor not found in cache</li>
 *   <li>QUEUE_FULL  - queue already holds the maximum number of entries</li>
 *   <li>DCSTOPPED   - data collection is paused</li>
 *   <li>INVALID_REQUEST - missing body</li>
 *   <li>ERROR       - unexpected server error</li>
 * </ul>
 */
public class MobileAPMDataServlet extends HttpServlet {
    private static ConcurrentLinkedQueue<JsonObject> dataQueue = new ConcurrentLinkedQueue<>();
    private static final int MAX_QUEUE_SIZE = 10_000;
    private static Gson gson = new Gson();

    public void service(HttpRequest request, HttpResponse response) throws Exception {
        JsonObject jsonObject = new JsonObject();
        try {
            // A pause takes priority over every other check, so nothing is parsed while collection
            // is stopped.
            if (Constants.isMobile_stop_datacollection()) {
                jsonObject.addProperty("state", "DCSTOPPED");

            } else if (request.getBody() == null) {
                jsonObject.addProperty("state", "INVALID_REQUEST");

            } else {
                // A body that is valid JSON but not an object throws and the caller sees ERROR. An
                // empty body parses to null, which processDataMetrics reports as DELETED.
                JsonObject requestBody = gson.fromJson(request.getBodyAsString(), JsonObject.class);
                processDataMetrics(request, requestBody, jsonObject);
            }

        } catch (Exception e) {
            RUMLog.log("SERVLET", " MobileAPMDataServlet :: service() :: Failed to process data metrics request :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
            jsonObject.addProperty("state", "ERROR");
        }

        // Runs on every path, including after an exception, so the agent always gets a JSON reply.
        response.write(jsonObject.toString());
        response.close();
    }

    /**
     * Drains and returns all pending data metric entries from the queue.
     * <p>Uses poll() so concurrent additions during a drain are never lost.</p>
     *
     * @return snapshot of all entries that were in the queue at poll time
     */
    public static ConcurrentLinkedQueue<JsonObject> getDatametricsQueue() {
        // A fresh queue is handed out. Items added after poll() returns null stay in dataQueue for
        // the next drain.
        ConcurrentLinkedQueue<JsonObject> snapshot = new ConcurrentLinkedQueue<>();
        JsonObject item;
        while ((item = dataQueue.poll()) != null) {
            snapshot.add(item);
        }
        return snapshot;
    }

    /**
     * Validates the request, filters it against the cache, and adds it to the queue.
     * Returns DELETED if the URL does not match or the monitor is not in cache,
     * ACTIVE once successfully queued, or QUEUE_FULL if the queue already holds
     * 10,000 entries.
     *
     * @param request     the incoming request
     * @param requestBody parsed JSON body from the agent
     * @param returnObj   response JSON; state field is set unless an exception occurs
     */
    private static void processDataMetrics(HttpRequest request, JsonObject requestBody, JsonObject returnObj) {
        try {
            // The URL is compared case-insensitively. The cache lookup runs only when the URL
            // matches, so a wrong URL never reads the body.
            if (!(Constants.MOBILEAPM_DATA_METRICS_URL.equalsIgnoreCase(request.getRequestURL()) && isMonitorPresentInCache(requestBody))) {
                returnObj.addProperty("state", "DELETED");
            } else if (dataQueue.size() >= MAX_QUEUE_SIZE) {
                RUMLog.log("SERVLET",
                        " MobileAPMDataServlet :: service() :: Data queue is full (max=" + MAX_QUEUE_SIZE + "), dropping request");
                returnObj.addProperty("state", "QUEUE_FULL");
            } else {
                // The body object itself is queued, so this internal field travels with the
                // agent's data to whoever drains the queue.
                requestBody.addProperty(Constants.CLIENT_IP_INTERNAL_KEY, Util.extractClientIp(request));
                RUMLog.debug("SERVLET", " MobileAPMDataServlet :: service() ::DATAMETRICS :: " + requestBody);
                dataQueue.add(requestBody);
                returnObj.addProperty("state", "ACTIVE");
            }

        } catch (Exception e) {
            RUMLog.log("SERVLET", " MobileAPMDataServlet :: processDataMetrics() :: Failed to process data metrics :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
        }
    }

    /**
     * Checks whether the monitor identified by the key in the request body
     * is present in the Mobile APM monitor cache.
     *
     * @param requestBody full parsed request body containing the config object
     * @return true if the monitor is in cache, false otherwise
     */
    private static boolean isMonitorPresentInCache(JsonObject requestBody) {
        try {
            // A missing config object or appKey throws and returns false, so malformed bodies are
            // answered with DELETED.
            String appKey = requestBody.getAsJsonObject("config").get("appKey").getAsString();
            if (!MobileAPMDataCache.getMonitorConfig().containsKey(appKey)) {
                return false;
            }

        } catch (Exception e) {
            RUMLog.log("SERVLET", " MobileAPMDataServlet :: isMonitorPresentInCache() :: Failed to check monitor in cache :: Message :: " + e.getMessage());
            return false;
        }
        return true;
    }
}
