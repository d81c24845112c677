/*
 * Holds string status codes marking whether local records are unsent, sent, sent after a check, or
 * already in the cloud.
 */
package org.taltalix.systex.constants;

public class EsDumpStatus {
	
	/** 預設 未發送 **/
	public static final String INIT = "0";
	
	/** 已發送 **/
	public static final String HAD_SENT = "1";
	
	/**
	 * Stored as text like "1.1", so compare codes with equals, not numerically.
	 */
	public static final String HAD_SENT_BY_CHECK_1 = "1.1";
	
	/** 查詢本地還沒上雲端的資料時排除 **/
	public static final String HAD_SENT_BY_CHECK_2 = "1.2";
	
	/** 已存在雲端, 查詢本地還沒上雲端的資料時排除 **/
	public static final String STORE_IN_CLOUD = "3";}
