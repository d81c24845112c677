/*
 * ISO text with or without seconds, fraction and offset becomes yyyy-MM-dd HH:mm:ss.SSS. Missing
 * parts become zeros, .123456789 is cut to .123, and .5 pads to .500. The offset is dropped rather
 * than applied: +08:00 leaves 15:19:29 as it is.
 */
package org.taltalix.systex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DateFormatTransferTest {

	@Test
	void isoTextBecomesMySqlTimeToTheMillisecond() {
		assertEquals("2026-12-17 15:19:00.000", DateFormatTransfer.transferMySqlDateFormat("2026-12-17T15:19"));
		assertEquals("2026-12-17 15:19:29.000", DateFormatTransfer.transferMySqlDateFormat("2026-12-17T15:19:29Z"));
		assertEquals("2026-12-17 15:19:29.123", DateFormatTransfer.transferMySqlDateFormat("2026-12-17T15:19:29.123456789+08:00"));
		assertEquals("2026-12-17 15:19:29.500", DateFormatTransfer.transferMySqlDateFormat("2026-12-17T15:19:29.5Z"));
	}
}
