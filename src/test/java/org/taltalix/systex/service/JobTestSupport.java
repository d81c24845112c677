/*
 * Base for the Spring tests, which boot the scanned beans in one context and seed Elasticsearch
 * documents carrying a dump_status and an ingest_timestamp. The tests then run the program's send
 * methods over a one-second window and read back each document's status, the ids the cloud's es-id
 * APIs report, and RabbitMQ queue depths. The Elasticsearch client is built on the first test and
 * kept static, so every subclass shares it.
 */
package org.taltalix.systex.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpHost;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.taltalix.systex.SystexApplication;
import org.taltalix.systex.properties.LocationProperties;
import org.taltalix.systex.schedule.ScheduleTask;
import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.WebConfig;

/**
 * The program's beans as Spring joins them, without @EnableScheduling, against the stand-ins that
 * stubs/run starts: tests seed Elasticsearch through its client and read the cloud through the
 * es-id APIs.
 */
@SpringBootTest(classes = JobTestSupport.Beans.class)
abstract class JobTestSupport {

	/**
	 * Excluding the application class keeps its own annotations out of the context, while every
	 * other component under the package is still scanned.
	 */
	@Configuration
	@ComponentScan(basePackages = "org.taltalix.systex", excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = SystexApplication.class))
	static class Beans {
	}

	@Autowired
	ScheduleTask scheduleTask;
	@Autowired
	ElasticSearchService esService;
	@Autowired
	CloudDataCheckService cloudDataCheckService;
	@Autowired
	LocationProperties locationProperties;

	static RestHighLevelClient es;

	@BeforeEach
	void connect() {
		// Created once per JVM and shared by every test after that.
		if (es == null) es = new RestHighLevelClient(RestClient.builder(new HttpHost(WebConfig.ES_EDGE_IP, WebConfig.ES_EDGE_PORT_9200)));
	}

	/** ingest_timestamp of secondsAgo, written as the program writes its query windows */
	static String esTime(long secondsAgo) {
		// The fixed nine zeros give text at whole-second precision, such as
		// T09:59:30.000000000+08:00. sendSecond relies on that literal to build the window's end.
		return OffsetDateTime.now(ZoneOffset.ofHours(8)).minusSeconds(secondsAgo)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000000'xxx"));
	}

	static String seed(String index, String dumpStatus, String time) throws IOException {
		// IMMEDIATE refresh makes the document searchable before the program queries it. The
		// returned id is generated by Elasticsearch and is what the tests look for in the cloud.
		return es.index(new IndexRequest(index).source("dump_status", dumpStatus, "ingest_timestamp", time)
				.setRefreshPolicy(RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT).getId();
	}

	static Object dumpStatus(String index, String id) throws IOException {
		// Values come from the stored JSON source, so the tests compare them with strings such as
		// "1" or "1.1".
		return es.get(new GetRequest(index, id), RequestOptions.DEFAULT).getSourceAsMap().get("dump_status");
	}

	/** the program's own three-minute and asset runs over one second of ingest time */
	void sendSecond(String time) {
		// The window then covers the whole second, for example from .000000000+08:00 to
		// .999999999+08:00. The replace only works on text made by esTime.
		String end = time.replace(".000000000", ".999999999");
		esService.mainProcess(time, time, end, locationProperties.getOrg1Code(), locationProperties.getOrg2Code(), CheckValue.orgCode3());
		esService.nmapFlowscanProcess(time, time, end, locationProperties.getOrg1Code(), locationProperties.getOrg2Code(), CheckValue.orgCode3());
	}

	/** ids the cloud holds for this site in the last 60 days, from one es-id API */
	Set<String> cloudIds(String api) {
		// The 60-day window reaches back past the oldest record seeded in JobsTest (40 days). The
		// org codes must match those on the sent messages, or the es-id API leaves the records
		// out.
		JSONObject json = new JSONObject().put("startTime", esTime(60 * 86400L)).put("endTime", esTime(0))
				.put("org1Code", locationProperties.getOrg1Code()).put("org2Code", locationProperties.getOrg2Code())
				.put("org3Code", CheckValue.orgCode3());
		Set<String> ids = new HashSet<>();
		for (Object item : cloudDataCheckService.getCloudEdgeEsIdList(api, json)) {
			// Only edgeESId is kept, so callers compare generated document ids regardless of
			// index.
			ids.add(((JSONObject) item).getString("edgeESId"));
		}
		return ids;
	}

	static int queueMessages(String queue) throws Exception {
		// %2F is the URL-encoded default vhost "/"; the guest:guest credentials go as HTTP Basic
		// auth.
		HttpRequest request = HttpRequest.newBuilder(URI.create(WebConfig.RABBIT_MQ_URL + "/api/queues/%2F/" + queue))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes())).build();
		// The queue's messages field is read before and after a run, so tests compare differences
		// rather than absolute counts.
		return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getInt("messages");
	}
}
