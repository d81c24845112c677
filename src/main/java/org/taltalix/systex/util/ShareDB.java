package org.taltalix.systex.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds two separate pipelines. In each, list 1 takes new records and list 2 holds records moved
 * over with a dump status. All fields are static, so every instance shares them.
 */
public class ShareDB {
	
	private static List<Map<String, Object>> networkDetectionAlertLog1 = new ArrayList<Map<String, Object>>();
	private static List<Map<String, Object>> networkDetectionAlertLog2 = new ArrayList<Map<String, Object>>();
	
	private static boolean networkDetectionAlertLogBool1 = false;
	private static boolean networkDetectionAlertLogBool2 = false;
	
	private static List<Map<String, Object>> networkDetection2AlertLog1 = new ArrayList<Map<String, Object>>();
	private static List<Map<String, Object>> networkDetection2AlertLog2 = new ArrayList<Map<String, Object>>();
	
	private static boolean networkDetection2AlertLogBool1 = false;
	private static boolean networkDetection2AlertLogBool2 = false;
	
	/**
	 * The size checks use <=, so a list can reach totalCount + 1 entries (1,000,001).
	 */
	private static int totalCount = 1000000;
	
	//=== Network Detection Alert Log ===//
	
	
	private void lockNetworkDetectionAlertLog1() {		// must in try catch finish stat, avoid throw exception
		// Polls every 10 ms. After 1000 waits (about 10 s) it logs on every 10th wait, about every
		// 100 ms. Interrupts are ignored and waiting goes on.
		int waitCount = 0;
		while(ShareDB.networkDetectionAlertLogBool1) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection Alert Log 1 lock exceed 10s");
			}
			waitCount++;
		}
		// Every lock call must be matched by its unlock, or later callers spin forever.
		ShareDB.networkDetectionAlertLogBool1 = true;
	}
	
	private void lockNetworkDetectionAlertLog2() {		// must in try catch finish stat, avoid throw exception
		int waitCount = 0;
		while(ShareDB.networkDetectionAlertLogBool2) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection Alert Log 2 lock exceed 10s");
			}
			waitCount++;
		}
		ShareDB.networkDetectionAlertLogBool2 = true;
	}
	
	private void unlockNetworkDetectionAlertLog1() {
		ShareDB.networkDetectionAlertLogBool1 = false;
	}
	
	private void unlockNetworkDetectionAlertLog2() {
		ShareDB.networkDetectionAlertLogBool2 = false;
	}
	
	public void addDataListForNDAL(String inputDataStr) throws JsonMappingException, JsonProcessingException {
		// Parsing happens before locking, so malformed JSON throws without taking the flag.
		ObjectMapper objMapper = new ObjectMapper();
		Map<String, Object> rMap = objMapper.readValue(inputDataStr,
				new TypeReference<HashMap<String, Object>>() {});
		
		this.lockNetworkDetectionAlertLog1();	// add data need to lock, in case read and write 
		// When list 1 is full, the record is logged and not added.
		if(ShareDB.networkDetectionAlertLog1.size()<=ShareDB.totalCount) {
			ShareDB.networkDetectionAlertLog1.add(rMap);
			if(CheckValue.debugMode())
				EsmPrint.print(0, "Local DB data: "+ShareDB.networkDetectionAlertLog1);
		} else EsmPrint.print(2, "Local DB List"+1+" total fail");
		this.unlockNetworkDetectionAlertLog1();
	}
	
	public List<Map<String, Object>> getAllListForNDAL() {		// get and clean list 1 
		if(ShareDB.networkDetectionAlertLog1.size()==0) return new ArrayList<Map<String, Object>>();
		this.lockNetworkDetectionAlertLog1();
		// The copy is made before clear(), so the returned list keeps the records.
		List<Map<String, Object>> dataListTemp = new ArrayList<Map<String, Object>>(ShareDB.networkDetectionAlertLog1);
		ShareDB.networkDetectionAlertLog1.clear();
		this.unlockNetworkDetectionAlertLog1();
		return dataListTemp;
	}
	
	public List<Map<String, Object>> getFirstListForNDAL() {		// do not clean list 1
		if(ShareDB.networkDetectionAlertLog1.size()==0) return new ArrayList<Map<String, Object>>();
		// Returns the shared list itself, not a copy, so callers see later adds and clears.
		return ShareDB.networkDetectionAlertLog1;
	}
	
	public List<Map<String, Object>> getSecondListForNDAL() {		// do not clean list 2
		if(ShareDB.networkDetectionAlertLog2.size()==0) return new ArrayList<Map<String, Object>>();
		return ShareDB.networkDetectionAlertLog2;
	}
	
	public void cleanFirstListToSecondListForNDAL(String status) {		// get list 1 and clean then throw back to list 2
		// The flags are taken list 1 first, then list 2. Other code that takes both must use the
		// same order.
		this.lockNetworkDetectionAlertLog1();
		this.lockNetworkDetectionAlertLog2();
		for(Map<String, Object> line: ShareDB.networkDetectionAlertLog1) {
			// Records that do not fit are logged and not added, but list 1 is still cleared below.
			if(ShareDB.networkDetectionAlertLog2.size()<=ShareDB.totalCount) {
				// replace() only changes dump_status when the key already exists. Records without
				// the key move over unchanged.
				line.replace("dump_status", status);
				ShareDB.networkDetectionAlertLog2.add(line);
			} else EsmPrint.print(2, "Local DB Network Detection Alert Log 2 total fail");
		}
		ShareDB.networkDetectionAlertLog1.clear();		// data must first add to list 2, then clean list1, in case raw data lost
		this.unlockNetworkDetectionAlertLog1();
		this.unlockNetworkDetectionAlertLog2();
	}
	
	public void cleanSecondListForNDAL(List<Map<String, Object>> data) {
		this.lockNetworkDetectionAlertLog2();
		// Matches by Map equality, so it removes every entry equal in content to one in data,
		// duplicates included.
		ShareDB.networkDetectionAlertLog2.removeAll(data);
		this.unlockNetworkDetectionAlertLog2();
	}
	/**
	 * Returns the list 2 records whose edge_es_id is not in data, as the same map objects and not
	 * copies.
	 */
	public List<Map<String, Object>> checkNotInSecondList(Set<String> data) {
		this.lockNetworkDetectionAlertLog2();
		List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> line: ShareDB.networkDetectionAlertLog2) {
			try {
				// A missing edge_es_id passes null to contains(). Sets that reject null throw, and
				// that record is logged and skipped.
				if(!data.contains(line.get("edge_es_id")))
					listTemp.add(line);
			} catch (Exception e) {
				EsmPrint.print(2, "Local DB Network Detection Alert Log 2 data error");
			}
		}
		this.unlockNetworkDetectionAlertLog2();
		return listTemp;
	}
	
	//=== Network Detection Alert Log 2 ===//
	
	private void lockNetworkDetection2AlertLog1() {		// must in try catch finish stat, avoid throw exception
		int waitCount = 0;
		while(ShareDB.networkDetection2AlertLogBool1) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection2 Alert Log 1 lock exceed 10s");
			}
			waitCount++;
		}
		ShareDB.networkDetection2AlertLogBool1 = true;
	}
	
	private void lockNetworkDetection2AlertLog2() {		// must in try catch finish stat, avoid throw exception
		int waitCount = 0;
		while(ShareDB.networkDetection2AlertLogBool2) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection2 Alert Log 2 lock exceed 10s");
			}
			waitCount++;
		}
		ShareDB.networkDetection2AlertLogBool2 = true;
	}
	
	private void unlockNetworkDetection2AlertLog1() {
		ShareDB.networkDetection2AlertLogBool1 = false;
	}
	
	private void unlockNetworkDetection2AlertLog2() {
		ShareDB.networkDetection2AlertLogBool2 = false;
	}
	
	/**
	 * Second pipeline: the same steps as the first, on the NDAL2 lists with their own flags.
	 */
	public void addDataListForNDAL2(String inputDataStr) throws JsonMappingException, JsonProcessingException {
		ObjectMapper objMapper = new ObjectMapper();
		Map<String, Object> rMap = objMapper.readValue(inputDataStr,
				new TypeReference<HashMap<String, Object>>() {});
		
		this.lockNetworkDetection2AlertLog1();	// add data need to lock, in case read and write 
		if(ShareDB.networkDetection2AlertLog1.size()<=ShareDB.totalCount) {
			ShareDB.networkDetection2AlertLog1.add(rMap);
			if(CheckValue.debugMode())
				EsmPrint.print(0, "Local DB data: "+ShareDB.networkDetection2AlertLog1);
		} else EsmPrint.print(2, "Local DB List"+1+"_ total fail");
		this.unlockNetworkDetection2AlertLog1();
	}
	
	public List<Map<String, Object>> getAllListForNDAL2() {		// get and clean list 1 
		if(ShareDB.networkDetection2AlertLog1.size()==0) return new ArrayList<Map<String, Object>>();
		this.lockNetworkDetection2AlertLog1();
		List<Map<String, Object>> dataListTemp = new ArrayList<Map<String, Object>>(ShareDB.networkDetection2AlertLog1);
		ShareDB.networkDetection2AlertLog1.clear();
		this.unlockNetworkDetection2AlertLog1();
		return dataListTemp;
	}
	
	public List<Map<String, Object>> getFirstListForNDAL2() {		// do not clean list 1
		if(ShareDB.networkDetection2AlertLog1.size()==0) return new ArrayList<Map<String, Object>>();
		return ShareDB.networkDetection2AlertLog1;
	}
	
	public List<Map<String, Object>> getSecondListForNDAL2() {		// do not clean list 2
		if(ShareDB.networkDetection2AlertLog2.size()==0) return new ArrayList<Map<String, Object>>();
		return ShareDB.networkDetection2AlertLog2;
	}
	
	public void cleanFirstListToSecondListForNDAL2(String status) {		// get list 1 and clean then throw back to list 2
		this.lockNetworkDetection2AlertLog1();
		this.lockNetworkDetection2AlertLog2();
		for(Map<String, Object> line: ShareDB.networkDetection2AlertLog1) {
			if(ShareDB.networkDetection2AlertLog2.size()<=ShareDB.totalCount) {
				line.replace("dump_status", status);
				ShareDB.networkDetection2AlertLog2.add(line);
			} else EsmPrint.print(2, "Local DB Network Detection2 Alert Log 2 total fail");
		}
		ShareDB.networkDetection2AlertLog1.clear();		// data must first add to list 2, then clean list1, in case raw data lost
		this.unlockNetworkDetection2AlertLog1();
		this.unlockNetworkDetection2AlertLog2();
	}
	
	public void cleanSecondListForNDAL2(List<Map<String, Object>> data) {
		this.lockNetworkDetection2AlertLog2();
		ShareDB.networkDetection2AlertLog2.removeAll(data);
		this.unlockNetworkDetection2AlertLog2();
	}
	public List<Map<String, Object>> checkNotInSecondList2(Set<String> data) {
		this.lockNetworkDetection2AlertLog2();
		List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> line: ShareDB.networkDetection2AlertLog2) {
			try {
				if(!data.contains(line.get("edge_es_id")))
					listTemp.add(line);
			} catch (Exception e) {
				EsmPrint.print(2, "Local DB Network Detection2 Alert Log 2 data error");
			}
		}
		this.unlockNetworkDetection2AlertLog2();
		return listTemp;
	}
}
