/*
 * Holds shared static constants: Elasticsearch index patterns and types, JSON keys for payloads
 * and counts, queue names, page and list sizes, property file locations and shared date
 * formatters. The query code pairs the index patterns with its search requests and uses
 * EDGE_INDEX/EDGE_ES_ID to tag each returned document. Every field is public static final, but the
 * list and formatter objects themselves can still be changed through their references.
 */
package org.taltalix.systex.constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystexConstants {
	/**
	 * ES
	 */
	public static final String ES_INDEX                    = "*";
	/**
	 * Each prefix ends in a wildcard, so one search spans every index sharing the prefix (for
	 * example "dtm-*" matches any index whose name starts with "dtm-").
	 */
	public static final String CEF_ES_INDEX_PREFIX         = "lm-*";
	public static final String OMP_ES_INDEX_PREFIX         = "omp-*";
	public static final String SURICATA_ES_INDEX_PREFIX    = "suricata-*";
	public static final String DTM_ES_INDEX_PREFIX         = "dtm-*";
	public static final String WINLOG_ES_INDEX_PREFIX      = "winlog-*";
	public static final String ETA_ATTACK_ES_INDEX_PREFIX  = "eta-attack-*";
	public static final String ETA_MAL_ES_INDEX_PREFIX     = "eta-malware-*";
	public static final String NMAP_ES_INDEX_PREFIX        = "nmap-*";
	public static final String FLOWSCAN_ES_INDEX_PREFIX    = "flowscan-*";
	public static final String ES_TYPE                     = "*";
	public static final String CEF_ES_TYPE                 = "_doc";
	public static final String OMP_ES_TYPE                 = "traffic";
	/**
	 * Map keys that the query methods add to each hit's source map to record its index and
	 * document id, so updates can find the document again.
	 */
	public static final String EDGE_INDEX                  = "edge_index";
	public static final String EDGE_ES_ID                  = "edge_es_id";
	/**
	 * Only the reference is final; the ArrayList it holds can still be changed through add or
	 * remove.
	 */
	public static final List<String> LOG_TYPE              = new ArrayList<String>(Arrays.asList("cef"));
	/**
	 * Default and upper page sizes for Elasticsearch requests; the query methods use whatever page
	 * size they are given as the size of each scroll page.
	 */
	public static final int ES_PAGE_DEFAULT_SIZE           = 1000;
	public static final int ES_PAGE_MAX_SIZE               = 2000;
	public static final int SHARE_DB_SIZE                  = 5;
	
	// Queue
	public static final String QUEUE_NAME = "SYSTEX";
	/**
	 * Two queue names, so two independent queues can be addressed by name.
	 */
	public static final String QUEUE_NAME2 = "NMAP_FLOWSCAN";
	/**
	 * Default capacity for event lists tied to the queues.
	 */
	public static final int QUEUE_DEFAULT_EVENT_LIST_SIZE = 10000;

	// Json
	public static final String JSON_KEY_TIME                   = "time";
	public static final String JSON_KEY_START_TIME             = "start_time";
	public static final String JSON_KEY_END_TIME               = "end_time";
	/**
	 * Top-level JSON keys that label each category of event payload or alert detail in an outgoing
	 * message.
	 */
	public static final String JSON_KEY_EVENT_DATA             = "fw_event_data";
	public static final String JSON_KEY_CLIENT_STATUS          = "client_status";
	public static final String JSON_KEY_AI_DATA                = "ai_data";
	public static final String JSON_KEY_SURICATA_DATA          = "suricata_data";
	public static final String JSON_KEY_DTM_DATA               = "dtm_data";
	public static final String JSON_KEY_ALERT_DATA_GROUP       = "alert_data_group";
	public static final String JSON_KEY_ALERT_DATA_DETAIL      = "alert_data_detail";
	public static final String JSON_KEY_DTM_ALERT_DATA_DETAIL  = "dtm_data_detail";
	public static final String JSON_KEY_WINLOG_DATA_DETAIL     = "winlog_data_detail";
	public static final String JSON_KEY_ETA_ATTACK_DATA_DETAIL = "eta_attack_data_detail";
	public static final String JSON_KEY_ETA_MAL_DATA_DETAIL    = "eta_mal_data_detail";
	public static final String JSON_KEY_NMAP_DATA_DETAIL       = "nmap_data_detail";
	public static final String JSON_KEY_FLOWSCAN_DATA_DETAIL   = "flowscan_data_detail";

	/**
	 * Organisation codes travel under three numbered keys, one per level.
	 */
	public static final String JSON_KEY_ORG_1                  = "org1Code";
	public static final String JSON_KEY_ORG_2                  = "org2Code";
	public static final String JSON_KEY_ORG_3                  = "org3Code";
	/**
	 * Keys for per-source counts of raw records, one for each of the suricata, dtm, winlog and eta
	 * data sources.
	 */
	public static final String JSON_KEY_SURICATA_COUNT         = "raw_suricata_data_count";
	public static final String JSON_KEY_DTM_COUNT              = "raw_dtm_data_count";
	public static final String JSON_KEY_WINLOG_COUNT           = "raw_winlog_data_count";
	public static final String JSON_KEY_ETA_ATTACK_COUNT       = "raw_eta_attack_data_count";
	public static final String JSON_KEY_ETA_MAL_COUNT          = "raw_eta_mal_data_count";

	public static final String ORG_3_CODE                      = "ORG_3_CODE";

	// Path
	public static final String LOCATION_PROPERTIES_PATH_TEST    = "file:C:\\Users\\user\\Desktop\\location.properties";
	public static final String LOCATION_PROPERTIES_PATH_LOCAL   = "file:/location.properties";
	public static final String LOCATION_PROPERTIES_PATH_DOCKER  = "file:/opt/SecBuzzerESM/EsmToCloud/location.properties";
	/**
	 * Candidate locations for the version file, written the same way.
	 */
	public static final String ESM_VERSION_PROPERTIES_PATH_DOCKER  = "file:/.version";
	public static final String ESM_VERSION_PROPERTIES_PATH_LINUX  = "file:/opt/SecBuzzerESM/.version";
	public static final String ESM_VERSION_PROPERTIES_PATH_TEST  = "file:C:\\Users\\user\\Desktop\\aaaaaaaaaaaaaaaaaa\\.version";
	/**
	 * A relative path, so it is resolved against the process working directory.
	 */
	public static final String MMDB_PATH = "GeoLite2-City.mmdb";

	/**
	 * Millisecond timestamp with a space between date and time and no time zone.
	 */
	public static final SimpleDateFormat mySqlSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * The nine zeros and "+08:00" are quoted literals, so every output carries zero sub-seconds
	 * and that offset text whatever time zone the formatter uses.
	 */
	public static final SimpleDateFormat esSdf    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000000000+08:00");
	/**
	 * X writes the zone as an ISO 8601 offset, and a UTC time is printed as "Z".
	 */
	public static final SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
}
