/*
 * Gathers records of five data kinds, either from Elasticsearch through the DAO or, in running
 * mode 1, from the ShareDB lists, and sends them in batches with RabbitMQService. After each batch
 * it marks the records as sent. The public methods follow three patterns: mainProcess and
 * nmapFlowscanProcess send new INIT records; checkProcess1 and checkNmapFlowscanProcess1 compare
 * local records with the ids the cloud reports and resend what is missing; checkProcess2 and
 * checkNmapFlowscanProcess2 resend what the DAO's not-in-cloud query returns. Each pattern splits
 * its lists into batches of QUEUE_DEFAULT_EVENT_LIST_SIZE and calls send or sendNmapFlowscan once
 * per batch index. Those calls change a record's status only after an HTTP 200 reply, and they use
 * a status value that records which pattern sent it.
 */
package org.taltalix.systex.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections4.ListUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.taltalix.systex.constants.EsDumpStatus;
import org.taltalix.systex.constants.SystexConstants;
import org.taltalix.systex.dao.es.ESEdgeDataDAO;
import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.EsmPrint;
import org.taltalix.systex.util.ShareDB;
import org.taltalix.systex.util.WebConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service that holds no request state of its own apart from the dataDB field. The
 * mode-1 branches read that field and change it.
 */
@Service
public class ElasticSearchService {

	@Autowired
	ServerService serverService;

	@Autowired
	RabbitMQService rabbitMQService;

	@Autowired
	CloudDataCheckService cloudDataCheckService;

	@Autowired
	ESEdgeDataDAO dao;
	
	/**
	 * Built here with new rather than injected. In running mode 1, mainProcess reads its first
	 * lists as the source data, send moves delivered records between its lists, and checkProcess1
	 * checks cloud ids against its second lists.
	 */
	ShareDB dataDB = new ShareDB();

	/******************************************************
	 * method
	 * 
	 * 
	 ******************************************************/
	private boolean updateDumpStatus(List<Map<String, Object>> list, String dumpStatus) {
		// Delegates to the DAO. An IOException, InterruptedException or ExecutionException is
		// printed and reported as false, so callers only log the outcome and go on to the next
		// list; a failed update is not retried here. Any other exception is not caught and reaches
		// the caller.
		boolean r = false;
		try {
			r = dao.updateDumpStatus(list, dumpStatus);
		} catch (IOException | InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Takes the map returned by serverService.getClientStatus and adds the three org codes, the
	 * query window and the creation time to it. The result travels as client_status in the SYSTEX
	 * message, and send later adds per-batch counts to the same map.
	 */
	private Map<String, Object> getClientStatus(String nowTime, String startTime, String endTime, String org1Code, String org2Code, String org3Code) {
		HashMap<String, Object> csMap = serverService.getClientStatus();
		csMap.put("Org1Code", org1Code);
		csMap.put("Org2Code", org2Code);
		csMap.put("Org3Code", org3Code);
		csMap.put("query_start_time", startTime);
		csMap.put("query_end_time", endTime);
		csMap.put("create_time", nowTime);
		return csMap;
	}
	
	/**
	 * Groups the cloud's reply by index name into a set of ids per index. For example, entries
	 * (idA, idx1), (idB, idx1) and (idA, idx1) become {idx1: {idA, idB}}, because the set drops
	 * repeated ids. Each array element must be a JSONObject that has both keys; otherwise the cast
	 * or org.json's getString throws.
	 */
	private Map<String, Set<String>> getEdgeEsIndexIdMap(JSONArray array) {
		//get esIndex(key)-esId(set)
		Map<String, Set<String>> edgeEsMap = new HashMap<String, Set<String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = (JSONObject) array.get(i);
			String edgeEsId = jsonObject.getString("edgeESId");
			String edgeEsIndex = jsonObject.getString("edgeESIndex");

			// An entry whose index is the empty string is skipped completely, so its id never
			// reaches any lookup.
			if (!edgeEsIndex.equals("")) {

				Set<String> set = null;

				// Creates the set the first time an index is seen and reuses it after that.
				// Putting it back into the map is harmless when the set already exists.
				if (edgeEsMap.get(edgeEsIndex) == null) {
					set = new HashSet<String>();
				} else {
					set = edgeEsMap.get(edgeEsIndex);
				}

				set.add(edgeEsId);
				edgeEsMap.put(edgeEsIndex, set);
			}
		}
		return edgeEsMap;
	}

	/**
	 * Sends one batch of the five kinds as a single SYSTEX message. The five lists may differ in
	 * length, and any of them may be empty. esDumpStatus is the value written to the delivered
	 * records, which lets each caller tag records with the path that sent them.
	 */
	private void send(Map<String, Object> csMap, List<Map<String, Object>> sList, List<Map<String, Object>> sList2, List<Map<String, Object>> sList3, List<Map<String, Object>> sList4, List<Map<String, Object>> sList5, String org1Code, String org2Code, String org3Code, String esDumpStatus) {
		// These counts are written into the shared csMap on every call, so each batch replaces the
		// previous batch's counts. A caller that reuses one csMap across batches therefore gets
		// the current batch's sizes in each message.
		csMap.put("raw_suricata_data_count", sList.size());
		csMap.put("raw_winlog_data_count", sList2.size());
		csMap.put("raw_eta_attack_data_count", sList3.size());
		csMap.put("raw_eta_mal_data_count", sList4.size());
		csMap.put("raw_dtm_data_count", sList5.size());
		
		Map<String, Object> map = new HashMap<>();
		map.put("org1Code", org1Code);
		map.put("org2Code", org2Code);
		map.put("org3Code", org3Code);
		map.put("client_status", csMap);
		map.put("alert_data_detail", sList);
		map.put("winlog_data_detail", sList2);
		map.put("eta_attack_data_detail", sList3);
		map.put("eta_mal_data_detail", sList4);
		map.put("dtm_data_detail", sList5);
	
		// The whole map goes out in one call. The response is read directly below, so this method
		// assumes sendMessage returns a response object.
		CloseableHttpResponse r = rabbitMQService.sendMessage(map, "SYSTEX");

		// Any status code other than 200 skips every status update. The records are then not
		// marked with esDumpStatus and keep whatever status they had before.
		if (r.getStatusLine().getStatusCode() == 200) {

			if (sList.size() > 0) {
				
				// In running mode 1 these records come from ShareDB rather than Elasticsearch, so
				// success is recorded by moving this batch's records from ShareDB's first list to its
				// second list instead of updating a dump status. Resent records are not in the first
				// list and stay where they are.
				if(CheckValue.runningMode() == 1) {
					dataDB.cleanFirstListToSecondListForNDAL2(sList, EsDumpStatus.HAD_SENT);
				}else {				
					boolean update = updateDumpStatus(sList, esDumpStatus);
					EsmPrint.print(1, "update suricata dump status: " + update);
				}
			}

			// The winlog, ETA attack and ETA mal kinds are always marked through the DAO, whatever
			// the running mode. In mode 1, mainProcess passes these three lists in empty, so these
			// branches do nothing on that path.
			if (sList2.size() > 0) {
				boolean update = updateDumpStatus(sList2, esDumpStatus);
				EsmPrint.print(1, "update winlog dump status: " + update);
			}

			if (sList3.size() > 0) {
				boolean update = updateDumpStatus(sList3, esDumpStatus);
				EsmPrint.print(1, "update eta attack dump status: " + update);
			}

			if (sList4.size() > 0) {
				boolean update = updateDumpStatus(sList4, esDumpStatus);
				EsmPrint.print(1, "update eta mal dump status: " + update);
			}
			
			// In mode 1 the dtm kind is handled the same way as suricata above, but it uses
			// ShareDB's NDAL list pair instead of the NDAL2 pair.
			if (sList5.size() > 0) {
				if(CheckValue.runningMode() == 1) {
					dataDB.cleanFirstListToSecondListForNDAL(sList5, EsDumpStatus.HAD_SENT);
				}else {					
					boolean update = updateDumpStatus(sList5, esDumpStatus);
					EsmPrint.print(1, "update dtm dump status: " + update);
				}
			}
		}
	}
	
	/**
	 * Builds the NMAP_FLOWSCAN message in the same way as send, except that it carries no client
	 * status or counts. It has no running-mode branch, so both kinds are always marked through the
	 * DAO after a 200 reply.
	 */
	private void sendNmapFlowscan(List<Map<String, Object>> nmapList, List<Map<String, Object>> fsList, String org1Code, String org2Code, String org3Code, String esDumpStatus) {
		Map<String, Object> map = new HashMap<>();
		map.put("org1Code", org1Code);
		map.put("org2Code", org2Code);
		map.put("org3Code", org3Code);
		map.put("nmap_data_detail", nmapList);
		map.put("flowscan_data_detail", fsList);
		
		CloseableHttpResponse r = rabbitMQService.sendMessage(map, "NMAP_FLOWSCAN");

		if (r.getStatusLine().getStatusCode() == 200) {
			if (nmapList.size() > 0) {
				boolean update = updateDumpStatus(nmapList, esDumpStatus);
				EsmPrint.print(1, "update nmap dump status: " + update);
			}
			if (fsList.size() > 0) {
				boolean update = updateDumpStatus(fsList, esDumpStatus);
				EsmPrint.print(1, "update flowscan dump status: " + update);
			}
		}
	}

	/******************************************************
	 * send
	 * 
	 * 
	 ******************************************************/
	public void mainProcess(String nowTime, String startTime, String endTime, String org1Code, String org2Code, String org3Code) {
		// get client status
		Map<String, Object> csMap = getClientStatus(nowTime, startTime, endTime, org1Code, org2Code, org3Code);
		
		// get raw data
		List<Map<String, Object>> list;
		List<Map<String, Object>> list2;
		List<Map<String, Object>> list3;
		List<Map<String, Object>> list4;
		List<Map<String, Object>> list5;
		// Chooses the source of the records. In mode 1 only suricata (NDAL2) and dtm (NDAL) data
		// come from ShareDB's first lists, and the other three kinds are empty. In every other
		// mode, all five kinds are queried by index prefix.
		if(CheckValue.runningMode() == 1) {
			list = dataDB.getFirstListForNDAL2();
			list2 = new ArrayList<>();
			list3 = new ArrayList<>();
			list4 = new ArrayList<>();
			list5 = dataDB.getFirstListForNDAL();
		}else {
			// Each query asks for records in the given time window that still have INIT status.
			// ES_PAGE_DEFAULT_SIZE is passed to the DAO with each query.
			list = dao.queryData(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.SURICATA_ES_INDEX_PREFIX, startTime, endTime, EsDumpStatus.INIT);
			list2 = dao.queryData(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.WINLOG_ES_INDEX_PREFIX, startTime, endTime, EsDumpStatus.INIT);
			list3 = dao.queryData(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.ETA_ATTACK_ES_INDEX_PREFIX, startTime, endTime, EsDumpStatus.INIT);
			list4 = dao.queryData(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.ETA_MAL_ES_INDEX_PREFIX, startTime, endTime, EsDumpStatus.INIT);
			list5 = dao.queryData(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.DTM_ES_INDEX_PREFIX, startTime, endTime, EsDumpStatus.INIT);
		}
		// Logs the full dtm list at level 0, and only that kind.
		EsmPrint.print(0, "mainProcess data: " + list5);
		
		// ListUtils.partition divides a list into consecutive sublists of listSize, and the last
		// one may be shorter. For example, with a size of 100, 250 records become three batches of
		// 100, 100 and 50, while an empty list gives zero batches.
		int listSize = SystexConstants.QUEUE_DEFAULT_EVENT_LIST_SIZE;
		List<List<Map<String, Object>>> subSets = ListUtils.partition(list, listSize);
		List<List<Map<String, Object>>> subSets2 = ListUtils.partition(list2, listSize);
		List<List<Map<String, Object>>> subSets3 = ListUtils.partition(list3, listSize);
		List<List<Map<String, Object>>> subSets4 = ListUtils.partition(list4, listSize);
		List<List<Map<String, Object>>> subSets5 = ListUtils.partition(list5, listSize);
		int count = subSets.size();
		
		// count becomes the largest batch count among the five kinds. For example, 250 suricata
		// and 80 dtm records at size 100 give count 3.
		if (count < subSets2.size()) count = subSets2.size();
		if (count < subSets3.size()) count = subSets3.size();
		if (count < subSets4.size()) count = subSets4.size();
		if (count < subSets5.size()) count = subSets5.size();
		
		// With no records at all, one message is still sent with five empty lists, so the client
		// status goes out with all counts at zero.
		if (count == 0) {
			List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> sList3 = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> sList4 = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> sList5 = new ArrayList<Map<String, Object>>();
			send(csMap, sList, sList2, sList3, sList4, sList5, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT);
		} else {
			for (int i = 0; i < count; i++) {
				List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList3 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList4 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList5 = new ArrayList<Map<String, Object>>();
				// A kind with fewer batches than count gets an empty list for the later indexes.
				// In the 250/80 example, batch 1 and batch 2 carry suricata records only.
				if ((subSets.size() - 1) >= i) {
					sList = subSets.get(i);
				}
				if ((subSets2.size() - 1) >= i) {
					sList2 = subSets2.get(i);
				}
				if ((subSets3.size() - 1) >= i) {
					sList3 = subSets3.get(i);
				}
				if ((subSets4.size() - 1) >= i) {
					sList4 = subSets4.get(i);
				}
				if ((subSets5.size() - 1) >= i) {
					sList5 = subSets5.get(i);
				}
				send(csMap, sList, sList2, sList3, sList4, sList5, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT);
			}
		}
	}

	/******************************************************
	 * check data is same as cloud or not (by id)
	 * 
	 * 
	 ******************************************************/
	public void checkProcess1(String nowTime, String startTime, String endTime, String org1Code, String org2Code, String org3Code) {
		// The query window and org codes form the request body for the cloud's id list. The reply
		// is expected to be a JSONArray of objects that have edgeESId and edgeESIndex keys.
		JSONObject json = new JSONObject();
		json.put("startTime", startTime);
		json.put("endTime", endTime);
		json.put("org1Code", org1Code);
		json.put("org2Code", org2Code);
		json.put("org3Code", org3Code);
		JSONArray array = cloudDataCheckService.getCloudEdgeEsIdList(json);
		
		Map<String, Set<String>> edgeEsMap = getEdgeEsIndexIdMap(array);

		//get not exist in cloud raw data
		if(CheckValue.runningMode() == 0) {
			// For each index the cloud reported, the DAO is asked for this index's records that
			// match the returned ids. Whatever it returns is marked STORE_IN_CLOUD. This step runs
			// only in mode 0.
			for (String edgeIndex : edgeEsMap.keySet()) {
	
				Set<String> esIds = edgeEsMap.get(edgeIndex);
	
				// query data by edge esId not in cloud
				List<Map<String, Object>> cloudList = dao.queryDataMustIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, edgeIndex,
						esIds);
				// An empty result leaves the index unchanged and makes no update call.
				if (cloudList.size() > 0) {
					// update dump status to 3 store in cloud
					boolean update = updateDumpStatus(cloudList, EsDumpStatus.STORE_IN_CLOUD);
					EsmPrint.print(1, "update Index " + edgeIndex + " dump status to STORE_IN_CLOUD: " + update);
				}
			}
		}

		// get exist in summit but not in cloud raw data

		List<Map<String, Object>> resendList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> resendList2 = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> resendList3 = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> resendList4 = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> resendList5 = new ArrayList<Map<String, Object>>();
		// In mode 1 only suricata and dtm indexes are considered, and ShareDB's second lists are
		// checked against the cloud ids instead of Elasticsearch. An index name that matches
		// neither prefix is ignored.
		if(CheckValue.runningMode() == 1) {
			for (String edgeIndex : edgeEsMap.keySet()) {
				
				// The wildcard is removed from the prefix constant so that startsWith can match a
				// concrete index name such as the cloud returns.
				if (edgeIndex.startsWith(SystexConstants.SURICATA_ES_INDEX_PREFIX.replace("*", ""))) {
					Set<String> esIds = edgeEsMap.get(edgeIndex);
					resendList = dataDB.checkNotInSecondList2(esIds);
				}
				if (edgeIndex.startsWith(SystexConstants.DTM_ES_INDEX_PREFIX.replace("*", ""))) {
					Set<String> esIds = edgeEsMap.get(edgeIndex);
					resendList5 = dataDB.checkNotInSecondList(esIds);
				}
			}
		}else {
			// In all other modes each index is matched against the prefixes in order, and only the
			// first prefix that matches decides which kind list the DAO results join. Results from
			// several indexes of the same kind are added to one list.
			for (String edgeIndex : edgeEsMap.keySet()) {
	
				Set<String> esIds = edgeEsMap.get(edgeIndex);
	
				// query data by id not in cloud
	
				if (edgeIndex.startsWith(SystexConstants.SURICATA_ES_INDEX_PREFIX.replace("*", ""))) {
					resendList.addAll(dao.queryDataMustNotIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, startTime, endTime, edgeIndex, esIds));
				} else if (edgeIndex.startsWith(SystexConstants.WINLOG_ES_INDEX_PREFIX.replace("*", ""))) {
					resendList2.addAll(dao.queryDataMustNotIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, startTime, endTime, edgeIndex, esIds));
				}else if (edgeIndex.startsWith(SystexConstants.ETA_ATTACK_ES_INDEX_PREFIX.replace("*", ""))) {
					resendList3.addAll(dao.queryDataMustNotIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, startTime, endTime, edgeIndex, esIds));
				}else if (edgeIndex.startsWith(SystexConstants.ETA_MAL_ES_INDEX_PREFIX.replace("*", ""))) {
					resendList4.addAll(dao.queryDataMustNotIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, startTime, endTime, edgeIndex, esIds));
				}else if (edgeIndex.startsWith(SystexConstants.DTM_ES_INDEX_PREFIX.replace("*", ""))) {
					resendList5.addAll(dao.queryDataMustNotIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, startTime, endTime, edgeIndex, esIds));
				}
			}
		}
		
		// Unlike mainProcess, nothing is sent when every resend list is empty. The client status
		// is fetched only when at least one batch will go out.
		if (resendList.size() > 0 || resendList2.size() > 0 || resendList3.size() > 0 || resendList4.size() > 0 || resendList5.size() > 0) {
			// get client status
			Map<String, Object> csMap = getClientStatus(nowTime, startTime, endTime, org1Code, org2Code, org3Code);

			int listSize = SystexConstants.QUEUE_DEFAULT_EVENT_LIST_SIZE;
			List<List<Map<String, Object>>> subSets = ListUtils.partition(resendList, listSize);
			List<List<Map<String, Object>>> subSets2 = ListUtils.partition(resendList2, listSize);
			List<List<Map<String, Object>>> subSets3 = ListUtils.partition(resendList3, listSize);
			List<List<Map<String, Object>>> subSets4 = ListUtils.partition(resendList4, listSize);
			List<List<Map<String, Object>>> subSets5 = ListUtils.partition(resendList5, listSize);
			int count = subSets.size();
			
			if (count < subSets2.size()) count = subSets2.size();
			if (count < subSets3.size()) count = subSets3.size();
			if (count < subSets4.size()) count = subSets4.size();
			if (count < subSets5.size()) count = subSets5.size();
		
			for (int i = 0; i < count; i++) {
				List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList3 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList4 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList5 = new ArrayList<Map<String, Object>>();
				if ((subSets.size() - 1) >= i) {
					sList = subSets.get(i);
				}
				if ((subSets2.size() - 1) >= i) {
					sList2 = subSets2.get(i);
				}
				if ((subSets3.size() - 1) >= i) {
					sList3 = subSets3.get(i);
				}
				if ((subSets4.size() - 1) >= i) {
					sList4 = subSets4.get(i);
				}
				if ((subSets5.size() - 1) >= i) {
					sList5 = subSets5.get(i);
				}
				// Resent records are tagged HAD_SENT_BY_CHECK_1, which keeps them apart from
				// normal sends. In mode 1, send applies its ShareDB move to the suricata and dtm
				// batches instead of this tag.
				send(csMap, sList, sList2, sList3, sList4, sList5, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT_BY_CHECK_1);
			}
		}
	}

	/******************************************************
	 * check data is same as cloud or not (count)
	 * 
	 * 
	 ******************************************************/
	public void checkProcess2(String nowTime, String startTime, String endTime, String org1Code, String org2Code, String org3Code) {
		// There is no running-mode branch here: all five kinds are always queried from
		// Elasticsearch within the time window, using the DAO's not-in-cloud query.
		List<Map<String, Object>> list = dao.queryDataNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.SURICATA_ES_INDEX_PREFIX, startTime, endTime);
		List<Map<String, Object>> list2 = dao.queryDataNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.WINLOG_ES_INDEX_PREFIX, startTime, endTime);
		List<Map<String, Object>> list3 = dao.queryDataNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.ETA_ATTACK_ES_INDEX_PREFIX, startTime, endTime);
		List<Map<String, Object>> list4 = dao.queryDataNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.ETA_MAL_ES_INDEX_PREFIX, startTime, endTime);
		List<Map<String, Object>> list5 = dao.queryDataNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.DTM_ES_INDEX_PREFIX, startTime, endTime);
		// When all five lists are empty, the method returns without fetching the client status or
		// sending anything.
		if (list.size() > 0 || list2.size() > 0 || list3.size() > 0 || list4.size() > 0 || list5.size() > 0) {
			// get client status
			Map<String, Object> csMap = getClientStatus(nowTime, startTime, endTime, org1Code, org2Code, org3Code);

			int listSize = SystexConstants.QUEUE_DEFAULT_EVENT_LIST_SIZE;
			List<List<Map<String, Object>>> subSets = ListUtils.partition(list, listSize);
			List<List<Map<String, Object>>> subSets2 = ListUtils.partition(list2, listSize);
			List<List<Map<String, Object>>> subSets3 = ListUtils.partition(list3, listSize);
			List<List<Map<String, Object>>> subSets4 = ListUtils.partition(list4, listSize);
			List<List<Map<String, Object>>> subSets5 = ListUtils.partition(list5, listSize);
			int count = subSets.size();
			
			if (count < subSets2.size()) count = subSets2.size();
			if (count < subSets3.size()) count = subSets3.size();
			if (count < subSets4.size()) count = subSets4.size();
			if (count < subSets5.size()) count = subSets5.size();
			
			for (int i = 0; i < count; i++) {
				List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList3 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList4 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList5 = new ArrayList<Map<String, Object>>();
				if ((subSets.size() - 1) >= i) {
					sList = subSets.get(i);
				}
				if ((subSets2.size() - 1) >= i) {
					sList2 = subSets2.get(i);
				}
				if ((subSets3.size() - 1) >= i) {
					sList3 = subSets3.get(i);
				}
				if ((subSets4.size() - 1) >= i) {
					sList4 = subSets4.get(i);
				}
				if ((subSets5.size() - 1) >= i) {
					sList5 = subSets5.get(i);
				}
				// Records found by this check are tagged HAD_SENT_BY_CHECK_2. The batch pairing
				// works as in mainProcess: count is the largest batch count, and kinds with fewer
				// batches get empty lists.
				send(csMap, sList, sList2, sList3, sList4, sList5, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT_BY_CHECK_2);
			}
		}
	}
	
	/******************************************************
	 * nmap & flowscan send
	 * 
	 * 
	 ******************************************************/
	public void nmapFlowscanProcess(String nowTime, String startTime, String endTime, String org1Code, String org2Code, String org3Code) {
		// get raw data
		List<Map<String, Object>> nmapList = dao.queryData(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.NMAP_ES_INDEX_PREFIX, startTime, endTime, EsDumpStatus.INIT);
		// Fetches the nmap and flowscan records in the window that are still INIT. These two kinds
		// do not depend on the running mode.
		List<Map<String, Object>> fsList = dao.queryData(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.FLOWSCAN_ES_INDEX_PREFIX, startTime, endTime, EsDumpStatus.INIT);
		
		// Batching works as in mainProcess, but only two kinds are paired. For example, 30 nmap
		// and 0 flowscan records at size 100 give count 1, and that one message carries 30 nmap
		// records and an empty flowscan list.
		int listSize = SystexConstants.QUEUE_DEFAULT_EVENT_LIST_SIZE;
		List<List<Map<String, Object>>> subSets = ListUtils.partition(nmapList, listSize);
		List<List<Map<String, Object>>> subSets2 = ListUtils.partition(fsList, listSize);
		int count = subSets.size();
		
		if (count < subSets2.size()) count = subSets2.size();
		
		// As in mainProcess, one empty NMAP_FLOWSCAN message is still sent when there are no
		// records.
		if (count == 0) {
			List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
			sendNmapFlowscan(sList, sList2, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT);
		} else {
			for (int i = 0; i < count; i++) {
				List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
				if ((subSets.size() - 1) >= i) {
					sList = subSets.get(i);
				}
				if ((subSets2.size() - 1) >= i) {
					sList2 = subSets2.get(i);
				}
				sendNmapFlowscan(sList, sList2, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT);
			}
		}
	}
	
	/******************************************************
	 * check data is same as cloud or not (by id)
	 * 
	 * 
	 ******************************************************/
	public void checkNmapFlowscanProcess1(String nowTime, String startTime, String endTime, String org1Code, String org2Code, String org3Code) {
		// Asks two separate cloud endpoints, one for nmap and one for flowscan, using the same
		// request body. It then works like checkProcess1 without the mode branch.
		JSONObject json = new JSONObject();
		json.put("startTime", startTime);
		json.put("endTime", endTime);
		json.put("org1Code", org1Code);
		json.put("org2Code", org2Code);
		json.put("org3Code", org3Code);
		JSONArray array = cloudDataCheckService.getCloudEdgeEsIdList(WebConfig.KONG_NMAP_ESRAWDATA_ESID_API, json);
		JSONArray array2 = cloudDataCheckService.getCloudEdgeEsIdList(WebConfig.KONG_FLOWSCAN_ESRAWDATA_ESID_API, json);
		
		Map<String, Set<String>> edgeEsMap = getEdgeEsIndexIdMap(array);
		Map<String, Set<String>> edgeEsMap2 = getEdgeEsIndexIdMap(array2);
		// Both maps are merged by index name. If the two replies share an index name, the flowscan
		// set replaces the nmap set for that index.
		edgeEsMap.putAll(edgeEsMap2);

		// Marking as STORE_IN_CLOUD runs here in every running mode, unlike checkProcess1, which
		// does it only in mode 0.
		for (String edgeIndex : edgeEsMap.keySet()) {

			Set<String> esIds = edgeEsMap.get(edgeIndex);

			// query data by edge esId not in cloud
			List<Map<String, Object>> cloudList = dao.queryDataMustIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, edgeIndex,
					esIds);
			if (cloudList.size() > 0) {
				// update dump status to 3 store in cloud
				boolean update = updateDumpStatus(cloudList, EsDumpStatus.STORE_IN_CLOUD);
				EsmPrint.print(1, "update Index " + edgeIndex + " dump status to STORE_IN_CLOUD: " + update);
			}
		}

		// get exist in summit but not in cloud raw data

		List<Map<String, Object>> resendList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> resendList2 = new ArrayList<Map<String, Object>>();

		// An index that matches neither the nmap nor the flowscan prefix adds nothing to either
		// resend list.
		for (String edgeIndex : edgeEsMap.keySet()) {

			Set<String> esIds = edgeEsMap.get(edgeIndex);

			// query data by id not in cloud

			if (edgeIndex.startsWith(SystexConstants.NMAP_ES_INDEX_PREFIX.replace("*", ""))) {
				resendList.addAll(dao.queryDataMustNotIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, startTime, endTime, edgeIndex, esIds));
			} else if (edgeIndex.startsWith(SystexConstants.FLOWSCAN_ES_INDEX_PREFIX.replace("*", ""))) {
				resendList2.addAll(dao.queryDataMustNotIdNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, startTime, endTime, edgeIndex, esIds));
			}
		}

		// Sends only when something was found, in batch pairs built as in nmapFlowscanProcess.
		if (resendList.size() > 0 || resendList2.size() > 0) {
			int listSize = SystexConstants.QUEUE_DEFAULT_EVENT_LIST_SIZE;
			List<List<Map<String, Object>>> subSets = ListUtils.partition(resendList, listSize);
			List<List<Map<String, Object>>> subSets2 = ListUtils.partition(resendList2, listSize);
			int count = subSets.size();
			
			if (count < subSets2.size()) count = subSets2.size();
		
			for (int i = 0; i < count; i++) {
				List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
				if ((subSets.size() - 1) >= i) {
					sList = subSets.get(i);
				}
				if ((subSets2.size() - 1) >= i) {
					sList2 = subSets2.get(i);
				}
				// Delivered records are tagged HAD_SENT_BY_CHECK_1 through sendNmapFlowscan, and
				// only after a 200 reply.
				sendNmapFlowscan(sList, sList2, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT_BY_CHECK_1);
			}
		}
	}

	/******************************************************
	 * check data is same as cloud or not (count)
	 * 
	 * 
	 ******************************************************/
	public void checkNmapFlowscanProcess2(String nowTime, String startTime, String endTime, String org1Code, String org2Code, String org3Code) {
		// Uses the DAO's not-in-cloud query for both kinds within the time window. The method
		// returns without sending when both lists are empty.
		List<Map<String, Object>> list = dao.queryDataNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.NMAP_ES_INDEX_PREFIX, startTime, endTime);
		List<Map<String, Object>> list2 = dao.queryDataNotInTheCloud(SystexConstants.ES_PAGE_DEFAULT_SIZE, SystexConstants.FLOWSCAN_ES_INDEX_PREFIX, startTime, endTime);
		if (list.size() > 0 || list2.size() > 0) {
			int listSize = SystexConstants.QUEUE_DEFAULT_EVENT_LIST_SIZE;
			List<List<Map<String, Object>>> subSets = ListUtils.partition(list, listSize);
			List<List<Map<String, Object>>> subSets2 = ListUtils.partition(list2, listSize);
			int count = subSets.size();
			
			if (count < subSets2.size()) count = subSets2.size();
			
			for (int i = 0; i < count; i++) {
				List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> sList2 = new ArrayList<Map<String, Object>>();
				if ((subSets.size() - 1) >= i) {
					sList = subSets.get(i);
				}
				if ((subSets2.size() - 1) >= i) {
					sList2 = subSets2.get(i);
				}
				// Each batch pair goes out as one NMAP_FLOWSCAN message, and its delivered records
				// are tagged HAD_SENT_BY_CHECK_2.
				sendNmapFlowscan(sList, sList2, org1Code, org2Code, org3Code, EsDumpStatus.HAD_SENT_BY_CHECK_2);
			}
		}
	}

}
