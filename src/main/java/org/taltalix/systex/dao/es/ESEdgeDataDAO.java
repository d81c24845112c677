/*
 * Reads documents from an Elasticsearch instance and records their transfer state in a dump_status
 * field. Each query method builds a bool query from optional ingest_timestamp bounds, dump_status
 * filters and document id filters. It then scrolls through every page and tags each source map
 * with its index name and _id. updateDumpStatus relies on those two tags to send one bulk partial
 * update per document. The shared client is created in postConstruct from WebConfig's host and
 * port, so no query can run before that step.
 */
package org.taltalix.systex.dao.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.http.HttpHost;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.taltalix.systex.constants.EsDumpStatus;
import org.taltalix.systex.constants.SystexConstants;
import org.taltalix.systex.util.EsmPrint;
import org.taltalix.systex.util.WebConfig;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Repository;

/**
 * Forces the webConfig bean to be created before this one, so postConstruct reads
 * WebConfig.ES_EDGE_IP and ES_EDGE_PORT_9200 only after that bean exists.
 */
@DependsOn({"webConfig"})
@Repository
public class ESEdgeDataDAO {
	
	// Shared by every method below; it stays null until postConstruct runs.
	protected RestHighLevelClient client;


	@PostConstruct
	public void postConstruct() {
		RestClientBuilder builder = RestClient.builder(new HttpHost(WebConfig.ES_EDGE_IP, WebConfig.ES_EDGE_PORT_9200));
		client = new RestHighLevelClient(builder);
	}


	// Returns every matching document from all scroll pages; pageSize sets the size of each page,
	// not a limit on the total. An empty string disables its filter. A null argument throws
	// NullPointerException at equals, because these checks run before the try block.
	public List<Map<String, Object>> queryData(int pageSize, String indexPrefix, String startTime, String endTime, String dumpStatus) {
		List<Map<String, Object>> rList = new ArrayList();
		BoolQueryBuilder builder = QueryBuilders.boolQuery();

		if (!startTime.equals("")){
			// from and to are inclusive by default, so the two separate must clauses together act
			// as one closed range on ingest_timestamp.
			builder.must(QueryBuilders.rangeQuery("ingest_timestamp").from(startTime));
		}
		if (!endTime.equals("")){
			builder.must(QueryBuilders.rangeQuery("ingest_timestamp").to(endTime));
		}
		if (!dumpStatus.equals("")){
			// A term query on the keyword subfield matches dump_status exactly and
			// case-sensitively.
			builder.must(QueryBuilders.termQuery("dump_status.keyword", dumpStatus));
		}

		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(builder).
				size(pageSize).
				timeout(new TimeValue(60, TimeUnit.SECONDS));

		SearchRequest searchRequest = new SearchRequest();
		searchRequest.indices(indexPrefix);
		searchRequest.source(searchSourceBuilder);
		// The first search keeps the scroll context alive for 120000 ms (2 minutes); each later
		// page renews it for only 20 s.
		searchRequest.scroll(new TimeValue(60000 * 2));

		try {
			SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);

			// Zero successful shards happens, for example, when no index matches the pattern; that
			// case is logged as 0 hits.
			if(response.getSuccessfulShards() > 0) {

				EsmPrint.print(0, "queryData " + indexPrefix + " total:" + response.getHits().getTotalHits());

				// A do-while processes the first page even when it is empty and stops only after a
				// scroll returns no hits. For example, 2500 hits with pageSize 1000 take one
				// search and three scroll calls (1000, 500, then empty).
				do {

					for(SearchHit hit : response.getHits().getHits()) {
						Map<String, Object> source = hit.getSourceAsMap();
						// These two keys are what updateDumpStatus reads back to locate the
						// document.
						source.put(SystexConstants.EDGE_INDEX,  hit.getIndex());
						source.put(SystexConstants.EDGE_ES_ID,  hit.getId());

						rList.add(source);
					}

					SearchScrollRequest scrollRequest = new SearchScrollRequest(response.getScrollId());
					scrollRequest.scroll(new TimeValue(20000)); //設定scroll有效時間為20s
					response = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				} while(response.getHits().getHits().length != 0);

				// Uses the last scroll id to free the server-side context now instead of waiting
				// for the 20 s expiry.
				ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
				clearScrollRequest.addScrollId(response.getScrollId()); //add 這次的ID
				client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT); //清除
			} else {
				EsmPrint.print(0, "queryData " + indexPrefix + " total:0 hit");
			}
		} catch (Exception e) {
			// Any failure, including one in the middle of scrolling, is only logged, and the hits
			// gathered before it are still returned.
			EsmPrint.print(2, "Elasticsearch service is not work. Please Check Elasticsearch Service running status");
		}

		return rList;
	}

	// Works like queryData but has no dump_status parameter. It instead excludes documents marked
	// STORE_IN_CLOUD or HAD_SENT_BY_CHECK_2; documents with no dump_status at all still match.
	public List<Map<String, Object>> queryDataNotInTheCloud(int pageSize, String indexPrefix, String startTime, String endTime) {
		List<Map<String, Object>> rList = new ArrayList();
		BoolQueryBuilder builder = QueryBuilders.boolQuery();

		if (!startTime.equals("")){
			builder.must(QueryBuilders.rangeQuery("ingest_timestamp").from(startTime));
		}
		if (!endTime.equals("")){
			builder.must(QueryBuilders.rangeQuery("ingest_timestamp").to(endTime));
		}

		builder.mustNot(QueryBuilders.termQuery("dump_status.keyword", EsDumpStatus.STORE_IN_CLOUD));
		builder.mustNot(QueryBuilders.termQuery("dump_status.keyword", EsDumpStatus.HAD_SENT_BY_CHECK_2));

		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(builder).
				size(pageSize).
				timeout(new TimeValue(60, TimeUnit.SECONDS));

		SearchRequest searchRequest = new SearchRequest();
		searchRequest.indices(indexPrefix);
		searchRequest.source(searchSourceBuilder);
		searchRequest.scroll(new TimeValue(60000 * 2));

		try {
			SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);

			if(response.getSuccessfulShards() > 0) {

				EsmPrint.print(0, "queryDataNotInTheCloud " + indexPrefix + " total:" + response.getHits().getTotalHits());

				do {

					for(SearchHit hit : response.getHits().getHits()) {
						Map<String, Object> source = hit.getSourceAsMap();
						source.put(SystexConstants.EDGE_INDEX,  hit.getIndex());
						source.put(SystexConstants.EDGE_ES_ID,  hit.getId());

						rList.add(source);
					}

					SearchScrollRequest scrollRequest = new SearchScrollRequest(response.getScrollId());
					scrollRequest.scroll(new TimeValue(20000)); //設定scroll有效時間為20s
					response = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				} while(response.getHits().getHits().length != 0);

				ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
				clearScrollRequest.addScrollId(response.getScrollId()); //add 這次的ID
				client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT); //清除
			} else {
				EsmPrint.print(0, "queryDataNotInTheCloud " + indexPrefix + " total:0 hit");
			}
		} catch (Exception e) {
			EsmPrint.print(2, "Elasticsearch service is not work. Please Check Elasticsearch Service running status");
		}

		return rList;
	}
	
	// Fetches only the documents whose _id is in esIdSets and excludes only STORE_IN_CLOUD, so
	// documents marked HAD_SENT_BY_CHECK_2 are still returned. It has no time bounds.
	public List<Map<String, Object>> queryDataMustIdNotInTheCloud(int pageSize, String indexPrefix, Set<String> esIdSets) {
		List<Map<String, Object>> rList = new ArrayList();
		BoolQueryBuilder builder = QueryBuilders.boolQuery();
		
		// Matches on the document _id field, so each entry must be an exact id.
		builder.must(QueryBuilders.termsQuery("_id", esIdSets));
		builder.mustNot(QueryBuilders.termQuery("dump_status.keyword", EsDumpStatus.STORE_IN_CLOUD));

		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(builder).
				size(pageSize).
				timeout(new TimeValue(60, TimeUnit.SECONDS));

		SearchRequest searchRequest = new SearchRequest();
		searchRequest.indices(indexPrefix);
		searchRequest.source(searchSourceBuilder);
		searchRequest.scroll(new TimeValue(60000 * 2));
		
		try {
			SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
			
			if(response.getSuccessfulShards() > 0) {
				
				EsmPrint.print(0, "queryDataMustIdNotInTheCloud " + indexPrefix + " total:" + response.getHits().getTotalHits());
				
				do {
					
					for(SearchHit hit : response.getHits().getHits()) {
						Map<String, Object> source = hit.getSourceAsMap();
						source.put(SystexConstants.EDGE_INDEX,  hit.getIndex());
						source.put(SystexConstants.EDGE_ES_ID,  hit.getId());
						
						rList.add(source);
					}
					
					SearchScrollRequest scrollRequest = new SearchScrollRequest(response.getScrollId());
					scrollRequest.scroll(new TimeValue(20000)); //設定scroll有效時間為20s
				    response = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				} while(response.getHits().getHits().length != 0);

				ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
		        clearScrollRequest.addScrollId(response.getScrollId()); //add 這次的ID
		        client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT); //清除
			} else {
				EsmPrint.print(0, "queryDataMustIdNotInTheCloud " + indexPrefix + " total:0 hit");
			}
		} catch (Exception e) {
			// Unlike the other query methods, failures here print a stack trace instead of an
			// EsmPrint message; partial results are still returned.
			e.printStackTrace();
		}
		
		return rList;
	}
	
	// Note the parameter order: the time bounds come before indexPrefix, unlike queryData. It is
	// the complement of queryDataMustIdNotInTheCloud: documents whose ids are listed are skipped,
	// within the time range and status exclusions.
	public List<Map<String, Object>> queryDataMustNotIdNotInTheCloud(int pageSize, String startTime, String endTime, String indexPrefix, Set<String> esIdSets) {
		List<Map<String, Object>> rList = new ArrayList();
		BoolQueryBuilder builder = QueryBuilders.boolQuery();

		if (!startTime.equals("")){
			builder.must(QueryBuilders.rangeQuery("ingest_timestamp").from(startTime));
		}
		if (!endTime.equals("")){
			builder.must(QueryBuilders.rangeQuery("ingest_timestamp").to(endTime));
		}
		// With an empty esIdSets this clause excludes nothing.
		builder.mustNot(QueryBuilders.termsQuery("_id", esIdSets));
		builder.mustNot(QueryBuilders.termQuery("dump_status.keyword", EsDumpStatus.STORE_IN_CLOUD));
		builder.mustNot(QueryBuilders.termQuery("dump_status.keyword", EsDumpStatus.HAD_SENT_BY_CHECK_2));

		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(builder).
				size(pageSize).
				timeout(new TimeValue(60, TimeUnit.SECONDS));

		SearchRequest searchRequest = new SearchRequest();
		searchRequest.indices(indexPrefix);
		searchRequest.source(searchSourceBuilder);
		searchRequest.scroll(new TimeValue(60000 * 2));

		try {
			SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);

			if(response.getSuccessfulShards() > 0) {

				EsmPrint.print(0, "queryDataMustNotIdNotInTheCloud " + indexPrefix + " total:" + response.getHits().getTotalHits());

				do {

					for(SearchHit hit : response.getHits().getHits()) {
						Map<String, Object> source = hit.getSourceAsMap();
						source.put(SystexConstants.EDGE_INDEX,  hit.getIndex());
						source.put(SystexConstants.EDGE_ES_ID,  hit.getId());

						rList.add(source);
					}

					SearchScrollRequest scrollRequest = new SearchScrollRequest(response.getScrollId());
					scrollRequest.scroll(new TimeValue(20000)); //設定scroll有效時間為20s
					response = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				} while(response.getHits().getHits().length != 0);

				ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
				clearScrollRequest.addScrollId(response.getScrollId()); //add 這次的ID
				client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT); //清除
			} else {
				EsmPrint.print(0, "queryDataMustNotIdNotInTheCloud " + indexPrefix + " total:0 hit");
			}
		} catch (Exception e) {
			EsmPrint.print(2, "Elasticsearch service is not work. Please Check Elasticsearch Service running status");
		}

		return rList;
	}

	// Each map must carry EDGE_INDEX and EDGE_ES_ID, as the query methods add. A missing key
	// throws NullPointerException while the request is built, outside the try, and so does an
	// IOException from jsonBuilder. Each update is a partial document, so only dump_status changes
	// and the other fields are kept.
	public boolean updateDumpStatus(List<Map<String, Object>> list, String dump_status) throws IOException, InterruptedException, ExecutionException {
		BulkRequest request = new BulkRequest();

		for (Map<String, Object> map : list){
			UpdateRequest updateRequest = new UpdateRequest();
			updateRequest.index(map.get(SystexConstants.EDGE_INDEX).toString());
			updateRequest.id(map.get(SystexConstants.EDGE_ES_ID).toString());
			// Builds the body {"dump_status": <value>} for the partial update.
			updateRequest.doc(XContentFactory.jsonBuilder().startObject().field("dump_status", dump_status).endObject());
			request.add(updateRequest);
		}

		try {
			// true means every item was updated. An empty list fails request validation and yields
			// false.
			return !client.bulk(request, RequestOptions.DEFAULT).hasFailures();
		}catch(Exception e){
			// An exception is logged and yields false; some of the updates may already have been
			// applied by then.
			EsmPrint.print(2, "updateDumpStatus error: " + e);
		}
		return false;
	}

}
