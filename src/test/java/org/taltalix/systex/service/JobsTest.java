/*
 * End-to-end checks of the scheduled jobs. Each test seeds documents with a dump_status, triggers
 * a job or the one-second send helper, then asserts the new statuses and what the cloud or the
 * queues report. Judging by these tests, the statuses run 0 before sending, 1 once sent, 3 when
 * the cloud holds the record, 1.1 after the hourly check resends it and 1.2 after the daily check
 * does.
 */
package org.taltalix.systex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.taltalix.systex.util.WebConfig;

/** Each test keeps its records under its own index names and ingest times, apart from the others' windows. */
@ExtendWith(OutputCaptureExtension.class)
class JobsTest extends JobTestSupport {

	@Autowired
	RabbitMQService rabbitMQService;

	/**
	 * The five record types of the three-minute run. The first test seeds one record of each, and
	 * all five are then looked up through the suricata es-id API.
	 */
	static final String[] TYPES = {"suricata", "winlog", "eta-attack", "eta-malware", "dtm"};

	@Test
	void threeMinuteRunSendsNewRecordsOfEachTypeAndMarksThemSent() throws Exception {
		String time = esTime(60);
		List<String> ids = new ArrayList<>();
		for (String type : TYPES) {
			ids.add(seed(type + "-run", "0", time));
		}
		scheduleTask.run();
		for (int i = 0; i < TYPES.length; i++) {
			assertEquals("1", dumpStatus(TYPES[i] + "-run", ids.get(i)));
		}
		assertTrue(cloudIds(WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API).containsAll(ids));
	}

	@Test
	void runsWithNoRecordsStillSendOneMessage() throws Exception {
		// An empty window must still publish exactly one message to each queue. Three years back
		// keeps every other test's records out of that window.
		int systex = queueMessages("SYSTEX"), nmapFlowscan = queueMessages("NMAP_FLOWSCAN");
		String time = esTime(3 * 365 * 86400L);
		sendSecond(time);
		assertEquals(systex + 1, queueMessages("SYSTEX"));
		assertEquals(nmapFlowscan + 1, queueMessages("NMAP_FLOWSCAN"));
	}

	@Test
	void mainRunCutsRecordsIntoMessagesOf10000() throws Exception {
		String time = esTime(40 * 86400L);
		BulkRequest bulk = new BulkRequest().setRefreshPolicy(RefreshPolicy.IMMEDIATE);
		// i <= 10000 writes 10001 documents, one more than a single message takes.
		for (int i = 0; i <= 10000; i++) {
			bulk.add(new IndexRequest("suricata-batch").source("dump_status", "0", "ingest_timestamp", time));
		}
		es.bulk(bulk, RequestOptions.DEFAULT);
		seed("winlog-batch", "0", time);
		int before = queueMessages("SYSTEX");
		sendSecond(time);
		// 10001 suricata records plus 1 winlog record make 10002, sent as exactly two messages.
		assertEquals(before + 2, queueMessages("SYSTEX"));
		// The explicit refresh makes the program's status updates visible to the count.
		es.indices().refresh(new RefreshRequest("suricata-batch", "winlog-batch"), RequestOptions.DEFAULT);
		// The keyword subfield matches the exact text 1, not an analyzed token.
		CountRequest sent = new CountRequest("suricata-batch", "winlog-batch").query(QueryBuilders.termQuery("dump_status.keyword", "1"));
		assertEquals(10002, es.count(sent, RequestOptions.DEFAULT).getCount());
	}

	@Test
	void hourlyCheckMarksWhatTheCloudHoldsAndResendsTheRest() throws Exception {
		// The two times lie one second apart. The record at time is inside sendSecond's window.
		// The record at earlier, already marked 1, lies outside it and so never reaches the cloud.
		String time = esTime(1800), earlier = esTime(1801);
		String[] indexes = {"suricata-hourly-a", "suricata-hourly-b", "nmap-hourly-a", "nmap-hourly-b", "flowscan-hourly"};
		List<String> stored = new ArrayList<>(), lost = new ArrayList<>();
		for (String index : indexes) {
			stored.add(seed(index, "0", time));
			lost.add(seed(index, "1", earlier));
		}
		sendSecond(time);
		// The hourly check marks records the cloud reports as 3 and resends the rest, marking them
		// 1.1.
		scheduleTask.runCheckData();
		for (int i = 0; i < indexes.length; i++) {
			assertEquals("3", dumpStatus(indexes[i], stored.get(i)));
			assertEquals("1.1", dumpStatus(indexes[i], lost.get(i)));
		}
		// Entries 0 and 1 are suricata, 2 and 3 nmap, and 4 flowscan, each looked up through its
		// own API.
		assertTrue(cloudIds(WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API).containsAll(lost.subList(0, 2)));
		assertTrue(cloudIds(WebConfig.KONG_NMAP_ESRAWDATA_ESID_API).containsAll(lost.subList(2, 4)));
		assertTrue(cloudIds(WebConfig.KONG_FLOWSCAN_ESRAWDATA_ESID_API).contains(lost.get(4)));
	}

	@Test
	void dailyCheckResendsWhatIsNeitherInTheCloudNorResentDaily() throws Exception {
		String time = esTime(2 * 86400L);
		String sent = seed("winlog-daily", "1", time), inCloud = seed("winlog-daily", "3", time);
		String resentHourly = seed("flowscan-daily", "1.1", time), resentDaily = seed("flowscan-daily", "1.2", time);
		// Records at 1 and 1.1 that are absent from the cloud are both resent and become 1.2. The
		// record at 3 stays put, and one already at 1.2 is not sent again.
		scheduleTask.runCheckDataForDay();
		assertEquals("1.2", dumpStatus("winlog-daily", sent));
		assertEquals("3", dumpStatus("winlog-daily", inCloud));
		assertEquals("1.2", dumpStatus("flowscan-daily", resentHourly));
		assertTrue(cloudIds(WebConfig.KONG_FLOWSCAN_ESRAWDATA_ESID_API).contains(resentHourly));
		assertFalse(cloudIds(WebConfig.KONG_FLOWSCAN_ESRAWDATA_ESID_API).contains(resentDaily));
	}

	@Test
	void dailyAssetRunSendsNmapAndFlowscan() throws Exception {
		String time = esTime(7200);
		String nmap = seed("nmap-asset", "0", time), flowscan = seed("flowscan-asset", "0", time);
		scheduleTask.runNmapFlowscan();
		assertEquals("1", dumpStatus("nmap-asset", nmap));
		assertEquals("1", dumpStatus("flowscan-asset", flowscan));
		assertTrue(cloudIds(WebConfig.KONG_NMAP_ESRAWDATA_ESID_API).contains(nmap));
		assertTrue(cloudIds(WebConfig.KONG_FLOWSCAN_ESRAWDATA_ESID_API).contains(flowscan));
	}

	@Test
	void sentMessagesLeaveNoConnectionOpen() {
		// /proc/self/fd lists this JVM's open descriptors on Linux. Twenty sends must add fewer
		// than ten, so a send cannot leave a connection of its own open.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			rabbitMQService.sendMessage(Map.of(), "CONNECTIONS");
		}
		assertTrue(new File("/proc/self/fd").list().length < before + 10);
	}

	@Test
	void testConnectionPrintsTheMainQueue(CapturedOutput output) {
		rabbitMQService.testConnection();
		// Passes only if testConnection prints the queue JSON to stdout, which
		// OutputCaptureExtension collects.
		assertTrue(output.getOut().contains("\"name\":\"SYSTEX\""), output.getOut());
	}
}
