package org.taltalix.systex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.taltalix.systex.util.ShareDB;
import org.taltalix.systex.util.WebConfig;

/** Runs in its own JVM with RUNNING_MODE=1 (see pom.xml). */
class RunningModeOneTest extends JobTestSupport {

	ShareDB db = new ShareDB();

	/** the datagrams one after another, with no pause between them */
	static void udp(int port, String... texts) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String text : texts) {
				byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
			}
		}
		Thread.sleep(300);
	}

	static String record(String id, String index) {
		return "{\"edge_es_id\":\"" + id + "\",\"edge_index\":\"" + index + "\",\"ingest_timestamp\":\"" + esTime(1800) + "\",\"dump_status\":\"0\"}";
	}

	@Test
	void udpRecordsAreSentMovedAndResentWhenTheCloudLacksThem() throws Exception {
		// as SystexApplication.main starts them in running mode 1
		new UdpServerService(22288).start();
		new UdpServerService(22289).start();
		Thread.sleep(1000);
		udp(22288, "not a tagged record", "dtm\t" + record("dtm-1", "dtm-udp"));
		String[] burst = new String[20];
		for (int i = 0; i < burst.length; i++) {
			burst[i] = "suricata\t" + record("suricata-" + i, "suricata-udp");
		}
		udp(22289, burst);
		assertEquals(1, db.getFirstListForNDAL().size());
		assertEquals(20, db.getFirstListForNDAL2().size());

		// more than one message of 10000: each batch is sent before it is moved
		for (int i = 2; i <= 10001; i++) {
			db.addDataListForNDAL(record("dtm-" + i, "dtm-udp"));
		}
		scheduleTask.run();
		assertTrue(db.getFirstListForNDAL().isEmpty() && db.getFirstListForNDAL2().isEmpty());
		for (List<Map<String, Object>> second : List.of(db.getSecondListForNDAL(), db.getSecondListForNDAL2())) {
			assertEquals("1", second.get(0).get("dump_status"));
		}
		assertTrue(cloudIds(WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API).containsAll(List.of("dtm-1", "dtm-10001", "suricata-0", "suricata-19")));

		// moved as sent, but never reached the cloud: the hourly check sends it again, and a record
		// that arrives meanwhile waits for its own run
		udp(22288, "dtm\t" + record("dtm-lost", "dtm-udp"));
		db.cleanFirstListToSecondListForNDAL(db.getFirstListForNDAL(), "1");
		udp(22288, "dtm\t" + record("dtm-new", "dtm-udp"));
		scheduleTask.runCheckData();
		assertTrue(cloudIds(WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API).contains("dtm-lost"));
		assertEquals("dtm-new", db.getFirstListForNDAL().get(0).get("edge_es_id"));
	}
}
