/*
 * Boots the agent: creates a lock file, sets up logging and configuration in a fixed order, starts
 * the web server, warms caches and schedules background jobs on one shared pool. An empty API key
 * skips those jobs and sets the stop-collection flag and error message that the script and welcome
 * servlets read. A shutdown hook deletes the lock file, stops the pool and writes any beacons
 * still queued in the servlets to files. The finally block records startup timing whether or not
 * startup succeeded.
 */
package com.calvodex.appmanager.rum.server.startup;

import com.google.gson.JsonObject;
import com.calvodex.appmanager.mobileapm.server.datahandler.MobileAPMDataProcessor;
import com.calvodex.appmanager.mobileapm.server.servlets.MobileAPMDataServlet;
import com.calvodex.appmanager.rum.client.webconsole.LaunchWebConsole;
import com.calvodex.appmanager.rum.metrack.METrackerUtil;
import com.calvodex.appmanager.rum.metrack.RUMMETrackdataPusher;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.LogRotator;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;
import com.zoho.wms.asyncweb.server.AsyncWebServerAdapter;

import java.io.File;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StartServer
{
	public static void main(String[] args)
	{
		long agentStartupTime = System.currentTimeMillis();
		try
		{
			// The path is relative, so the file lands in the working directory. The shutdown hook
			// also deletes it.
			File lckFile = new File("rum.lck");
			if (!lckFile.exists())
			{
				lckFile.createNewFile();
				lckFile.deleteOnExit();
			}
			RUMLog.initLogger();
			// Installed right after the logger, so failures on any later thread have a handler.
			Thread.setDefaultUncaughtExceptionHandler(new OOMExceptionHandler());
			
			// Order matters: properties are loaded first, then ports may be changed, and the
			// default URIs are derived from them before the server starts.
			Constants.setSystemPropertiesAtStartup();
			Constants.initAppServerProps();
			Constants.checkAndChangePorts();
			Constants.updateDefaultURI();
			Constants.updateMobileAPMDefaultURI();
			AsyncWebServerAdapter.initialize();
			// Marks the end of startup. The start time taken on entry is stored in the finally
			// block.
			METrackerUtil.setAgentStartEndTime(System.currentTimeMillis());
			RUMLog.log("AGENTLOG"," StartServer :: main() :: RUM Agent Started Successfully!");
			Constants.updateRUMScriptInCache();
			Constants.updateGeoLocationAPIInCache();
			RUMLog.log("CONFIG"," RUM Agent version = "+Constants.getRumVersion());
			RUMLog.log("CONFIG"," Extend RUM Session duration = "+Constants.isExtendSessionExpirationDuration());
			RUMLog.log("CONFIG"," AppManager URL = "+Constants.getApmUrl());
			ScheduledExecutorService tasklist = Executors.newScheduledThreadPool(Constants.SCHEDULER_THREAD_POOL_SIZE);
						
			// Only this check gates data collection; the web console below launches either way.
			if(Util.isEmpty(Constants.getApmApikey()))
			{
				Constants.setRum_stop_datacollection(true);
				Constants.setErrorMessage("INVALID KEY");
				RUMLog.log("AGENTLOG"," StartServer :: main() :: RUM API Key is invalid :: Please provide valid API Key in AppServer.properties. Refer KB - https://kb.example/articles/rum-agent-faq");
			}
			else
			{
				RUMLog.log("AGENTLOG"," StartServer :: main() :: Starting Data processor");
				
				DataProcessor pushRUMData = new DataProcessor();
				// An initial delay of 0 runs the first push at once, then once every poll interval
				// in minutes.
				tasklist.scheduleAtFixedRate(pushRUMData, 0,Constants.getPollInterval(),TimeUnit.MINUTES);
				
				LogRotator logRotator = new LogRotator();
		        // 1440 minutes is one day, so the first rotation waits a full day.
		        tasklist.scheduleAtFixedRate(logRotator, 1440,1440,TimeUnit.MINUTES);
				
		        RUMMETrackdataPusher metrackDatapusher = new RUMMETrackdataPusher();
				// Runs once a minute after start, then daily from the 30-minute mark.
				tasklist.schedule(metrackDatapusher, 1, TimeUnit.MINUTES);
				tasklist.scheduleAtFixedRate(metrackDatapusher, 30,1440,TimeUnit.MINUTES);
				
				// The pool is handed over only on the valid-key path.
				Util.setSchedulerService(tasklist);
			}

			LaunchWebConsole.launchRUMWeb();
			// Skipped if any step above throws. In that case no hook is registered and queued
			// beacons are not written at exit.
			registerForShutDown(tasklist);
		}
		catch(Exception e)
		{
			RUMLog.log("AGENTLOG"," StartServer :: main() :: Exception while starting RUM Agent :: Message :: "+e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		finally
		{
			METrackerUtil.setAgentStartupTime(agentStartupTime);
			if(METrackerUtil.isFirstStartup())
			{
				METrackerUtil.updateFirstStartupDetails("rumFirstStartupTime", String.valueOf(METrackerUtil.getAgentStartupTime()), false);
				METrackerUtil.updateFirstStartupDetails("rumFirstStartupEndTime", String.valueOf(METrackerUtil.getAgentStartEndTime()), false);
			}
			// -1 means no connectivity time was recorded, so nothing is stored.
			if(-1 != METrackerUtil.getApmConnectivityTime())
			{
				METrackerUtil.updateFirstStartupDetails("apmFirstConnectivityTime", String.valueOf(METrackerUtil.getApmConnectivityTime()), true);
			}
		}
	}
	
	public static void registerForShutDown(ScheduledExecutorService tasklist)
	{   
	      Runtime.getRuntime().addShutdownHook(new Thread(){
	        public void run(){
	        	try
	        	{
	        	  // Has its own try, so a failed delete does not stop the flush below.
	        	  File lckFile = new File("rum.lck");
				  if (lckFile.exists())
	                lckFile.delete();
	        	}
				catch(Exception e)
				{
					RUMLog.log("STDERR", LogConstants.getStackTrace(e));
				}
	        	
	        	try
	        	{
	        		RUMLog.log("AGENTLOG"," StartServer :: registerForShutDown() :: Shutdown Agent called!");
	        		// shutdown() blocks new runs but does not wait for a running task, so a push
	        		// already in progress may overlap the flush below.
	        		tasklist.shutdown();
		        	
		        	DataProcessor processor = new DataProcessor();
		        	
		      	 	// Draining empties the servlet queue. An empty queue writes nothing, so the
		      	 	// file is left untouched.
		      	 	ConcurrentLinkedQueue<JsonObject> dataQueue = RUMDataServlet.getDatametricsQueue();
			 		if(dataQueue.size() > 0) {
			 			FileUtil.writeToFile(Constants.DATA_FILE, processor.getJsonData(dataQueue), StandardOpenOption.WRITE);
			 		}	 	
			 		
			 		ConcurrentLinkedQueue<JsonObject> traceQueue = RUMDataServlet.getTracemetricsQueue();
			 		if(traceQueue.size() > 0) {
			 			FileUtil.writeToFile(Constants.TRACE_FILE, processor.getJsonData(traceQueue), StandardOpenOption.WRITE);
			 		}
			 		
			 		// Mobile beacons are flushed the same way, through their own processor and
			 		// file.
			 		MobileAPMDataProcessor mobileProcessor = new MobileAPMDataProcessor();
			 		
			 		ConcurrentLinkedQueue<JsonObject> mobileDataQueue = MobileAPMDataServlet.getDatametricsQueue();
			 		if(mobileDataQueue.size() > 0) {
			 			FileUtil.writeToFile(Constants.MOBILE_DATA_FILE, mobileProcessor.getJsonData(mobileDataQueue), StandardOpenOption.WRITE);
			 		}
	        	}
	        	catch(Exception ex)
	        	{
	        		RUMLog.log("AGENTLOG"," StartServer :: registerForShutDown() :: Shutdown Failed :: Message :: "+ex.getMessage());
	        		RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
	        	}
	        }
	      });
	    }
}
