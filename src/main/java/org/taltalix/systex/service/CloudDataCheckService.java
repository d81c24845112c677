/*
 * Three methods send a JSON body by HTTPS POST to a gateway API and read a JSON reply. The base
 * URL is the dev one when DEV_MODE is set and the production one otherwise. Each call adds an
 * API-key header from CheckValue.apiKey and uses 5-second timeouts. getCloudEsSize returns
 * msg.status as a boolean. The two getCloudEdgeEsIdList overloads return the msg.data array, one
 * on a fixed path and one on a path given by the caller. Each call builds its own client, and
 * failures are caught and logged, so callers receive false or an empty array.
 */
package org.taltalix.systex.service;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.DevModeTransfer;
import org.taltalix.systex.util.EsmPrint;
import org.taltalix.systex.util.WebConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class CloudDataCheckService {
	
	/*取得cloud端資料筆數*/
	protected boolean getCloudEsSize(JSONObject json) {

		boolean r = false;
		
		try {
    		//set URL
			String url = WebConfig.KONG_DEV_URL+WebConfig.KONG_SURICATA_ESRAWDATA_SIZE_API;
	    	// DEV_MODE is read from the environment on every call, so the target can differ
	    	// between calls without a restart.
	    	if(!DevModeTransfer.isDevMode(System.getenv("DEV_MODE"))){
	    		url = WebConfig.KONG_PRD_URL+WebConfig.KONG_SURICATA_ESRAWDATA_SIZE_API;
	    	}
	    	URI uri = null;
	    	try {
	    		uri = new URI(url);
	    	} catch (URISyntaxException e) {
	    		e.printStackTrace();
	    	}
			
	    	SSLContext sc = SSLContext.getInstance("SSL"); 
	    	// Null managers make JSSE use its default key and trust managers and default
	    	// randomness, so the server certificate is checked against the JVM's default trust
	    	// store. DefaultHostnameVerifier then matches the host name against that certificate.
	    	sc.init(null, null, null);
	    	
	    	//set timeout
	    	int timeout = 5; 
		    // The same 5 seconds bounds the connect time, the wait for a pooled connection and the
		    // gap between received data.
		    RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(timeout * 1000)
		        .setConnectionRequestTimeout(timeout * 1000)
		        .setSocketTimeout(timeout * 1000)
		        .build();
    		CloseableHttpClient client = HttpClients.custom()
    				.setSSLContext(sc)
    				.setSSLHostnameVerifier(new DefaultHostnameVerifier())
    				.setDefaultRequestConfig(config)
    				.build();
    		
    		//set kong-authad
    		String kongKeyAuthValue = CheckValue.apiKey();
    		HttpPost httpPost = new HttpPost();
    		httpPost.setURI(uri);
    		httpPost.setHeader(WebConfig.KONG_RABBIT_MQ_API_AUTH_KEY, kongKeyAuthValue);
    		
    		//send json data by string
    		httpPost.setEntity(new StringEntity(json.toString()));
    		
    		CloseableHttpResponse response = client.execute(httpPost);
    		//JSON Response
    		EsmPrint.print(0,"getCloudEsSize r.getStatusLine: "+response.getStatusLine());
    		String eString = EntityUtils.toString(response.getEntity(), "utf-8");
    		EsmPrint.print(0,"getCloudEsSize r.getEntity: "+eString);
    		JSONObject j = new JSONObject(eString);
    		// Expects a reply shaped like {"msg":{"status":true}}. A missing key or a non-boolean
    		// value throws and falls to the catch, leaving r false.
    		r = j.getJSONObject("msg").getBoolean("status");
    		response.close();
    		client.close();
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

		return r;
	}
	
	/**
	 * Posts to the fixed ESID path and returns msg.data. An empty array means the gateway failed,
	 * the reply was not JSON, or the data was missing.
	 */
	protected JSONArray getCloudEdgeEsIdList(JSONObject json) {

		JSONArray array = new JSONArray();
		
		try {

    		//set URL
			String url = WebConfig.KONG_DEV_URL + WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API;
	    	if(!DevModeTransfer.isDevMode(System.getenv("DEV_MODE"))){
	    		url = WebConfig.KONG_PRD_URL + WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API;
	    	}
	    	URI uri = null;
	    	try {
	    		uri = new URI(url);
	    	} catch (URISyntaxException e) {
	    		e.printStackTrace();
	    	}
    		
	    	SSLContext sc = SSLContext.getInstance("SSL"); 
	    	sc.init(null, null, null);
	    	
	    	//set timeout
	    	int timeout = 5; 
		    RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(timeout * 1000)
		        .setConnectionRequestTimeout(timeout * 1000)
		        .setSocketTimeout(timeout * 1000)
		        .build();
    		CloseableHttpClient client = HttpClients.custom()
    				.setSSLContext(sc)
    				.setSSLHostnameVerifier(new DefaultHostnameVerifier())
    				.setDefaultRequestConfig(config)
    				.build();
    		
    		//set kong-authad
    		String kongKeyAuthValue = CheckValue.apiKey();
    		HttpPost httpPost = new HttpPost();
    		httpPost.setURI(uri);
    		httpPost.setHeader(WebConfig.KONG_RABBIT_MQ_API_AUTH_KEY, kongKeyAuthValue);
    		
    		//send json data by string
    		httpPost.setEntity(new StringEntity(json.toString()));
    		
    		CloseableHttpResponse response = client.execute(httpPost);
    		//JSON Response
    		EsmPrint.print(0,"getCloudEdgeEsIdList r.getStatusLine: "+response.getStatusLine());
    		String eString = EntityUtils.toString(response.getEntity(), "utf-8");
    		// Only a body exactly equal to "502 Bad Gateway\n" is caught here, and it returns
    		// early without parsing. Any other non-JSON body makes the parse below throw into the
    		// outer catch.
    		if (eString.equals("502 Bad Gateway\n")){
    			EsmPrint.print(2,"502 Bad Gateway");
    			client.close();
    			return array;
    		}
    		EsmPrint.print(0,"getCloudEdgeEsIdList r.getEntity: "+eString);
    		
    		
    		JSONObject j = new JSONObject(eString);
			// This inner catch handles a missing msg or data, or a data value that is not an
			// array. The array stays empty and execution continues, so the response and client are
			// still closed.
			try {
				array = j.getJSONObject("msg").getJSONArray("data");
			} catch (Exception e) {
				EsmPrint.print(2,"Server Response Data Error");
			}
    		
    		response.close();
    		client.close();
    	}catch (Exception e) {
    		// This catch handles request failures and replies that are not JSON, and the method
    		// then returns the empty array.
    		EsmPrint.print(2,"JSON");
    		e.printStackTrace();
    	}

		return array;
	}
	
	/**
	 * Behaves like the overload above, but apiString is appended to the base URL exactly as given,
	 * with no separator added.
	 */
	protected JSONArray getCloudEdgeEsIdList(String apiString,JSONObject json) {

		JSONArray array = new JSONArray();
		
		try {

    		//set URL
			String url = WebConfig.KONG_DEV_URL + apiString;
	    	if(!DevModeTransfer.isDevMode(System.getenv("DEV_MODE"))){
	    		url = WebConfig.KONG_PRD_URL + apiString;
	    	}
	    	URI uri = null;
	    	try {
	    		uri = new URI(url);
	    	} catch (URISyntaxException e) {
	    		e.printStackTrace();
	    	}
    		
	    	SSLContext sc = SSLContext.getInstance("SSL"); 
	    	sc.init(null, null, null);
	    	
	    	//set timeout
	    	int timeout = 5; 
		    RequestConfig config = RequestConfig.custom()
		        .setConnectTimeout(timeout * 1000)
		        .setConnectionRequestTimeout(timeout * 1000)
		        .setSocketTimeout(timeout * 1000)
		        .build();
    		CloseableHttpClient client = HttpClients.custom()
    				.setSSLContext(sc)
    				.setSSLHostnameVerifier(new DefaultHostnameVerifier())
    				.setDefaultRequestConfig(config)
    				.build();
    		
    		//set kong-authad
    		String kongKeyAuthValue = CheckValue.apiKey();
    		HttpPost httpPost = new HttpPost();
    		httpPost.setURI(uri);
    		httpPost.setHeader(WebConfig.KONG_RABBIT_MQ_API_AUTH_KEY, kongKeyAuthValue);
    		
    		//send json data by string
    		httpPost.setEntity(new StringEntity(json.toString()));
    		
    		CloseableHttpResponse response = client.execute(httpPost);
    		//JSON Response
    		EsmPrint.print(0,"getCloudEdgeEsIdList r.getStatusLine: "+response.getStatusLine());
    		String eString = EntityUtils.toString(response.getEntity(), "utf-8");
    		if (eString.equals("502 Bad Gateway\n")){
    			EsmPrint.print(2,"502 Bad Gateway");
    			client.close();
    			return array;
    		}
    		EsmPrint.print(0,"getCloudEdgeEsIdList r.getEntity: "+eString);

    		JSONObject j = new JSONObject(eString);
			try {
				// Same msg.data extraction as the fixed-path overload, and a bad shape again
				// leaves the array empty.
				array = j.getJSONObject("msg").getJSONArray("data");
			} catch (Exception e) {
				EsmPrint.print(2,"Server Response Data Error");
			}
    		
    		response.close();
    		client.close();
    	}catch (Exception e) {
    		EsmPrint.print(2,"JSON");
    		e.printStackTrace();
    	}

		return array;
	}

}
