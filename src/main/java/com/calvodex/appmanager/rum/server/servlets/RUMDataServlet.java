/*
 * Accepts JSON beacons posted by browsers, tags each with the client IP and places it on one of
 * two static in-memory queues: data metrics or trace metrics, chosen by request URL. The static
 * drain methods hand over everything queued so far and leave the queues empty. Request threads and
 * the consumer share only these lock-free queues.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RUMDataServlet extends HttpServlet 
{
	/**
	 * Unbounded, so it grows until a drain call empties it.
	 */
	private static ConcurrentLinkedQueue<JsonObject> dataQueue = new ConcurrentLinkedQueue<JsonObject>();
	private static ConcurrentLinkedQueue<JsonObject> traceQueue = new ConcurrentLinkedQueue<JsonObject>();
	
	/**
	 * One shared parser serves all request threads.
	 */
	private static Gson gson = new Gson();
	
	public void service(HttpRequest request, HttpResponse response) throws Exception
	{
		try
		{
			// An early return still runs the finally block, so every request gets the CORS header
			// and is closed.
			if(request.getBody() == null)
				return;
			
			JsonObject requestBody = gson.fromJson(request.getBodyAsString(), JsonObject.class);			
			if(requestBody == null)
				return;
			// The IP is added before routing, so entries in both queues carry it. A body posted to
			// any other URL is parsed and tagged, then dropped.
			requestBody.addProperty(Constants.CLIENT_IP_INTERNAL_KEY, Util.extractClientIp(request));
			if(Constants.DATA_METRICS_URL.equalsIgnoreCase(request.getRequestURL())){
				RUMLog.debug("SERVLET"," RUMDataServlet :: service() ::DATAMETRICS :: "+requestBody);
				dataQueue.add(requestBody);
			} 
			else if(Constants.TRACE_METRICS_URL.equalsIgnoreCase(request.getRequestURL())) { 
				RUMLog.debug("SERVLET"," RUMDataServlet :: service() ::TRACE METRICS :: "+requestBody);
				traceQueue.add(requestBody);
			}
		}
		catch(Exception e)
		{
			// Malformed JSON makes the parse above throw, which lands here, and the request is
			// still answered.
			RUMLog.log("SERVLET"," RUMDataServlet :: service() :: Failed to process data metrics request :: Message :: "+e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		finally 
		{
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.close();
		}
	}
	
	public static ConcurrentLinkedQueue<JsonObject> getDatametricsQueue() {
		// Drains rather than copies: polling empties the shared queue, so a second call returns
		// only items added since the first. An item arriving during the loop goes into this batch
		// or the next one.
		ConcurrentLinkedQueue<JsonObject> snapshot = new ConcurrentLinkedQueue<JsonObject>();
		JsonObject item;
		while ((item = dataQueue.poll()) != null) {
		snapshot.add(item);
		}
		return snapshot;
	}

	/**
	 * Same drain behaviour as above, for trace beacons.
	 */
	public static ConcurrentLinkedQueue<JsonObject> getTracemetricsQueue() {
		ConcurrentLinkedQueue<JsonObject> snapshot = new ConcurrentLinkedQueue<JsonObject>();
		JsonObject item;
		while ((item = traceQueue.poll()) != null) {
		snapshot.add(item);
		}
		return snapshot;
	}
}
