/*
 * null, "Yes" and "TRUE" mean dev mode while the empty string does not, so an unset value differs
 * from an empty one.
 */
package org.taltalix.systex.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DevModeTransferTest {

	@Test
	void unsetYesAndTrueMeanDevModeAnythingElseProduction() {
		assertTrue(DevModeTransfer.isDevMode(null));
		assertTrue(DevModeTransfer.isDevMode("Yes"));
		assertTrue(DevModeTransfer.isDevMode("TRUE"));
		assertFalse(DevModeTransfer.isDevMode(""));
	}
}
