/*
 * Static helpers for the RUM server. They read a keystore properties file and move its plain
 * keypass to an encrypted entry using a key from a serialized instance file. Other helpers read
 * and write properties files and find a free port. For incoming payloads they pick out the client
 * IP and record geolocation fields under "sessionInfo". Geolocation comes either from in-memory IP
 * ranges or from a configurable HTTP API called through one shared client. The last helpers store
 * a scheduler and start the mobile APM data processor on it once.
 */
package com.calvodex.appmanager.rum.server.util;

import com.adventnet.iam.security.IPUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.mobileapm.server.datahandler.MobileAPMDataProcessor;
import com.zoho.wms.asyncweb.server.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;

public class Util
{
   /**
    * Resolved once at class load from the "server.home" system property. Every file path below is
    * built on it.
    */
   private static final String CONF_FOLDER = System.getProperty("server.home") + File.separator + "conf" + File.separator;
   private static final String KEYSTORE_PROPERTIES_FILE = CONF_FOLDER + "sslcerts" + File.separator + "rumagent.properties";
   private static final String RUM_INSTANCE_FILE = CONF_FOLDER + "ruminstance.ser";
   public static final String INSTALL_TIME_FILE = CONF_FOLDER + "InstallTimeLog.properties";

   private static Gson gson = new Gson();
   private static volatile ScheduledExecutorService schedulerService = null;
   private static volatile boolean mobileAPMSchedulerStarted = false;

   /**
    * The shared geo client and this config use 120-second connect, response and pool-lease
    * timeouts for every geo API call.
    */
   private static final RequestConfig geoRequestConfig = RequestConfig.custom().setConnectTimeout(Timeout.ofSeconds(120)).setResponseTimeout(Timeout.ofSeconds(120)).setConnectionRequestTimeout(Timeout.ofSeconds(120)).build();
   private static final CloseableHttpClient geoHttpClient = HttpClients.custom().setDefaultRequestConfig(geoRequestConfig).build();

	public static boolean isEmpty(String value)
	{
		// The literal string "null" also counts as empty, as does null or "".
		return (value == null || "".equals(value) || "null".equals(value));
	}

   /**
    * Always returns both "keystore" and "keypass". On any failure keypass stays "", and the error
    * is logged rather than thrown.
    */
   public static Properties getKeyStoreDetails()
   {
      Properties keystoreDetails = new Properties();
      String keypass = "";
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try
      {
         fis  = new FileInputStream(new File(KEYSTORE_PROPERTIES_FILE));
         Properties sslCertProps = new Properties();
         sslCertProps.load(fis);
         keystoreDetails.setProperty("keystore",sslCertProps.getProperty("keystore"));
         Properties keyprops = Util.readEncryptedKey(sslCertProps,"keypass","encryptedkeypass");
         keypass = keyprops.getProperty("value");
         // readEncryptedKey sets rewrite only after moving a plain keypass into an encrypted entry
         // in sslCertProps. Storing the file here persists that change, so later reads take the
         // decrypt branch.
         if(Boolean.parseBoolean(keyprops.getProperty("rewrite")))
         {
            fos = new FileOutputStream(KEYSTORE_PROPERTIES_FILE);
            sslCertProps.store(fos,null);    
         }
      }
      catch(Exception ex)
      {
         RUMLog.log("STDERR",LogConstants.getStackTrace(ex));
      }
      finally
      {
         if(fis != null)
         {
            try
            {
               fis.close();
            }
            catch(IOException e)
            {
               RUMLog.log("STDERR",LogConstants.getStackTrace(e));
            }
         }
         if(fos != null)
         {
            try
            {
               fos.close();
            }
            catch(IOException e)
            {
               RUMLog.log("STDERR",LogConstants.getStackTrace(e));
            }
         }
      }
      keystoreDetails.setProperty("keypass",keypass);
      return keystoreDetails;        
   }

   /**
    * Returns null if reading or creating the instance fails; the error is only logged.
    */
   public static String getEncryptionKey()
   {
      RUMInstance rumInstance=null;
      String key=null;
      try
      {
         if(new File(RUM_INSTANCE_FILE).exists())
         {
            rumInstance=RUMInstance.read(RUM_INSTANCE_FILE);
         }
         else
         {
            //For first RUM installations
            rumInstance=RUMInstance.getNewInstance();
            // Writing the new instance keeps the same encryption key for later calls, so values
            // encrypted now can be decrypted after a restart.
            RUMInstance.write(RUM_INSTANCE_FILE, rumInstance);
         }
         key=rumInstance.getEncryptionKey();
      }
      catch(Exception ex)
      {
         RUMLog.log("STDERR",LogConstants.getStackTrace(ex));
      }
      return key;
   }

   /**
    * Returns a Properties with "value" (the plain value, or "" when nothing usable was found) and
    * "rewrite" ("true" only when props was changed in place). If the encrypted entry is present,
    * it is decrypted and props is left alone. Otherwise the plain entry is encrypted and stored
    * under encryptedKeyName, and the plain entry is removed.
    */
   protected static Properties readEncryptedKey(Properties props,String keyname,String encryptedKeyName)
   {
      Properties toReturn = new Properties();
      String keyvalue = "";
      boolean rewrite = false;
      String encryptionKey=getEncryptionKey();
      String value = props.getProperty(encryptedKeyName);
      if(Util.isEmpty(value))
      {
         value = props.getProperty(keyname);
         if(!Util.isEmpty(value))
         {
            if("apm.apikey".equals(keyname)) {
               // For the "apm.apikey" entry, double quotes are stripped before encryption, so a
               // quoted value in the file is stored without them.
               value = value.replace("\"","");
            }
            String encryptedKey = AES256Util.encrypt(value,encryptionKey);
            // If encryption gives an empty result, props stays unchanged and the returned value is
            // "".
            if(!Util.isEmpty(encryptedKey))
            {
               props.setProperty(encryptedKeyName, encryptedKey);
               props.remove(keyname);
               rewrite = true;   
               keyvalue = value;
            }
         }
         else
         {
            RUMLog.log("STDOUT"," Util :: readEncryptedKey() :: "+keyname+" is Empty!");
         }
      }
      else
      {
         keyvalue = AES256Util.decrypt(value,encryptionKey);
      }
      toReturn.setProperty("value",keyvalue);
      toReturn.setProperty("rewrite",""+rewrite);
      return toReturn;
   }

	/**
	 * Tests a port by trying to bind a ServerSocket to it. Any IOException, such as the port
	 * already being bound, counts as occupied. The socket is closed again in finally.
	 */
	protected static boolean isPortOccupied(int port)
	{
		ServerSocket ss = null;
		try
		{
			ss = new ServerSocket(port);
			ss.setSoTimeout(10);
		}
		catch(IOException e)
		{
			return true;
		}
		finally
		{
			try
			{
				if(ss!=null)
				{
					ss.close();
				}
			}
			catch(Exception e)
			{
				RUMLog.log("STDERR",LogConstants.getStackTrace(e));
			}
		}
		return false;
	}

	/**
	 * Checks up to ten ports starting at port + 1, and uses 1024 as the base for non-positive
	 * input. Base 8080 checks 8081 through 8090 and returns the first free one. If all ten are
	 * taken, 8090 is still returned.
	 */
	protected static int getAvailablePort(int port)
	{
		if(port<=0)
		{
			port=1024;
		}
		int retrycount=0;
		while(retrycount<10)
		{
			retrycount++;
			port++;
			if(!isPortOccupied(port))
			{
				break;
			}
		}
		return port;
	}

	/**
	 * Returns an empty Properties if the file is missing or unreadable; the error is logged, not
	 * thrown.
	 */
	public static Properties readProperties(String filename)
	{
		Properties toread = new Properties();
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(new File(filename));
			toread.load(fis);
		}
		catch(Exception e)
		{
			RUMLog.log("STDERR",LogConstants.getStackTrace(e));
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
					RUMLog.log("STDERR",LogConstants.getStackTrace(e));
				}
			}
		}
		return toread;
	}

	/**
	 * Errors are logged and swallowed, so callers cannot tell whether the write succeeded.
	 */
	public static void writeProperties(Properties towrite, String filename)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(new File(filename));
			towrite.store(fos,null);
		}
		catch(Exception ex)
		{
			RUMLog.log("STDERR",LogConstants.getStackTrace(ex));    
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException e)
				{
					RUMLog.log("STDERR",LogConstants.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Returns "" for a null request or when no address is found, never null.
	 */
	public static String extractClientIp(HttpRequest request)
	{
		if(request==null)
		{
			return "";
		}
		String ipAddress=request.getHeader("x-forwarded-for");
		if(ipAddress != null && !"".equals(ipAddress)) {
			// Takes the first comma-separated entry of X-Forwarded-For, trimmed, so a header "A,
			// B" yields "A". Without the header, the socket's remote address is used.
			ipAddress = ipAddress.split(",")[0].trim();
		}else{
			ipAddress = request.getRemoteAddr();
		}
		return ipAddress == null ? "" : ipAddress;
	}
	
  /**
   * This method will be used to add country, ISP and region details in session json.
   * Private IPs are resolved only when the server side config allows them.
   * 
   * @param ipAddress - Remote IP Address
   * @param json - Payload received from the agent
   */
	public static void getClientGeoLocationDetails(String ipAddress, JsonObject json)
	{
		String countryCode = "";
		String countryName = "";
		String regionCode = "";
		String regionName = "";
		String ispName = "";
		
		if(json == null)
			return;
		
      JsonObject sessionData;
		// Creates "sessionInfo" when it is missing or not an object, replacing any non-object
		// value.
		if(!json.has("sessionInfo") || !json.get("sessionInfo").isJsonObject()) {
			sessionData = new JsonObject();
			json.add("sessionInfo", sessionData);
		} else {
			sessionData = json.getAsJsonObject("sessionInfo");
		}
		
		// Private addresses are skipped unless allowed by config (see isPrivateIP), and so are
		// empty ones. In both cases the five fields are still written, holding "".
		if(ipAddress != null && !"".equals(ipAddress) && !isPrivateIP(ipAddress)) {
			String apiResponse = "NA";
			try
			{
				// Geo API type 0 uses the preloaded ranges in Constants. Any other value calls the
				// HTTP API.
				if(Constants.getGeoApiType() == 0)
				{
					//if GeoApiType is reader - read the IP and Country pre-fetched values from memory.
					countryCode = getCountryCode(ipAddress);
					countryName = Constants.COUNTRY_NAME_MAP.get(countryCode);
					// getCountryCode returns "0" when no range matches, and a code missing from
					// COUNTRY_NAME_MAP becomes "Others".
					if(countryName == null)
						countryName = "Others";
				} else {
					//else fetch the same from API
					String[] geoResult = fetchGeoLocationFromApi(ipAddress);
					// Indices follow the array order built in fetchGeoLocationFromApi: response,
					// country code, country name, ISP, region code, region name.
					apiResponse = geoResult[0];
					countryCode = geoResult[1];
					countryName = geoResult[2];
					ispName = geoResult[3];
					regionCode = geoResult[4];
					regionName = geoResult[5];
				}
			}
			catch (Exception ex) {
				RUMLog.log("SERVLET"," Util :: getClientGeoLocationDetails() :: Exception in getting location data :: Message :: " + ex.getMessage());
				if(Constants.getGeoApiType() != 0) {
					RUMLog.debug("SERVLET"," Util :: getClientGeoLocationDetails() :: API response :: " + apiResponse);
				}
				RUMLog.log("STDERR",LogConstants.getStackTrace(ex));
			}
			// After an exception, the fields keep whatever was assigned before the failure. The
			// API branch assigns nothing until the call returns, so they stay "".
			sessionData.addProperty("country", countryName);
			sessionData.addProperty("countryCode", countryCode);
			sessionData.addProperty("isp", ispName);
			sessionData.addProperty("region", regionName);
			sessionData.addProperty("regionCode", regionCode);
		} else {
			RUMLog.debug("SERVLET","Util :: getClientGeoLocationDetails() :: Failed to resolve the client location due to invalid IP Address!");
			sessionData.addProperty("country", countryName);
			sessionData.addProperty("countryCode", countryCode);
			sessionData.addProperty("isp", ispName);
			sessionData.addProperty("region", regionName);
			sessionData.addProperty("regionCode", regionCode);
		}
	}
   
   /**
    * This method will be used to set the remote IP field in session json.
    * 
    * @param ipAddress - Remote IP Address
    * @param json - Payload received from the agent
    */
   public static void setIpAddress(String ipAddress, JsonObject json) {
		// Skipped for a null payload or an empty IP, with "null" counting as empty.
		if(json == null || isEmpty(ipAddress))
			return;
		JsonObject sessionData;
		if(!json.has("sessionInfo") || !json.get("sessionInfo").isJsonObject()) {
			sessionData = new JsonObject();
			json.add("sessionInfo", sessionData);
		} else {
			sessionData = json.getAsJsonObject("sessionInfo");
		}
		sessionData.addProperty("ipAddress", ipAddress);	
   }
	
	/**
	 * Returns six strings in a fixed order that the caller reads by index. Network and parse
	 * errors propagate to the caller.
	 */
	private static String[] fetchGeoLocationFromApi(String ipAddress) throws Exception 
	{
		String countryCode = ""; //NO I18N
		String countryName = ""; //NO I18N
		String regionCode = ""; //NO I18N
		String regionName = ""; //NO I18N
		String ispName = ""; //NO I18N

		String apiResponse;
		String api_url = getGeolocationAPI(ipAddress);
		HttpGet get = new HttpGet(api_url);
		String scheme = "http"; //NO I18N
		// The scheme follows the configured base URL. Host and port come from the built URL.
		if (Constants.getGeoApiUrl().startsWith("https"))
		{
			scheme = "https"; //NO I18N
		}
		URL apiurl = URI.create(api_url).toURL();
		HttpHost target = new HttpHost(scheme, apiurl.getHost(), apiurl.getPort());
		// The response is closed by try-with-resources once the body is read into a string.
		try (CloseableHttpResponse response = geoHttpClient.execute(target, get)) {
			HttpEntity entity = response.getEntity();
			apiResponse = EntityUtils.toString(entity);
		}

		JsonObject geoData = gson.fromJson(apiResponse, JsonObject.class);

		// Gson returns null for an empty body, and the empty fields are then returned.
		if (geoData == null)
		{
			RUMLog.log("SERVLET", " Util :: getClientGeoLocationDetails() :: Null/unparseable geo-IP response; IP=" + ipAddress);
			return new String[]{apiResponse, countryCode, countryName, ispName, regionCode, regionName};
		}

		countryCode = geoData.has(Constants.getGeoApiCountryCodeKey()) ? geoData.get(Constants.getGeoApiCountryCodeKey()).getAsString() : countryCode;
		countryName = geoData.has(Constants.getGeoApiCountryKey()) ? geoData.get(Constants.getGeoApiCountryKey()).getAsString() : countryName;
		ispName = geoData.has(Constants.getGeoApiIspKey()) ? geoData.get(Constants.getGeoApiIspKey()).getAsString() : ispName;

		// The region code is read only when the region name key is present. A response with only
		// the code leaves both empty.
		if (geoData.has(Constants.getGeoApiRegionKey()))
		{
			regionCode = geoData.has(Constants.getGeoApiRegionCodeKey()) ? geoData.get(Constants.getGeoApiRegionCodeKey()).getAsString() : regionCode;
			regionName = geoData.get(Constants.getGeoApiRegionKey()).getAsString();
		}

		return new String[]{apiResponse, countryCode, countryName, ispName, regionCode, regionName};
	}

	private static long convertIpToLong(String ipAddress)
	{
		String[] tokens = null;
		long ipLongValue = 0l;
		try
		{
			tokens = ipAddress.split("\\."); //NO I18N
			for (int i = 0; i < tokens.length; i++)
			{
				int power = 3 - i;
				ipLongValue += (Integer.parseInt(tokens[i]) * Math.pow(256, power));
			}
		}
		catch (Exception ex)
		{
			ipLongValue = 0l;
		}
		return ipLongValue;
	}

	/**
	 * Linear scan over the preloaded ranges with inclusive bounds. The first matching bean wins.
	 */
	private static String getCountryCode(String ipAddress)
	{
		long ipLongValue = convertIpToLong(ipAddress);
		for (int i = 0; i < Constants.IP_BEAN_LIST.size(); i++)
		{
			IPBean bean = Constants.IP_BEAN_LIST.get(i);
			if (ipLongValue >= bean.getStartRange() && ipLongValue <= bean.getEndRange())
			{
				return bean.getCountryCode();
			}
		}
		return "0"; //NO I18N
	}
	
	/**
	 * In replace mode the "{query}" placeholder is swapped for the IP. Otherwise "key=ip" is
	 * appended after "?", or after "&" when the base URL already has a query string.
	 */
	private static String getGeolocationAPI(String ipAddress) {

		String geoApiUrl = Constants.getGeoApiUrl();
		if(Constants.isReplaceUri()) {
			return geoApiUrl.replace("{query}", ipAddress);
		}

		StringBuilder api_url = new StringBuilder(geoApiUrl);

		if (geoApiUrl.contains("?"))
		{
			api_url.append("&");
		}
		else
		{
			api_url.append("?");
		}

		// Non-IPv4 values are URL-encoded, so IPv6 colons become "%3A". If encoding fails, the raw
		// value is used.
		if (!IPUtil.isValidIPv4(ipAddress))
		{
			try
			{
				ipAddress = URLEncoder.encode(ipAddress, StandardCharsets.UTF_8.toString());
			}
			catch (Exception e)
			{
				RUMLog.debug("SERVLET", "Util :: getGeolocationAPI() :: Error occured while encoding the IP Address " + ipAddress + " :: Message :: " + e.getMessage());
			}
		}

		api_url.append(Constants.getGeoApiIpKey()).append("=").append(ipAddress);

		return api_url.toString();
	}
	
	/**
	 * Returns false without checking when private IPs are allowed by config, so every address goes
	 * on to lookup. A failed check also returns false.
	 */
	private static boolean isPrivateIP(String ipAddress) {
		
		boolean privateIp = false;
		
		if(Constants.allowPrivateIP())
			return privateIp;
		
		try
		{
			privateIp = IPUtil.isPrivateIP(ipAddress);
			RUMLog.debug("SERVLET","Util :: isPrivateIP() :: Is Private IP found? " + privateIp);
		}
		catch (Exception e)
		{
			RUMLog.debug("SERVLET","Util :: isPrivateIP() :: Exception occurred due to " + e.getMessage());
		}
		
		
		return privateIp;
	}
	
	/**
	 * This method will be used to set the scheduled ExecutortService
	 * 
	 * @param scheduler - Scheduler to set for performing MobileAPPData processing
	 */
	public static void setSchedulerService(ScheduledExecutorService scheduler) {
	  // Stored in a volatile field so that startMobileAPMScheduler sees it from any thread.
	  schedulerService = scheduler;
	}
   
   /**
    * This method will be used to start the MobileAPP Data push processor.
    * It is started only once, and only after a scheduler has been set.
    */
   public static synchronized void startMobileAPMScheduler() {
      // Synchronized with the flag so the processor is scheduled at most once. A call made before
      // a scheduler is set does nothing and can be repeated later.
      if(!mobileAPMSchedulerStarted && schedulerService != null) {
         RUMLog.log("AGENTLOG"," Util :: startMobileAPMScheduler() :: Starting Mobile APM Data processor");
         MobileAPMDataProcessor pushMobileAPPData = new MobileAPMDataProcessor();
         // The first run comes after 10 seconds. The period is the poll interval in minutes
         // converted to seconds, so an interval of 5 gives 300 seconds.
         schedulerService.scheduleAtFixedRate(pushMobileAPPData, 10, TimeUnit.MINUTES.toSeconds(Constants.getPollInterval()), TimeUnit.SECONDS);
         mobileAPMSchedulerStarted = true;
      }
      
   }
}
