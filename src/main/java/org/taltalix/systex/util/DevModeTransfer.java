/*
 * Turns an environment string into a dev-mode flag: null, "yes" or "true" in any case give true.
 */
package org.taltalix.systex.util;

public class DevModeTransfer {
	public static boolean isDevMode(String envVarDevMode) {
		if(envVarDevMode==null) return true;		// null is dev mode
				
		envVarDevMode = envVarDevMode.toLowerCase();
		if(envVarDevMode.equals("yes") || envVarDevMode.equals("true")) return true;
		else return false;
	}
}
