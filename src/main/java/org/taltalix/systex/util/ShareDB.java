package org.taltalix.systex.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds two separate pipelines. In each, list 1 takes new records and list 2 holds records moved
 * over with a dump status. All fields are static, so every instance shares them.
 */
public class ShareDB {
	
	private static List<Map<String, Object>> networkDetectionAlertLog1 = new ArrayList<Map<String, Object>>();
	private static List<Map<String, Object>> networkDetectionAlertLog2 = new ArrayList<Map<String, Object>>();
	
	private static AtomicBoolean networkDetectionAlertLogBool1 = new AtomicBoolean(false);
	private static AtomicBoolean networkDetectionAlertLogBool2 = new AtomicBoolean(false);
	
	private static List<Map<String, Object>> networkDetection2AlertLog1 = new ArrayList<Map<String, Object>>();
	private static List<Map<String, Object>> networkDetection2AlertLog2 = new ArrayList<Map<String, Object>>();
	
	private static AtomicBoolean networkDetection2AlertLogBool1 = new AtomicBoolean(false);
	private static AtomicBoolean networkDetection2AlertLogBool2 = new AtomicBoolean(false);
	
	/**
	 * The size checks use <=, so a list can reach totalCount + 1 entries (1,000,001).
	 */
	private static int totalCount = 1000000;
	
	//=== Network Detection Alert Log ===//
	
	
	private void lockNetworkDetectionAlertLog1() {		// must in try catch finish stat, avoid throw exception
		// Polls every 10 ms. After 1000 waits (about 10 s) it logs on every 10th wait, about every
		// 100 ms. Interrupts are ignored and waiting goes on. Every lock call must be matched by its
		// unlock, or later callers spin forever.
		int waitCount = 0;
		while(!ShareDB.networkDetectionAlertLogBool1.compareAndSet(false, true)) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection Alert Log 1 lock exceed 10s");
			}
			waitCount++;
		}
	}
	
	private void lockNetworkDetectionAlertLog2() {		// must in try catch finish stat, avoid throw exception
		int waitCount = 0;
		while(!ShareDB.networkDetectionAlertLogBool2.compareAndSet(false, true)) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection Alert Log 2 lock exceed 10s");
			}
			waitCount++;
		}
	}
	
	private void unlockNetworkDetectionAlertLog1() {
		ShareDB.networkDetectionAlertLogBool1.set(false);
	}
	
	private void unlockNetworkDetectionAlertLog2() {
		ShareDB.networkDetectionAlertLogBool2.set(false);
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
		// Returns a copy taken under the lock, so later adds and moves do not change the caller's list.
		this.lockNetworkDetectionAlertLog1();
		List<Map<String, Object>> dataListTemp = new ArrayList<Map<String, Object>>(ShareDB.networkDetectionAlertLog1);
		this.unlockNetworkDetectionAlertLog1();
		return dataListTemp;
	}
	
	public List<Map<String, Object>> getSecondListForNDAL() {		// do not clean list 2
		if(ShareDB.networkDetectionAlertLog2.size()==0) return new ArrayList<Map<String, Object>>();
		return ShareDB.networkDetectionAlertLog2;
	}
	
	public void cleanFirstListToSecondListForNDAL(List<Map<String, Object>> data, String status) {		// take the records of data from list 1 and throw them to list 2
		// Matched by identity: data holds the same record objects as the copy from getFirstListForNDAL.
		Set<Map<String, Object>> sent = Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());
		sent.addAll(data);
		// The flags are taken list 1 first, then list 2. Other code that takes both must use the
		// same order.
		this.lockNetworkDetectionAlertLog1();
		this.lockNetworkDetectionAlertLog2();
		for(Map<String, Object> line: ShareDB.networkDetectionAlertLog1) {
			if(!sent.contains(line)) continue;
			// Records that do not fit are logged and not added, but are still taken from list 1 below.
			if(ShareDB.networkDetectionAlertLog2.size()<=ShareDB.totalCount) {
				// replace() only changes dump_status when the key already exists. Records without
				// the key move over unchanged.
				line.replace("dump_status", status);
				ShareDB.networkDetectionAlertLog2.add(line);
			} else EsmPrint.print(2, "Local DB Network Detection Alert Log 2 total fail");
		}
		ShareDB.networkDetectionAlertLog1.removeIf(sent::contains);		// data must first add to list 2, then clean list1, in case raw data lost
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
		while(!ShareDB.networkDetection2AlertLogBool1.compareAndSet(false, true)) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection2 Alert Log 1 lock exceed 10s");
			}
			waitCount++;
		}
	}
	
	private void lockNetworkDetection2AlertLog2() {		// must in try catch finish stat, avoid throw exception
		int waitCount = 0;
		while(!ShareDB.networkDetection2AlertLogBool2.compareAndSet(false, true)) {
			try {
				Thread.sleep(10);	// ms
			} catch (InterruptedException e) {
			}
			if(waitCount>1000) {		// 10s
				if(waitCount%10==0) EsmPrint.print(2, "Network Detection2 Alert Log 2 lock exceed 10s");
			}
			waitCount++;
		}
	}
	
	private void unlockNetworkDetection2AlertLog1() {
		ShareDB.networkDetection2AlertLogBool1.set(false);
	}
	
	private void unlockNetworkDetection2AlertLog2() {
		ShareDB.networkDetection2AlertLogBool2.set(false);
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
		this.lockNetworkDetection2AlertLog1();
		List<Map<String, Object>> dataListTemp = new ArrayList<Map<String, Object>>(ShareDB.networkDetection2AlertLog1);
		this.unlockNetworkDetection2AlertLog1();
		return dataListTemp;
	}
	
	public List<Map<String, Object>> getSecondListForNDAL2() {		// do not clean list 2
		if(ShareDB.networkDetection2AlertLog2.size()==0) return new ArrayList<Map<String, Object>>();
		return ShareDB.networkDetection2AlertLog2;
	}
	
	public void cleanFirstListToSecondListForNDAL2(List<Map<String, Object>> data, String status) {		// take the records of data from list 1 and throw them to list 2
		Set<Map<String, Object>> sent = Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());
		sent.addAll(data);
		this.lockNetworkDetection2AlertLog1();
		this.lockNetworkDetection2AlertLog2();
		for(Map<String, Object> line: ShareDB.networkDetection2AlertLog1) {
			if(!sent.contains(line)) continue;
			if(ShareDB.networkDetection2AlertLog2.size()<=ShareDB.totalCount) {
				line.replace("dump_status", status);
				ShareDB.networkDetection2AlertLog2.add(line);
			} else EsmPrint.print(2, "Local DB Network Detection2 Alert Log 2 total fail");
		}
		ShareDB.networkDetection2AlertLog1.removeIf(sent::contains);		// data must first add to list 2, then clean list1, in case raw data lost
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
