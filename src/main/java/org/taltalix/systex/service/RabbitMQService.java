/*
 * Builds a broker publish request from a caller's map and posts it over HTTPS, taking a
 * development or production base URL from the DEV_MODE environment variable and sending an API key
 * header. sendMessage turns the map into a JSON string payload addressed by routing_key to the
 * given queue, encodes it, and hands it to postByHttpClientThroughKong, which builds a fresh
 * client with 5-second timeouts for each call. Exceptions in either step are caught and printed,
 * so a caller gets null when the request did not complete. postByHttpClient posts to a separately
 * configured URL with basic credentials, and testConnection reads one queue with a GET and
 * rethrows checked failures as RuntimeException.
 */
package org.taltalix.systex.service;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.DevModeTransfer;
import org.taltalix.systex.util.EsmPrint;
import org.taltalix.systex.util.WebConfig;
import org.json.JSONObject;
import org.springframework.context.annotation.DependsOn;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * DependsOn makes Spring initialise the bean named webConfig before this one.
 */
@DependsOn("webConfig")
@Component
public class RabbitMQService {

	/**
	 * Returns the publish response, or null if encoding or posting failed; for a map {a=1} and
	 * queue q the body is routing_key q, the string {"a":1} as payload, payload_encoding string
	 * and a content-type property of application/json.
	 */
	public CloseableHttpResponse sendMessage(Map<String, Object> esMap, String queue) {

		JSONObject jsonObject = new JSONObject(esMap);
		EsmPrint.print(0, "start sendMessage");

		// body for the RabbitMQ management publish API
		Map<String, Object> propertiesMap = new HashMap<String, Object>();
		propertiesMap.put("content-type", "application/json");

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("routing_key", queue);
		map.put("payload", jsonObject.toString());
		// The value string tells the management publish API that the payload is plain text rather
		// than base64.
		map.put("payload_encoding", "string");
		map.put("properties", propertiesMap);

		JSONObject json = new JSONObject(map);
		EsmPrint.print(0, "sendMessage Json: " + json.toString());

		CloseableHttpResponse response = null;
		try {
			// The body is encoded as UTF-8 so non-ASCII text in the payload is sent intact.
			StringEntity request = new StringEntity(json.toString(), Charset.forName("utf-8"));
				 response = this.postByHttpClientThroughKong(request);

		} catch (Exception e) {
			e.printStackTrace();
		}
		EsmPrint.print(0, "end sendMessage");
		return response;
	}

	private CloseableHttpResponse postByHttpClientThroughKong(StringEntity request) {

		CloseableHttpResponse response = null;

		try {
			String url = WebConfig.KONG_DEV_URL + WebConfig.KONG_RABBIT_MQ_API_PUBLISH;
			// Any DEV_MODE value that DevModeTransfer does not accept as development mode switches
			// to the production base URL.
			if (!DevModeTransfer.isDevMode(System.getenv("DEV_MODE"))) {
				url = WebConfig.KONG_PRD_URL + WebConfig.KONG_RABBIT_MQ_API_PUBLISH;
			}
			// %2F is the encoded form of '/', so the default virtual host name stays a single path
			// segment instead of splitting the path.
			url = url.replace("{parameter}", "%2F");
			URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			SSLContext sc = SSLContext.getInstance("SSL");
			// Passing null for key managers, trust managers and random source makes JSSE use the
			// JVM's defaults.
			sc.init(null, null, null);
			// The timeout is in seconds; RequestConfig takes milliseconds, so each of the connect,
			// pool-lease and socket-read limits becomes 5000 ms.
			int timeout = 5;
			RequestConfig config = RequestConfig.custom().
					setConnectTimeout(timeout * 1000).
					setConnectionRequestTimeout(timeout * 1000).
					setSocketTimeout(timeout * 1000).build();
			CloseableHttpClient client = HttpClients.custom().
					setSSLContext(sc).
					setSSLHostnameVerifier(new DefaultHostnameVerifier()).
					setDefaultRequestConfig(config).build();
			// The key from CheckValue.apiKey is sent under the header name held in
			// WebConfig.KONG_RABBIT_MQ_API_AUTH_KEY.
			String kongKeyAuthValue = CheckValue.apiKey();
			HttpPost httpPost = new HttpPost();
			httpPost.setURI(uri);
			httpPost.setHeader(WebConfig.KONG_RABBIT_MQ_API_AUTH_KEY, kongKeyAuthValue);
			httpPost.setEntity(request);
			response = client.execute(httpPost); 
			EsmPrint.print(0, "r: " + response.getStatusLine());
			client.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Posts to RABBIT_MQ_URL with a Basic Authorization header built from the configured web user
	 * and password, and sets no request timeouts.
	 */
	@Deprecated
	private CloseableHttpResponse postByHttpClient(StringEntity request) {

		CloseableHttpResponse response = null;

		try {
			String url = WebConfig.RABBIT_MQ_URL + WebConfig.RABBIT_MQ_API_PUBLISH;
			url = url.replace("{parameter}", "%2F");
			URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, null);
			CloseableHttpClient client = HttpClients.custom().setSSLContext(sc)
					.setSSLHostnameVerifier(new DefaultHostnameVerifier()).build();
			HttpPost httpPost = new HttpPost();
			httpPost.setURI(uri);
			// BasicScheme.authenticate returns an Authorization header carrying the base64 of
			// user:password.
			httpPost.addHeader(new BasicScheme().authenticate(
					new UsernamePasswordCredentials(WebConfig.RABBIT_MQ_WEB_USER, WebConfig.RABBIT_MQ_WEB_PWD),
					httpPost, null));
			httpPost.setEntity(request);
			response = client.execute(httpPost); 
			EsmPrint.print(0, "r: " + response.getStatusLine());
			client.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Sends a GET for queue SYSTEX in virtual host '/' and prints the body; checked failures
	 * become RuntimeException, while RestTemplate errors propagate unchanged.
	 */
	public void testConnection() {

		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, null);
			CloseableHttpClient httpClient = HttpClients.custom().setSSLContext(sc)
					.setSSLHostnameVerifier(new DefaultHostnameVerifier()).build();
			HttpComponentsClientHttpRequestFactory customRequestFactory = new HttpComponentsClientHttpRequestFactory();
			customRequestFactory.setHttpClient(httpClient);
			RestTemplate template = new RestTemplate(customRequestFactory);

			// These fixed credentials are encoded by hand into a Basic Authorization header, not
			// taken from the configured web user.
			byte[] plainCredsBytes = "guest:guest".getBytes();
			byte[] base64CredsBytes = Base64.encodeBase64(plainCredsBytes);
			String base64Creds = new String(base64CredsBytes);
			HttpHeaders headers = new HttpHeaders();
			headers.add("Authorization", "Basic " + base64Creds);

			// The URL ends as RABBIT_MQ_URL followed by /api/queues/%2F/SYSTEX once the
			// placeholder is replaced.
			String url = new StringBuilder().append(WebConfig.RABBIT_MQ_URL)
					.append("/api/queues/{parameter}/").append("SYSTEX").toString();
			url = url.replace("{parameter}", "%2F");
			URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			EsmPrint.print(0, uri.toString());
			HttpEntity<String> request = new HttpEntity<String>(headers);
			ResponseEntity<String> response = template.exchange(uri, HttpMethod.GET, request, String.class);
			EsmPrint.print(0, response.getBody());
			httpClient.close();
		} catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return;
	}
}
