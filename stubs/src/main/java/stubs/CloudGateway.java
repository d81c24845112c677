// Stand-in for the cloud behind the API gateway: keeps each published message under its routing key
// and answers the es-id APIs and the queue state from what it keeps.
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudGateway {

	/** routing key -> payloads of the messages published to it */
	static final Map<String, List<JSONObject>> queues = new HashMap<>();
	/** es-id API path -> the queue it reads, then the detail lists of its messages */
	static final Map<String, String[]> esIdApis = new HashMap<>();
	static String publishPath;
	static String queuePath;
	static String apiKeyHeader;

	public static void main(String[] args) throws IOException {
		Properties config = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "src/main/resources/application.properties"))) {
			config.load(reader);
		}
		publishPath = config.getProperty("webconfig.kong_rabbit_mq_api_publish").replace("{parameter}", "%2F");
		queuePath = URI.create(config.getProperty("webconfig.rabbit_mq_url")).getPath() + "/api/queues/%2F/";
		apiKeyHeader = config.getProperty("webconfig.kong_rabbit_mq_api_auth_key");
		esIdApis.put(config.getProperty("webconfig.kong_suricata_esrawdata_esid_api"), new String[] {"SYSTEX",
				"alert_data_detail", "winlog_data_detail", "eta_attack_data_detail", "eta_mal_data_detail", "dtm_data_detail"});
		esIdApis.put(config.getProperty("webconfig.kong_nmap_esrawdata_esid_api"), new String[] {"NMAP_FLOWSCAN", "nmap_data_detail"});
		esIdApis.put(config.getProperty("webconfig.kong_flowscan_esrawdata_esid_api"), new String[] {"NMAP_FLOWSCAN", "flowscan_data_detail"});

		Set<InetSocketAddress> addresses = new HashSet<>();
		for (String key : new String[] {"webconfig.kong_dev_url", "webconfig.kong_prd_url", "webconfig.rabbit_mq_url"}) {
			URI uri = URI.create(config.getProperty(key));
			addresses.add(new InetSocketAddress(uri.getHost(), uri.getPort()));
		}
		for (InetSocketAddress address : addresses) {
			// the default executor handles one request at a time, so the maps need no lock
			HttpServer server = HttpServer.create(address, 0);
			server.createContext("/", CloudGateway::handle);
			server.start();
			System.out.println("[cloud] listening on " + address);
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String apiKey = exchange.getRequestHeaders().getFirst(apiKeyHeader);
		String basic = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 404;
		JSONObject answer = new JSONObject();
		String note = "";
		try {
			if (method.equals("GET") && path.startsWith(queuePath)) {
				status = 401;
				// Any Basic header is accepted here without checking its credentials, unlike the
				// RabbitMQ management API, which answers 401 for wrong ones.
				if (basic != null && basic.startsWith("Basic ")) {
					String queue = path.substring(queuePath.length());
					// A queue never published to reports zero messages here, whereas the RabbitMQ
					// management API answers 404 for a queue that does not exist. Kept messages
					// are never consumed, so the count only grows.
					answer.put("name", queue).put("vhost", "/").put("messages", queues.getOrDefault(queue, List.of()).size());
					status = 200;
				}
			} else if (method.equals("POST") && (path.equals(publishPath) || esIdApis.containsKey(path))) {
				status = 401;
				if (apiKey != null && !apiKey.isEmpty()) {
					JSONObject request = new JSONObject(body);
					if (path.equals(publishPath)) {
						String queue = request.getString("routing_key");
						JSONObject payload = new JSONObject(request.getString("payload"));
						queues.computeIfAbsent(queue, q -> new ArrayList<>()).add(payload);
						// Always true here, while RabbitMQ's HTTP publish reports routed false
						// when no queue receives the message.
						answer.put("routed", true);
						String text = payload.toString();
						note = " " + queue + " " + (text.length() > 1000 ? text.substring(0, 1000) + "..." : text);
					} else {
						answer.put("msg", new JSONObject().put("status", true).put("data", esIds(esIdApis.get(path), request)));
					}
					status = 200;
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = new JSONObject().put("error", e.toString());
		}
		System.out.println("[cloud] " + method + " " + path + " " + status + note);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** ids and indexes of the kept records of the request's org codes whose ingest_timestamp lies in its window */
	static JSONArray esIds(String[] api, JSONObject request) {
		OffsetDateTime start = OffsetDateTime.parse(request.getString("startTime"));
		OffsetDateTime end = OffsetDateTime.parse(request.getString("endTime"));
		JSONArray data = new JSONArray();
		for (JSONObject payload : queues.getOrDefault(api[0], List.of())) {
			boolean sameOrg = true;
			for (String org : new String[] {"org1Code", "org2Code", "org3Code"}) {
				sameOrg &= payload.optString(org).equals(request.optString(org));
			}
			for (int i = 1; sameOrg && i < api.length; i++) {
				for (Object item : payload.getJSONArray(api[i])) {
					JSONObject record = (JSONObject) item;
					String text = record.optString("ingest_timestamp", null);
					OffsetDateTime time = text == null ? start : OffsetDateTime.parse(text);
					if (!time.isBefore(start) && !time.isAfter(end)) {
						data.put(new JSONObject().put("edgeESId", record.optString("edge_es_id")).put("edgeESIndex", record.optString("edge_index")));
					}
				}
			}
		}
		return data;
	}
}
