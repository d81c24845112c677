/*
 * Runs the application's main with the argument version and RUNNING_MODE=1 in a child JVM. It
 * checks that the child exits 0, prints the version banner, and prints no running-mode line.
 */
package org.taltalix.systex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void versionPrintsTheBannerAndExitsBeforeUdpOrSpring() throws Exception {
		Child child = new Child(Map.of("RUNNING_MODE", "1"), SystexApplication.class, "version");
		assertEquals(0, child.exit, child.output);
		assertTrue(child.output.contains("EsmEdgeApp v0.1.1"), child.output);
		assertFalse(child.output.contains("Running Mode"), child.output);
	}
}
