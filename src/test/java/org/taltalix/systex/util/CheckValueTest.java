/*
 * Runs its own main in child JVMs with RUNNING_MODE set to 1, left unset, set to 2, and set to a
 * non-number. Only 1 gives mode 1; the other three must print mode 0 with the matching fallback
 * message.
 */
package org.taltalix.systex.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.taltalix.systex.Child;

/** CheckValue reads the real environment, so each case runs in a JVM of its own. */
class CheckValueTest {

	public static void main(String[] args) {
		System.out.println("mode=" + CheckValue.runningMode());
	}

	static String modeWith(String runningMode) throws Exception {
		// singletonMap, unlike Map.of, accepts the null that Child turns into removing the
		// variable.
		return new Child(Collections.singletonMap("RUNNING_MODE", runningMode), CheckValueTest.class).output;
	}

	@Test
	void runningModeFallsBackToElasticsearch() throws Exception {
		assertTrue(modeWith("1").contains("mode=1"));
		String unset = modeWith(null), tooLarge = modeWith("2"), notANumber = modeWith("one");
		assertTrue(unset.contains("mode=0") && unset.contains("Default Running Mode is: Elasticsearch"), unset);
		assertTrue(tooLarge.contains("mode=0") && tooLarge.contains("Default Running Mode is: Elasticsearch"), tooLarge);
		assertTrue(notANumber.contains("mode=0") && notANumber.contains("Value is not numeral"), notANumber);
	}
}
