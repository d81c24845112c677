/*
 * Exercises two pairs of in-memory record lists. Records parsed from JSON wait in a first list and
 * are moved to a second list with a new dump_status once sent. checkNotInSecondList then returns
 * the second-list records whose edge_es_id the cloud set lacks. All four lists are emptied before
 * each test.
 */
package org.taltalix.systex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.fasterxml.jackson.core.JsonProcessingException;

class ShareDBTest {

	ShareDB db = new ShareDB();

	@BeforeEach
	void empty() {
		db.getAllListForNDAL();
		db.getAllListForNDAL2();
		// A copy is passed, so the list being cleaned is not the same object as the argument
		// listing what to remove.
		db.cleanSecondListForNDAL(new ArrayList<>(db.getSecondListForNDAL()));
		db.cleanSecondListForNDAL2(new ArrayList<>(db.getSecondListForNDAL2()));
	}

	@Test
	void sentRecordsMoveToTheSecondListWithTheirNewStatus() throws Exception {
		db.addDataListForNDAL("{\"edge_es_id\":\"a\",\"dump_status\":\"0\"}");
		db.addDataListForNDAL("{\"edge_es_id\":\"b\"}");
		db.addDataListForNDAL2("{\"edge_es_id\":\"c\",\"dump_status\":\"0\"}");
		db.cleanFirstListToSecondListForNDAL(db.getFirstListForNDAL(), "1");
		db.cleanFirstListToSecondListForNDAL2(db.getFirstListForNDAL2(), "1");
		assertTrue(db.getFirstListForNDAL().isEmpty() && db.getFirstListForNDAL2().isEmpty());
		List<Map<String, Object>> second = db.getSecondListForNDAL();
		assertEquals("1", second.get(0).get("dump_status"));
		// A record without a dump_status is still moved, but it stays as it was instead of gaining
		// the new status.
		assertEquals(Map.of("edge_es_id", "b"), second.get(1));
		assertEquals("1", db.getSecondListForNDAL2().get(0).get("dump_status"));
	}

	@Test
	void checkNotInSecondListKeepsWhatTheCloudLacks() throws Exception {
		db.addDataListForNDAL("{\"edge_es_id\":\"a\"}");
		db.addDataListForNDAL("{\"edge_es_id\":\"b\"}");
		db.addDataListForNDAL("{\"other\":\"no id\"}");
		db.addDataListForNDAL2("{\"edge_es_id\":\"c\"}");
		db.cleanFirstListToSecondListForNDAL(db.getFirstListForNDAL(), "1");
		db.cleanFirstListToSecondListForNDAL2(db.getFirstListForNDAL2(), "1");
		Set<String> cloud = new HashSet<>(List.of("a"));
		// b and the id-less record are returned in insertion order; a is dropped because the cloud
		// set holds it.
		assertEquals(List.of(Map.of("edge_es_id", "b"), Map.of("other", "no id")), db.checkNotInSecondList(cloud));
		// a set that rejects null: the record without an id is skipped
		assertEquals(List.of(Map.of("edge_es_id", "b")), db.checkNotInSecondList(Set.of("a")));
		// The second pair is checked on its own; its only record is in the cloud set, leaving
		// nothing.
		assertEquals(List.of(), db.checkNotInSecondList2(Set.of("c")));
	}

	@Test
	@Timeout(5)
	void malformedJsonThrowsAndLeavesTheListOpen() throws Exception {
		// The 5-second timeout turns a hang in the following add into a failure.
		assertThrows(JsonProcessingException.class, () -> db.addDataListForNDAL("{not json"));
		db.addDataListForNDAL("{\"edge_es_id\":\"a\"}");
		assertEquals(1, db.getFirstListForNDAL().size());
	}
}
