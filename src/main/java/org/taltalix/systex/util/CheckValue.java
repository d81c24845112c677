/*
 * Reads process environment variables for the program and logs through EsmPrint. ORG_3_CODE,
 * INTERFACE_NAME and the key named by WebConfig.KONG_RABBIT_MQ_API_AUTH_VALUE are required, and
 * the process exits with code 1 when one is unset. RUNNING_MODE and DEBUG_MODE are optional and
 * fall back to mode 0 and debug off. Static fields keep the mode message to one print and cache
 * the debug result.
 */
package org.taltalix.systex.util;

//  static class for checking system environmental value
public class CheckValue {

	/**
	 * Shared by runningMode and runModeFindErr, so only the first of their mode messages is
	 * printed.
	 */
	private static boolean onePrintForRunningMode = true;
	private static final int defaultRunningMode = 0;
	private static int debugFlag = 0;	// 0 : not set yet, 1 : true, 2 : false
	/**
	 * The index is the mode number (0 and 1), and the array length bounds the accepted modes.
	 */
	private static final String[] runningModeOutString = 
		{"Elasticsearch", "non-Elasticsearch"};	// change please check runModeFindErr function 
	
	
	private static void envErrPrintAndExit(String key) {
		EsmPrint.print(2, "get system environmental "+key
				+" not found");
		EsmPrint.print(2, "please check environmental key: "+key);
		// Once exit runs, the return null lines after each call to this method are not reached.
		System.exit(1);
	}
	
private static void envErrPrint(String key) {
		EsmPrint.print(1, "get system environmental "+key
				+" not found");
	}
	
	private static void envErrPrintValueNotWork(String key, String value) {
		EsmPrint.print(1, "get system environmental "+key
				+" Value is not "+value+"("+System.getenv(key)+")");
	}
	
	private static void runModeFindErr() {
		if(onePrintForRunningMode) {
			EsmPrint.print(1, "Default Running Mode is: "+runningModeOutString[CheckValue.defaultRunningMode]);
			onePrintForRunningMode = false;
		}
	}
	
	public static String orgCode3() {
		if(System.getenv("ORG_3_CODE")==null) {		// must not null
			envErrPrintAndExit("ORG_3_CODE");
			return null;
		} else return System.getenv("ORG_3_CODE");
	}
	
	public static String apiKey() {
		if(System.getenv(WebConfig.KONG_RABBIT_MQ_API_AUTH_VALUE)==null) {		// must not null
			envErrPrintAndExit(WebConfig.KONG_RABBIT_MQ_API_AUTH_VALUE);
			return null;
		} else return System.getenv(WebConfig.KONG_RABBIT_MQ_API_AUTH_VALUE);
	}
	
	public static String nicName() {
		if(System.getenv("INTERFACE_NAME")==null) {		// must not null
			envErrPrintAndExit("INTERFACE_NAME");
			return null;
		} else return System.getenv("INTERFACE_NAME");
	}
	
	public static int runningMode() {
		if(System.getenv("RUNNING_MODE")==null) {		// not must, will use runModeFindErr() to err print
			envErrPrint("RUNNING_MODE");
			runModeFindErr();
			return CheckValue.defaultRunningMode;
		}
		
		try {
			int rID = Integer.parseInt(System.getenv("RUNNING_MODE"));
			// RUNNING_MODE=1 returns 1, while 2 or more falls back to mode 0 with the default
			// message.
			if(rID < runningModeOutString.length) {	// check mode is or not targe one 
				if(onePrintForRunningMode) {
					EsmPrint.print(0, "Running Mode is: "+runningModeOutString[rID]);
					onePrintForRunningMode = false;
				}
		
				return rID;
			} else {
				runModeFindErr();
				return CheckValue.defaultRunningMode;
			}
		} catch (Exception e) {	// not a number
			runModeFindErr();
			envErrPrintValueNotWork("RUNNING_MODE", "numeral");
			return CheckValue.defaultRunningMode;
		}
	}
	
	public static boolean debugMode() {
		// The first call reads DEBUG_MODE and stores the result, so later changes to the variable
		// are not seen.
		switch (CheckValue.debugFlag) {
		case 0:
			if(System.getenv("DEBUG_MODE")==null) {		// not must, debug stays off
				CheckValue.debugFlag = 2;
				return false;
			}
			
			try {
				// parseBoolean is true only for "true" in any case, so "TRUE" enables debug and
				// "1" or "yes" leave it off.
				if(Boolean.parseBoolean(System.getenv("DEBUG_MODE"))) {
					EsmPrint.print(0, "Enable Debug");
					CheckValue.debugFlag = 1;
					return true;
				} else {
					CheckValue.debugFlag = 2;
					return false;
				}
			} catch (Exception e) {
				CheckValue.debugFlag = 2;
				return false;
			}
		case 1:
			return true;
		case 2:
			return false;
		// debugFlag is only ever set to 0, 1 or 2.
		default:
			EsmPrint.print(2, "Debug Mode Switch Fail");
			return false;
		}
	}
}
