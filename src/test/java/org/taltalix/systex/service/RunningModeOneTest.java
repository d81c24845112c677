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

	static void udp(int port, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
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
		udp(22288, "not a tagged record");
		udp(22288, "dtm\t" + record("dtm-1", "dtm-udp"));
		udp(22289, "suricata\t" + record("suricata-1", "suricata-udp"));
		assertEquals(1, db.getFirstListForNDAL().size());
		assertEquals(1, db.getFirstListForNDAL2().size());

		scheduleTask.run();
		assertTrue(db.getFirstListForNDAL().isEmpty() && db.getFirstListForNDAL2().isEmpty());
		for (List<Map<String, Object>> second : List.of(db.getSecondListForNDAL(), db.getSecondListForNDAL2())) {
			assertEquals("1", second.get(0).get("dump_status"));
		}
		assertTrue(cloudIds(WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API).containsAll(List.of("dtm-1", "suricata-1")));

		// moved as sent, but never reached the cloud: the hourly check sends it again
		udp(22288, "dtm\t" + record("dtm-2", "dtm-udp"));
		db.cleanFirstListToSecondListForNDAL("1");
		scheduleTask.runCheckData();
		assertTrue(cloudIds(WebConfig.KONG_SURICATA_ESRAWDATA_ESID_API).contains("dtm-2"));
	}
}
