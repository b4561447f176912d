/*
 * Loads and holds the RUM agent's process-wide settings in static fields. initAppServerProps reads
 * About.properties for the build version and AppServer.properties for everything else, clamps
 * out-of-range values, resolves the APM server URL and API key, and writes the file back when it
 * changed anything. checkAndChangePorts then settles the agent's HTTP and HTTPS ports.
 * updateDefaultURI and updateMobileAPMDefaultURI build config and push query strings from all of
 * these values. Geolocation data comes either from a configured API resource or from static
 * country and IP-range files, and the stop flags and error message set from APM responses feed
 * back into the push URLs.
 */
package com.calvodex.appmanager.rum.server.util;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.appmanager.rum.metrack.METrackerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so all callers share one copy of the settings, and most fields keep
 * their initializer values until initAppServerProps or the cache loaders run.
 */
public class Constants {
    
    private static boolean allowPrivateIP = false;
    
    private static boolean demo_setup = false;
    
    private static boolean extendSessionExpirationDuration = false;

	private static int pollInterval = 1;
	
    /**
     * Every path constant below is concatenated from this value when the class loads, so
     * server.home must already be set before the class is first touched.
     */
    public final static String AGENT_HOME = System.getProperty("server.home");
    
    public final static String METRICS_FOLDER = AGENT_HOME+File.separator+"Metrics";
    
    public final static String DATA_FILE = METRICS_FOLDER+File.separator+"DataMetrics.txt";
    
    public final static String TRACE_FILE = METRICS_FOLDER+File.separator+"TraceMetrics.txt";
    
    public final static String APPSERVER_CONF_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "AppServer.properties";
    
    public final static String ABOUT_PROPS_CONF_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "About.properties";
    
    public final static String AWS_CONF_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "awsadapterconf.properties";
    
    public final static String SSL_SERVER_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "sslservers.properties";
    
    public final static String MOBILE_DATA_FILE = METRICS_FOLDER+File.separator+"MobileDataMetrics.txt";
   
    private static String rum_version = "4.8";
    
    private static String rum_agent_hostname = "localhost";
    
    private static String rum_agent_ip = "localhost";
    
    private static int agent_http_port = 7070;
    
    private static int agent_https_port = 7443;
    
    /**
     * Stays empty until setRumAgentId is called, and the push URLs embed whatever it holds at the
     * moment they are built.
     */
    private static String rum_agent_id = "";
    
    private static String apm_host;
    
    private static int apm_https_port;
    
    public static final String APM_PROTOCOL = "https";
    
    private static String apm_apikey;
    
    private static String apm_url;
    
    private static boolean secure_web_console = false;
    
    private static String proxy_host;
    
    private static int proxy_port;
    
    private static String proxy_scheme;
    
    private static String proxy_username;
    
    private static String proxy_password;
    
    /**
     * Zero selects the static country and IP-range files; any positive value names a resource
     * entry in GeolocationAPIResources.xml.
     */
    private static int geo_api_type = 0;
    
    private static String geo_api_url;
    
    private static boolean replaceUri;
    
    private static String geo_api_response_type;
    
    private static String geo_api_countryKey;
    
    private static String geo_api_countryCodeKey;
    
    private static String geo_api_regionKey;
    
    private static String geo_api_regionCodeKey;
    
    private static String geo_api_ispKey;
    
    private static String geo_api_ipKey;
    
    /**
     * Filled by getStaticIPLocationMappingDetails with country code as key and country name as
     * value; a code repeated in the XML keeps the last name read.
     */
    public static final Map<String, String> COUNTRY_NAME_MAP = new HashMap<String, String>();
    
    /**
     * Each element is one row of CountryCode.csv, appended in file order.
     */
    public static final List<IPBean> IP_BEAN_LIST = new ArrayList<IPBean>();
    
    /**
     * These two defaults hold only until initAppServerProps, which clamps the count to 1..100 and
     * the duration to 1..1440 minutes.
     */
    private static int oomeCount = 5;
    
    private static int oomeDuration = 30;

    private static int maxPageErrors = 50;

    /**
     * 5 * 60 * 1000 = 300,000 ms, i.e. five minutes.
     */
    private static int inactivityTimeoutMs = 5 * 60 * 1000;

    private static boolean useStrictDomainCookies = false;

    public static final int OOM_EXIT_CODE = 100;
    
    private static String rum_script = "";
    
    public static final String ACCEPT_HEADER_NAME = "Accept";
    
    public static final String ACCEPT_HEADER_VALUE="*/*";
    
    public static final String CONTENT_TYPE_HEADER_VALUE = "*/*";
    
    public static final String DATA_METRICS_URL = "rum/data";

    public static final String TRACE_METRICS_URL = "rum/trace";
    
    public static final String MOBILEAPM_DATA_METRICS_URL = "mobile/apm/data";
    
    public static final String CLIENT_IP_INTERNAL_KEY = "__clientIp";
    
    public static final String DATA_METRICS = "DataMetrics";

    public static final String TRACE_METRICS = "TraceMetrics";
    
    /**
     * Empty until updateDefaultURI runs; before that a push URL reads
     * "...pushrumdata&&agentId=...".
     */
    private static String defaultURI = "";
    
    private static int dataMetricsLimit = 0;
    
    private static int mobileDataMetricsLimit = 0;
    
    /**
     * Both builders are shared and handed out by reference through their getters, so any caller's
     * edits show up for everyone else.
     */
    private static StringBuilder monitorConfigURL = new StringBuilder();
    
    private static StringBuilder mobileMonitorConfigURL = new StringBuilder();
    
    public static final int SCHEDULER_THREAD_POOL_SIZE = 5;
    
    /**
     * Whitelist for setSystemPropertiesAtStartup: only keys listed here are copied from the
     * startup file into JVM system properties.
     */
    private static final List<String> SYSTEM_PROPERTIES = new ArrayList<String>();
    
    static {
    	SYSTEM_PROPERTIES.add("jdk.serialFilter");
    	SYSTEM_PROPERTIES.add("java.io.tmpdir");
    }
    
    /**
     * These fields are volatile so a change made by one thread, for example by isValidAPMResponse,
     * is seen by threads building push URLs.
     */
    private volatile static String errorMessage = "";
    
    private volatile static boolean rum_stop_datacollection = false;
    
    private volatile static boolean mobile_stop_datacollection = false;
    
    public static final String KEY_NOT_FOUND = "KEY NOT FOUND";
    
    public static final String UNMANAGED_MONITOR = "MONITOR IS EITHER UNMANAGED OR UNDER MAINTENANCE IN APPMANAGER";
    
    public static final String APPMANGER_NOT_REACHABLE = "APPMANAGER NOT REACHABLE";
    
    private static boolean init_dc = false;
    
    private volatile static boolean mobile_init_dc = false;
    
    /**
     * Used to initialize the constants according to the values given in the conf file.
     */
    public static void initAppServerProps() {
    	boolean	rewriteProps	= false;
		// keys() is overridden to enumerate a sorted copy of the key set, so code that walks
		// keys() sees them in alphabetical order.
		Properties apmPortsProps = new Properties(){
		    public synchronized Enumeration<Object> keys() {
		        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
		    }
		};
		// The build version is read first and on its own, so rum_version is set even if
		// AppServer.properties later fails to load.
		setRUMBuildVersion();
        FileInputStream fis = null;
        try {
    		fis = new FileInputStream(new File(APPSERVER_CONF_FILE));
    		apmPortsProps.load(fis);
            // A parse failure anywhere in this block jumps to its catch, so every setting after
            // the failing one keeps its field default.
            try {
                // >> Get RUM web console security properties
                secure_web_console = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.secure.webconsole.access", "true"));
                extendSessionExpirationDuration = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.extend.session.duration", "false"));
                demo_setup = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.demo", "false"));
                allowPrivateIP = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.allow.private.ip", "false"));
                pollInterval = Integer.parseInt(apmPortsProps.getProperty("apm.rum.poll.interval", "1"));
                // << Get RUM web console security properties
                
                // >> Get RUM OOME restart count and duration
                oomeCount = Integer.parseInt(apmPortsProps.getProperty("apm.rum.oom.restart.count", "10"));
                if( oomeCount < 1) {
                	oomeCount = 5;
                	apmPortsProps.put("apm.rum.oom.restart.count", "5");
                	rewriteProps = true;
                }
                if(oomeCount > 100) {
                	oomeCount = 100;
                	apmPortsProps.put("apm.rum.oom.restart.count", "100");
                	rewriteProps = true;
                }
                
                // Same clamping for the window in minutes: 0 becomes 30 and 2000 becomes 1440,
                // each also written back to the file.
                oomeDuration = Integer.parseInt(apmPortsProps.getProperty("apm.rum.oom.restart.duration.minutes", "30"));
                if( oomeDuration < 1 ) {
                	oomeDuration = 30;
                	apmPortsProps.put("apm.rum.oom.restart.duration.minutes", "30");
                	rewriteProps = true;
                }
                if(oomeDuration > 1440) {
                	oomeDuration = 1440;
                	apmPortsProps.put("apm.rum.oom.restart.duration.minutes", "1440");
                	rewriteProps = true;
                }
                // << Get RUM OOME restart count and duration

                try {
                    // A non-numeric value falls back to 50 without a rewrite, while a numeric
                    // value outside 1..100, such as 150, is reset to 50 and written back.
                    maxPageErrors = Integer.parseInt(apmPortsProps.getProperty("apm.rum.max.page.errors", "50"));
                } catch (NumberFormatException nfe) {
                    maxPageErrors = 50;
                }
                if (maxPageErrors < 1 || maxPageErrors > 100) {
                    maxPageErrors = 50;
                    apmPortsProps.put("apm.rum.max.page.errors", "50");
                    rewriteProps = true;
                }

                try {
                    inactivityTimeoutMs = Integer.parseInt(apmPortsProps.getProperty("apm.rum.inactivity.timeout.ms", String.valueOf(5 * 60 * 1000)));
                } catch (NumberFormatException nfe) {
                    inactivityTimeoutMs = 5 * 60 * 1000;
                }
                // The accepted range is 60,000 to 1,800,000 ms (one to thirty minutes); for
                // example 30000 is replaced by 300000 and the file is rewritten.
                if (inactivityTimeoutMs < 60 * 1000 || inactivityTimeoutMs > 30 * 60 * 1000) {
                    inactivityTimeoutMs = 5 * 60 * 1000;
                    apmPortsProps.put("apm.rum.inactivity.timeout.ms", "300000");
                    rewriteProps = true;
                }
                useStrictDomainCookies = Boolean.parseBoolean(apmPortsProps.getProperty("apm.rum.use.strict.domain.cookies", "false"));
            } catch(Exception ex) {
        		RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
            }
            // >> Get APM Host and Port
    		if(!"".equals(apmPortsProps.getProperty("apm.rum.version", ""))) {
    			apmPortsProps.remove("apm.rum.version");
    			rewriteProps	= true;
    		}
    		
    		if(apmPortsProps.containsKey("apm.rum.isHttps")) {
    			apmPortsProps.remove("apm.rum.isHttps");
    			rewriteProps = true;
    		}
    		
    		try {
    			String		agentName	= apmPortsProps.getProperty("apm.rum.agentname", "");
    			// A blank agentname falls back to the local canonical host name, and a trailing
    			// dot is stripped, e.g. "agent.local." becomes "agent.local".
    			rum_agent_hostname	= "".equals(agentName) ? InetAddress.getLocalHost().getCanonicalHostName() : agentName;
    			rum_agent_hostname = rum_agent_hostname.endsWith(".") ? rum_agent_hostname.substring(0, rum_agent_hostname.length()-1) : rum_agent_hostname;
    		} catch(Exception ex) {
    			rum_agent_hostname	= "localhost";
    		}
    		
    		try {
				// A lookup failure leaves the literal "localhost" instead of an address.
				rum_agent_ip	= InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				rum_agent_ip	= "localhost";
			}
    		
    		// Double quotes are stripped from host and port, so a value written as "\"8443\""
    		// still parses as 8443; a port that fails to parse falls back to 8443.
    		apm_host	= apmPortsProps.getProperty("apm.host", "localhost").replace("\"", "");
    		
    		try {
    			apm_https_port	= Integer.valueOf(apmPortsProps.getProperty("apm.https.port", "8443").replace("\"", ""));
    		} catch(Exception ex) {
    			apm_https_port	= 8443;
    		}
    		// << Get APM Host and Port
			
    		apm_url = APM_PROTOCOL + "://" + apm_host + ":" + apm_https_port;
    		
		    Properties keyprops = getRUMAPIKey(apmPortsProps);			
    		apm_apikey = keyprops.getProperty("value");
			// Keeps any earlier rewrite request and otherwise adopts the key lookup's "rewrite"
			// flag; a missing flag parses as false.
			rewriteProps = rewriteProps ? true : Boolean.parseBoolean(keyprops.getProperty("rewrite"));
			
			// >> Proxy settings
		    boolean		proxyRequired	= Boolean.parseBoolean(apmPortsProps.getProperty("proxy.required", "false"));
			// When proxy.required is false, none of the proxy fields is assigned, so the getters
			// return null for strings and 0 for the port.
			if(proxyRequired) {
				proxy_host	= apmPortsProps.getProperty("proxy.host", ""); 
				try {
					// A missing or non-numeric proxy.port is ignored and the port stays at its
					// previous value, 0 on first load.
					proxy_port	= Integer.parseInt(apmPortsProps.getProperty("proxy.port"));
				} catch(Exception ex) {
					// ignore exception
				}
				try {
					proxy_scheme	= Boolean.valueOf(apmPortsProps.getProperty("proxy.ishttps", "false")) ? "https" : "http";
				} catch(Exception ex) {
					proxy_scheme	= "http";
				}
				proxy_username	= apmPortsProps.getProperty("proxy.username", "");
				
				keyprops = Util.readEncryptedKey(apmPortsProps, "proxy.password", "proxy.password.encrypted");
				proxy_password	= keyprops.getProperty("value");
				// The proxy password's rewrite flag matters only if nothing earlier already
				// requested a rewrite.
				if (!rewriteProps) {
					rewriteProps	= Boolean.parseBoolean(keyprops.getProperty("rewrite"));
				}			
			}
			// << Proxy settings
			
			// >> GEO API resources
			try {
				// A non-numeric geo.api.type falls back to 0, the static-file mode.
				geo_api_type = Integer.valueOf(apmPortsProps.getProperty("geo.api.type", "0"));	
			} catch(Exception ex) {
				geo_api_type = 0;
			}			
			// << GEO API resources
		} catch(Exception e) {
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		} finally {
			if(fis != null) {
	        	try {
	        		fis.close();
	        	} catch(IOException ioex) {
	        		RUMLog.log("STDERR", LogConstants.getStackTrace(ioex));            		
	        	}
			}
        	// rewriteProps is only set after a successful load, so the file is rewritten only from
        	// properties that were actually read, even when a later step threw.
        	if(rewriteProps) {
        		FileOutputStream fos = null;
        		try {
    				fos = new FileOutputStream(APPSERVER_CONF_FILE);
    				apmPortsProps.store(fos, null);		    			
        		} catch(Exception ex) {
        			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        		} finally {
        			if(fos != null) {
        				try {
    						fos.close();
    					} catch (IOException e) {
    		        		RUMLog.log("STDERR", LogConstants.getStackTrace(e));            		    				
    					}
        			}
        		}
        	}
        }
    }
    
    /*
     * Returns the 'Properties' holding the API key and whether a 'rewrite' of
     * the property file is needed. If a token is configured, the key is first
     * fetched from the APM server with it.
     * 
     * @param apmPortsProps The RUM properties
     * 
     * @return The 'Properties' with the decrypted key in the 'value' property and the boolean indicator in the 'rewrite' property
     */
    private static Properties getRUMAPIKey(Properties apmPortsProps) {
    	// This empty default is what comes back when the token exchange fails, which leaves
    	// apm_apikey null and no rewrite requested.
    	Properties	keyprops = new Properties();
    	
		String token = apmPortsProps.getProperty("token");
		// Only a 200 response whose JSON status is "success" stores the returned key and drops the
		// token; every other outcome is logged and the token stays in the properties.
		if (token != null && !"".equals(token)) {
			try {
				HTTPClient client = new HTTPClient(apm_url + "/rum/apikey");
				client.createClient();
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("token", token);
				client.doPost(builder.build());
				int responseCode = client.getResponseCode();
				if (responseCode == 200) {
					String result = client.getResponse().trim();
					JSONObject response = new JSONObject(result);
					if ("success".equals(response.getString("status"))) {
						apmPortsProps.setProperty("apm.apikey", response.getString("apiKey"));
						apmPortsProps.remove("token");
						keyprops = Util.readEncryptedKey(apmPortsProps, "apm.apikey", "apm.apikey.encrypted");
					} else {
						RUMLog.log("AGENTLOG", " Constants :: getRUMAPIKey() :: Failed to get the API key :: Error code :: "+response.getString("message"));
					}
				} else {
					RUMLog.log("AGENTLOG", " Constants :: getRUMAPIKey() :: API call failed with response code :: "+responseCode);
				}				
			} catch(Exception e) {
				RUMLog.log("AGENTLOG", " Constants :: getRUMAPIKey() :: API call failed :: Message :: "+e.getMessage());
				RUMLog.log("STDERR", LogConstants.getStackTrace(e));
			}
			return keyprops;
		}
    	// Without a token, the key and rewrite flag come straight from the apm.apikey and
    	// apm.apikey.encrypted properties.
    	return Util.readEncryptedKey(apmPortsProps, "apm.apikey", "apm.apikey.encrypted");
    }

	/**
	 * Replaces the built-in version with apm.rum.build.version from About.properties. If the file
	 * cannot be read or lacks the key, the default is kept.
	 */
	public static void setRUMBuildVersion() {
		Properties aboutProps = new Properties();
        FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(ABOUT_PROPS_CONF_FILE));
			aboutProps.load(fis);
			// If the key is absent the current value, initially "4.8", is passed back as the
			// default and so stays unchanged.
			rum_version = aboutProps.getProperty("apm.rum.build.version", rum_version);
		} catch (Exception ex) {
			RUMLog.log("AGENTLOG", " Constants :: setRUMBuildVersion() :: Exception occurred while fetching RUM Build Number from About.properties.");
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		} finally {
			if(fis != null) {
				try {
    				fis.close();
				} catch (IOException e) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(e));
				}
			}
		}
	}
    
	/**
	 * Reads rum_version, host name, IP, ports, apm_url and geo_api_type, so initAppServerProps,
	 * checkAndChangePorts and the geo cache load should run first for the URL to carry final
	 * values; it appends to monitorConfigURL without clearing it first.
	 */
	public static void updateDefaultURI() {
		defaultURI = "version=" + rum_version + "&agentName=" + rum_agent_hostname;
		monitorConfigURL.append(apm_url).append("/rum/getmonitorconfig?");
        monitorConfigURL.append("method=getmonitorconfig&").append(defaultURI);
        monitorConfigURL.append("&agentIP=").append(rum_agent_ip);
        monitorConfigURL.append("&agentPort=").append(agent_http_port).append("&agentSSLPort=")
        	.append(agent_https_port);
        monitorConfigURL.append("&agentProtocol=http");
        // Appends "true" or "false"; it turns false when getUserGeoAPIResourceDetails has already
        // reset geo_api_type to 0.
        monitorConfigURL.append("&geoAPIEnabled=").append(geo_api_type > 0);
	}
     
	public static void updateMobileAPMDefaultURI() {
		// The builder is cleared first, so each call rebuilds the mobile URL from scratch.
		mobileMonitorConfigURL.setLength(0);
		// This prefix has the same content as defaultURI but stays local; getPushMobileAPMDataUrl
		// still relies on defaultURI, which only updateDefaultURI sets.
		String mobileDefaultURI = "version=" + rum_version + "&agentName=" + rum_agent_hostname;
		mobileMonitorConfigURL.append(apm_url).append("/rum/getmobilemonitorconfig?");
		mobileMonitorConfigURL.append("method=getmobilemonitorconfig&").append(mobileDefaultURI);
		mobileMonitorConfigURL.append("&agentIP=").append(rum_agent_ip);
		mobileMonitorConfigURL.append("&agentPort=").append(agent_http_port).append("&agentSSLPort=")
			.append(agent_https_port);
		mobileMonitorConfigURL.append("&agentProtocol=http");
		mobileMonitorConfigURL.append("&geoAPIEnabled=").append(geo_api_type > 0);
   }
	
    public static void checkAndChangePorts() {
    	// Each lookup may change its port and rewrite its conf file, so the fields hold the ports
    	// actually chosen.
    	agent_http_port = getAgentHttpPort();
    	agent_https_port = getAgentHttpsPort();
    }

	public static int getAgentHttpPort() {
		int port = 7070;
		try {
			Properties rumAgentPortProps = Util.readProperties(AWS_CONF_FILE);
			// If webserver.port is already in use, the next port Util.getAvailablePort returns
			// replaces it and is saved back to the AWS conf file.
			port = Integer.parseInt(rumAgentPortProps.getProperty("webserver.port", "7070"));
			if(Util.isPortOccupied(port)) {
				port = Util.getAvailablePort(port);
				rumAgentPortProps.setProperty("webserver.port", String.valueOf(port));
				Util.writeProperties(rumAgentPortProps, AWS_CONF_FILE);
			}
		} catch(Exception ex) {
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		// If reading or parsing fails before a port is parsed, the default 7070 is returned; if
		// the write fails after a port is chosen, that new port is still returned.
		return port;
	}
	
	public static int getAgentHttpsPort() {
		int port = 7443;
		try {
			Properties rumAgentPortProps = Util.readProperties(SSL_SERVER_FILE);
			// The rumagent entry holds comma-separated fields with the port first, so a value such
			// as "7443,host,0" yields 7443.
			port = Integer.parseInt(rumAgentPortProps.getProperty("rumagent", "7443,www.vendor.example,0").split(",")[0]);
			if(Util.isPortOccupied(port)) {
				port = Util.getAvailablePort(port);
				// The replacement entry keeps the fixed host and trailing fields and swaps in only
				// the new port.
				rumAgentPortProps.setProperty("rumagent", String.valueOf(port) + ",www.vendor.example,0");
				Util.writeProperties(rumAgentPortProps, SSL_SERVER_FILE);
			}
		} catch(Exception ex) {
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		return port;
	}

	public static void updateRUMScriptInCache() {
		String scriptPath = AGENT_HOME + File.separator + "webengine" + File.separator + "default" + File.separator 
				+ "webapps" + File.separator + "ROOT" + File.separator + "RUMScript.js";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(scriptPath));
			StringBuffer script = new StringBuffer();
			String line = null;
			while((line = reader.readLine()) != null) {
				// Each line is re-joined with "\n", so the cached script always ends in a newline
				// whatever the file's own line endings were.
				script.append(line + "\n");
			}
			// The default is 2 hours = 7,200,000 ms, or 4 hours = 14,400,000 ms when
			// apm.rum.extend.session.duration is true, so initAppServerProps must run first.
			int sessionExpireTimeInMs = 2 * 60 * 60 * 1000;
			if (extendSessionExpirationDuration) {
				sessionExpireTimeInMs = 4 * 60 * 60 * 1000;
			}
			// Every $SESSIONTIMEOUT in the script is replaced; on any read failure rum_script
			// keeps its previous value, which is "" the first time.
			rum_script = script.toString().replace("$SESSIONTIMEOUT", String.valueOf(sessionExpireTimeInMs));
		} catch(Exception ex) {
			RUMLog.log("AGENTLOG", " Constants :: updateRUMScriptInCache() :: Exception while reading and storing RUMScript.js :: Message :: "+ex.getMessage());
			RUMLog.log("AGENTLOG", " Constants :: updateRUMScriptInCache() :: Kindly restart RUM Agent!");
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}  finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(e));
				}
			}
		}
	}
	
	public static void updateGeoLocationAPIInCache() {
		RUMLog.log("CONFIG", " RUM Agent GEO API type = "+geo_api_type);
		// These are two separate checks instead of an else: if the API resource cannot be loaded,
		// geo_api_type is reset to 0 and the second check then loads the static files.
		if(geo_api_type > 0) {
			getUserGeoAPIResourceDetails();
		}
		if(geo_api_type == 0) {
			getStaticIPLocationMappingDetails();
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void getUserGeoAPIResourceDetails() {
		boolean geoAPIDetailsUpdated = false;
		try {
			DocumentBuilder db = SecurityUtil.getDocumentBuilder();
			File geoAPIResourceFile = new File(AGENT_HOME + File.separator + "conf" + File.separator + "GeolocationAPIResources.xml");
			Document doc = db.parse(geoAPIResourceFile);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("GEO-API-DETAILS");
			for(int i=0; i<nodeList.getLength(); i++) {
				Element node = (Element)nodeList.item(i);
				// A resource attribute that is not numeric throws, which ends the search and,
				// through the finally block, falls back to static mode.
				int resource = Integer.parseInt(node.getAttribute("resource"));
				// Only the first GEO-API-DETAILS element whose resource equals geo_api_type is
				// used; later matches are never read.
				if(geo_api_type == resource) {
					RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Resource present!");
					geo_api_url = node.getAttribute("url");
					// replaceUri becomes true only when the method attribute is exactly "uri".
					replaceUri = "uri".equals(node.getAttribute("method"));
					geo_api_response_type = node.getAttribute("responseType");
					geo_api_countryKey = node.getAttribute("countryKey");
					geo_api_countryCodeKey = node.getAttribute("countryCodeKey");
					geo_api_regionKey = node.getAttribute("regionKey");
					geo_api_regionCodeKey = node.getAttribute("regionCodeKey");
					geo_api_ispKey = node.getAttribute("ispKey");
					geo_api_ipKey = node.getAttribute("ipKey");
					geoAPIDetailsUpdated = true;
					break;
				}	
			}
			// When no match is found these debug lines print null for each key.
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Geolocation API Response type :: "+geo_api_response_type);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Geolocation API Country key :: "+geo_api_countryKey+" :: Country code key :: "+geo_api_countryCodeKey);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Geolocation API Region key :: "+geo_api_regionKey+" :: Region code key :: "+geo_api_regionCodeKey);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Geolocation API ISP Key :: "+geo_api_ispKey);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Geolocation API IP Key :: "+geo_api_ipKey);
		} catch(Exception e) {
			RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Exception in reading Geo location API resources :: Message :: "+e.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		} finally {
			// Runs after a successful parse without a match as well as after any exception, so
			// geo_api_type is 0 in both cases.
			if(!geoAPIDetailsUpdated) {
				geo_api_type = 0;
				RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Geo location API resources :: Invalid format :: Going to use static GEO API Resource :: Type :: "+geo_api_type);
			}
		}
	}
	
	private static void getStaticIPLocationMappingDetails() {
		try {
			DocumentBuilder db = SecurityUtil.getDocumentBuilder();
			File geolocationFile = new File(AGENT_HOME + File.separator + "conf" + File.separator + "GeoLocations.xml");
			Document doc = db.parse(geolocationFile);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("GeoLocation");
			for(int i=0; i<nodeList.getLength(); i++) {
				Element node = (Element)nodeList.item(i);
				// Both files are loaded independently: a failure reading GeoLocations.xml still
				// lets the CSV load, and the reverse.
				COUNTRY_NAME_MAP.put(node.getAttribute("country_code"), node.getAttribute("country_name"));
			}
		} catch(Exception e) {
			RUMLog.log("AGENTLOG", " Constants :: getStaticIPLocationMappingDetails() :: Exception in reading Geo location XML file");
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
		
		// Get IP to CountryCode mapping information from CSV file
				BufferedReader br = null;	
				String line = null;
				try {
					final File countrycode_csv_file = new File(AGENT_HOME + File.separator + "conf" + File.separator + "CountryCode.csv");
					br = new BufferedReader(new FileReader(countrycode_csv_file));
					while ((line = br.readLine()) != null) {								
						// Every line is treated as data with at least three comma-separated
						// fields; a shorter line throws, which stops reading but keeps the rows
						// added so far.
						String[] tokens = line.split(",");
						IPBean bean = new IPBean();
						bean.setStartRange(tokens[0]);
						bean.setEndRange(tokens[1]);
						bean.setCountryCode(tokens[2]);
						IP_BEAN_LIST.add(bean);								
					}
				} catch (Exception e) {
					RUMLog.log("AGENTLOG", " Constants :: getStaticIPLocationMappingDetails() :: Exception in reading Country code.csv");
					RUMLog.log("STDERR", LogConstants.getStackTrace(e));
				} finally {
					if(br != null) {
						try {
							br.close();
						} catch (Exception e) {
							RUMLog.log("STDERR", LogConstants.getStackTrace(e));
						}
					}
				}
	}
	
	public static boolean isValidAPMResponse(final String responseFromAPM) {
		boolean isValid = false;
		try {
		    final JSONObject response = new JSONObject(responseFromAPM);
            // The METrack flag is applied before RESULT is checked, so even a failed response
            // updates it, with a missing key reading as false.
            METrackerUtil.setCollectMETrackData(Boolean.parseBoolean(response.optString("COLLECTMETRACKDATA", "false")));
			// Only RESULT "SUCCESSFUL" returns true; any other result with a non-empty MESSAGE
			// stops RUM data collection and stores that message.
			if("SUCCESSFUL".equals(response.getString("RESULT"))) {
				isValid = true;
			} else {
				final String message = response.getString("MESSAGE");
				if(!"".equals(message) && message != null) {
					rum_stop_datacollection = true;
					errorMessage = message;
				}
			}
		} catch(Exception ex) {
		    // An unparsable body or a missing RESULT or MESSAGE key lands here: the error message
		    // is set but the stop flag is left as it was.
		    errorMessage = "INVALID RESPONSE";
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}
		return isValid;
	}
	
	public static String getPushRUMDataUrl() {
		boolean fetchAllMonitorDetails = false;
		// fetchall becomes true only when RUM collection is stopped and the stored error is
		// exactly APPMANGER_NOT_REACHABLE; any other message gives false.
		if(rum_stop_datacollection && APPMANGER_NOT_REACHABLE.equals(errorMessage)) {
			fetchAllMonitorDetails = true;
		}
		return apm_url + "/rum/pushrumdata?method=pushrumdata&" + defaultURI + "&agentId=" + rum_agent_id +
		    "&fetchall=" + (fetchAllMonitorDetails);
	}
	
	public static String getPushMobileAPMDataUrl() {
		boolean fetchAllMonitorDetails = false;
		// Same rule as the RUM push URL, but gated on the mobile stop flag while sharing the one
		// errorMessage field.
		if(mobile_stop_datacollection && APPMANGER_NOT_REACHABLE.equals(errorMessage)) {
			fetchAllMonitorDetails = true;
		}
		return apm_url + "/rum/pushmobileapmdata?method=pushmobileapmdata&" + defaultURI + "&agentId=" + rum_agent_id +
		    "&fetchall=" + (fetchAllMonitorDetails);
	}
		
	public static void setSystemPropertiesAtStartup() {
		Properties properties = new Properties();
		FileInputStream fileInputStream = null;
		String properties_filepath = AGENT_HOME + File.separator + "conf" + File.separator + "StartupSystemProperties.properties";
		
		try {
			File props_filePath = new File(properties_filepath); 
			// A missing startup file is not an error and leaves all system properties unchanged.
			if(props_filePath.exists()) {
				fileInputStream = new FileInputStream(props_filePath);
				properties.load(fileInputStream);
				Set<String> keys = properties.stringPropertyNames();
				for(String key : keys) {
					// Only the whitelisted keys, jdk.serialFilter and java.io.tmpdir, are applied;
					// every other key is only logged.
					if (SYSTEM_PROPERTIES.contains(key)) {
						String value = properties.getProperty(key);
						System.setProperty(key, value);
						RUMLog.log("AGENTLOG", "System Property Set : " + key + " : " + value);
					} else {
						RUMLog.log("AGENTLOG", "System Property Not Whitelisted : " + key + " : " + properties.getProperty(key));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

    public static boolean allowPrivateIP() {
	    return allowPrivateIP;
	}
	
	public static boolean isDemoSetup() {
	    return demo_setup;
	}

    public static boolean isExtendSessionExpirationDuration() {
		return extendSessionExpirationDuration;
	}
    
	public static int getPollInterval() {
		return pollInterval;
	}

	public static String getRumVersion() {
		return rum_version;
	}

	public static String getRumAgentId() {
		return rum_agent_id;
	}

	public static void setRumAgentId(String rum_agent_id) {
		Constants.rum_agent_id = rum_agent_id;
	}

	public static String getApmHost() {
		return apm_host;
	}

	public static int getApmHttpsPort() {
		return apm_https_port;
	}

	/**
	 * Null when a configured token could not be exchanged for a key.
	 */
	public static String getApmApikey() {
		return apm_apikey;
	}

	public static String getApmUrl() {
		return apm_url;
	}

	public static String getProxyHost() {
		return proxy_host;
	}

	/**
	 * Returns 0 when no proxy is required or proxy.port could not be parsed.
	 */
	public static int getProxyPort() {
		return proxy_port;
	}

	public static String getProxyScheme() {
		return proxy_scheme;
	}

	public static String getProxyUsername() {
		return proxy_username;
	}

	public static String getProxyPassword() {
		return proxy_password;
	}

	public static int getGeoApiType() {
		return geo_api_type;
	}

	public static String getGeoApiUrl() {
		return geo_api_url;
	}

	public static boolean isReplaceUri() {
		return replaceUri;
	}

	public static String getGeoApiCountryKey() {
		return geo_api_countryKey;
	}

	public static String getGeoApiCountryCodeKey() {
		return geo_api_countryCodeKey;
	}

	public static String getGeoApiRegionKey() {
		return geo_api_regionKey;
	}

	public static String getGeoApiRegionCodeKey() {
		return geo_api_regionCodeKey;
	}

	public static String getGeoApiIspKey() {
		return geo_api_ispKey;
	}

	public static String getGeoApiIpKey() {
		return geo_api_ipKey;
	}

	public static String getRum_script() {
		return rum_script;
	}

	public static String getDefaultURI() {
		return defaultURI;
	}

	/**
	 * Returns the live shared builder, not a copy.
	 */
	public static StringBuilder getMonitorConfigURL() {
		return monitorConfigURL;
	}

	public static StringBuilder getMobileMonitorConfigURL() {
		return mobileMonitorConfigURL;
	}
	
	public static String getErrorMessage() {
		return errorMessage;
	}
	
	public static void setErrorMessage(String message) {
		errorMessage = message;
	}
	
	public static boolean isRum_stop_datacollection() {
		return rum_stop_datacollection;
	}

	public static void setRum_stop_datacollection(boolean stop_datacollection) {
		rum_stop_datacollection = stop_datacollection;
	}
	
	public static boolean isMobile_stop_datacollection() {
		return mobile_stop_datacollection;
	}

	public static void setMobile_stop_datacollection(boolean stop_datacollection) {
		mobile_stop_datacollection = stop_datacollection;
	}
	
	public static boolean getInit_dc() {
		return init_dc;
	}
	
	public static void setInit_dc(boolean startdc) {
		init_dc = startdc;
	}
	
	public static boolean isSecure_web_console() {
		return secure_web_console;
	}
	
	/**
	 * Reflects any port swap done by checkAndChangePorts; before that call it is 7070.
	 */
	public static int getRUMAgentHTTPPort() {
		return agent_http_port;
	}

    public static int getOomeCount() {
        return oomeCount;
    }
    
    public static int getOomeDuration() {
        return oomeDuration;
    }
    
	public static int getDataMetricsLimit() {
		return dataMetricsLimit;
	}

	/**
	 * The data and mobile limits start at 0 and change only through these setters.
	 */
	public static void setDataMetricsLimit(int limit) {
		dataMetricsLimit = limit;
	}

    public static int getMaxPageErrors() {
        return maxPageErrors;
    }

    public static int getInactivityTimeoutMs() {
        return inactivityTimeoutMs;
    }

    public static boolean isUseStrictDomainCookies() {
        return useStrictDomainCookies;
    }

	public static int getMobileDataMetricsLimit() {
	    return mobileDataMetricsLimit;
	}

	public static void setMobileDataMetricsLimit(int limit) {
	    mobileDataMetricsLimit = limit;
	}

	public static boolean isMobileInitDc() {
		return mobile_init_dc;
	}

	public static void setMobileInitDc(boolean startdc) {
		mobile_init_dc = startdc;
	}

}
