/*
 * Wraps the Apache HttpClient 5 classic client to send GET or form/entity POST requests for one
 * stored URL to the host, port and protocol taken from Constants. Callers must run createClient
 * first, then doGet or doPost, and only then read getResponseCode or getResponse, which both use
 * the last response kept in a field. When a proxy host and port are configured, each request gets
 * a proxy RequestConfig. If a proxy username is also set, the shared client is rebuilt with proxy
 * credentials. Each instance holds one response at a time, and every new request replaces it.
 */
package com.calvodex.appmanager.rum.server.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.hc.core5.util.Timeout;

public class HTTPClient
{
	/**
	 * Both timeouts are 120 seconds and are applied in the default config and again in the
	 * per-request proxy config.
	 */
	private static final Timeout CONNECTION_TIMEOUT = Timeout.ofSeconds(120);
	private static final Timeout RESPONSE_TIMEOUT = Timeout.ofSeconds(120);

	private String url = "";
	private CloseableHttpClient client = null;
	/**
	 * Kept after createClient so that getRequestConfig can build a new client from the same
	 * settings plus proxy credentials.
	 */
	private HttpClientBuilder clientBuilder = null;
	/**
	 * Set by every doGet and doPost and read by getResponseCode and getResponse, so those getters
	 * always reflect the most recent request.
	 */
	private CloseableHttpResponse response = null;

	public HTTPClient(String url)
	{
		this.url = url;
	}

	/**
	 * Must run before doGet or doPost, because client stays null until here. Only the "https"
	 * scheme is registered in the registry handed to the pooled connection manager.
	 */
	public void createClient() throws Exception
	{
		clientBuilder = HttpClientBuilder.create();

		HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
		SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, new TrustStrategy()
		{
			@Override
			public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
			{
				return true;
			}
		}).build();
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, allowAllHosts);
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", socketFactory).build();
		@SuppressWarnings("deprecation")
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

		clientBuilder.setConnectionManager(connectionManager);

		// The same 120-second limit covers opening the socket, waiting for response data and
		// leasing a connection from the pool.
		RequestConfig defaultRequestConfig = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setResponseTimeout(RESPONSE_TIMEOUT).setConnectionRequestTimeout(CONNECTION_TIMEOUT).build();
		clientBuilder.setDefaultRequestConfig(defaultRequestConfig);

		client = clientBuilder.build();
	}

	@SuppressWarnings("deprecation")
	public void doPost(HttpEntity entity) throws Exception
	{
		HttpPost post = new HttpPost(url);
		post.setHeader(Constants.ACCEPT_HEADER_NAME, Constants.ACCEPT_HEADER_VALUE);
		// The connection goes to the APM host and port from Constants through execute(target,
		// ...), while url only sets the request URI.
		HttpHost target = new HttpHost(Constants.APM_PROTOCOL, Constants.getApmHost(), Constants.getApmHttpsPort());

		// The proxy config is applied only when the proxy host is non-empty and the port is
		// positive. Otherwise the client's default timeouts apply.
		if(Constants.getProxyHost() != null && Constants.getProxyHost().length()>0 && Constants.getProxyPort()>0)
		{
			post.setConfig(getRequestConfig());
		}
		// A null entity sends a POST with no body.
		if(entity != null)
		{
		    post.setEntity(entity);
		}
		response = client.execute(target, post);
	}

	/**
	 * Turns every map entry into a form field. HashMap order decides field order, so it is not
	 * fixed, and an empty map posts an empty form body.
	 */
	public void doPost(HashMap<String, String> params) throws Exception
	{
		List<NameValuePair> paramsList = new ArrayList<>(2);
		for(Iterator<String> keys = params.keySet().iterator(); keys.hasNext();)
		{
			String key = keys.next();
			paramsList.add(new BasicNameValuePair(key, params.get(key)));
		}
		doPost(new UrlEncodedFormEntity(paramsList));
	}

	@SuppressWarnings("deprecation")
	public void doGet() throws Exception
	{
		HttpGet get = new HttpGet(this.url);
		HttpHost target = new HttpHost(Constants.APM_PROTOCOL, Constants.getApmHost(), Constants.getApmHttpsPort());

		if(Constants.getProxyHost() != null && Constants.getProxyHost().length()>0 && Constants.getProxyPort()>0)
		{
			get.setConfig(getRequestConfig());
		}
		response = client.execute(target, get);
	}

	/**
	 * Builds the proxy config and, when a proxy username is set, swaps the client field for one
	 * with credentials scoped to the proxy. The callers run this before client.execute, so the
	 * request already uses the rebuilt client.
	 */
	@SuppressWarnings("deprecation")
	private RequestConfig getRequestConfig() throws Exception
	{
		HttpHost proxy = new HttpHost(Constants.getProxyScheme(), Constants.getProxyHost(), Constants.getProxyPort());
		RequestConfig config = RequestConfig.custom().setProxy(proxy).setConnectTimeout(CONNECTION_TIMEOUT).setResponseTimeout(RESPONSE_TIMEOUT).setConnectionRequestTimeout(CONNECTION_TIMEOUT).build();

		if(Constants.getProxyUsername()!=null && Constants.getProxyUsername().length()>0)
		{
			BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
			// When a username is present, the password getter must return non-null, otherwise
			// toCharArray throws.
			credsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(Constants.getProxyUsername(), Constants.getProxyPassword().toCharArray()));
			client = clientBuilder.setDefaultCredentialsProvider(credsProvider).build();
		}
		return config;
	}

	/**
	 * Valid only after a request has run; before that, response is null.
	 */
	public int getResponseCode() throws Exception
	{
		return response.getCode();
	}

	/**
	 * Reads the whole body of the last response into one string.
	 */
	public String getResponse() throws Exception
	{
		HttpEntity entity = response.getEntity();
		return EntityUtils.toString(entity);
	}
}
