/*
 * Holds application settings as public static fields that any class can read without injection.
 * Spring creates this component and calls each @Value setter, which resolves a webconfig property
 * and copies it into the matching static field. Until then the fields hold their defaults, null
 * for strings and 0 for ports, so code that reads them before the context finishes startup sees
 * those defaults. Because the fields are static, one bean fills them for the whole JVM, and a
 * second instance would overwrite the same values.
 */
package org.taltalix.systex.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WebConfig {

    /**
     * Elasticsearch edge settings; the two port fields are int, so their properties must parse as
     * integers for binding to succeed.
     */
    public static String ES_EDGE_IP;
    public static String ES_EDGE_CLUSTER_NAME;
    public static int ES_EDGE_PORT_9200;
    public static int ES_EDGE_PORT_9300;
    
    /**
     * RabbitMQ endpoint, publish path and web credentials, read by callers as plain strings.
     */
    public static String RABBIT_MQ_URL;
    public static String RABBIT_MQ_API_PUBLISH;
    public static String RABBIT_MQ_WEB_USER;
    public static String RABBIT_MQ_WEB_PWD;
    
    /**
     * Gateway base URLs for production and development, followed by endpoint paths; this class
     * never joins them, so callers combine base and path.
     */
    public static String KONG_PRD_URL;
    public static String KONG_DEV_URL;
    public static String KONG_RABBIT_MQ_API_PUBLISH;
    public static String KONG_SURICATA_RULE_FILE_VERSION_API;
    public static String KONG_SURICATA_ESRAWDATA_SIZE_API;
    public static String KONG_SURICATA_ESRAWDATA_ESID_API;
    public static String KONG_NMAP_ESRAWDATA_ESID_API;
    public static String KONG_FLOWSCAN_ESRAWDATA_ESID_API;
    public static String KONG_SURICATA_RULE_FILE_DOWNLOAD_API;
    /**
     * Auth key and value are kept as two separate strings; this class pairs them only by name.
     */
    public static String KONG_RABBIT_MQ_API_AUTH_KEY;
    public static String KONG_RABBIT_MQ_API_AUTH_VALUE;
    public static String KONG_SURICATA_RULE_FILE_NAME;
    public static String KONG_SURICATA_RULE_FILE_PATH;
    
    @Value("${webconfig.es_edge_ip}")
    public void setES_EDGE_IP(String _ES_EDGE_IP) {
    	ES_EDGE_IP = _ES_EDGE_IP;
    }
    
    @Value("${webconfig.es_edge_cluster_name}")
    public void setES_EDGE_CLUSTER_NAME(String _ES_EDGE_CLUSTER_NAME) {
    	ES_EDGE_CLUSTER_NAME = _ES_EDGE_CLUSTER_NAME;
    }
    
    /**
     * Spring converts the resolved property text to int before calling; a non-numeric value makes
     * bean creation fail instead of leaving 0.
     */
    @Value("${webconfig.es_edge_port_9200}")
    public void setES_EDGE_PORT_9200(int _ES_EDGE_PORT_9200) {
    	ES_EDGE_PORT_9200 = _ES_EDGE_PORT_9200;
    }
    
    @Value("${webconfig.es_edge_port_9300}")
    public void setES_EDGE_PORT_9300(int _ES_EDGE_PORT_9300) {
    	ES_EDGE_PORT_9300 = _ES_EDGE_PORT_9300;
    }
    
    @Value("${webconfig.rabbit_mq_url}")
    public void setRABBIT_MQ_URL(String _RABBIT_MQ_URL) {
    	RABBIT_MQ_URL = _RABBIT_MQ_URL;
    }
    
    @Value("${webconfig.rabbit_mq_api_publish}")
    public void setRABBIT_MQ_API_PUBLISH(String _RABBIT_MQ_API_PUBLISH) {
    	RABBIT_MQ_API_PUBLISH = _RABBIT_MQ_API_PUBLISH;
    }

    @Value("${webconfig.rabbit_mq_web_user}")
    public void setRABBIT_MQ_WEB_USER(String _RABBIT_MQ_WEB_USER) {
    	RABBIT_MQ_WEB_USER = _RABBIT_MQ_WEB_USER;
    }
    
    @Value("${webconfig.rabbit_mq_web_pwd}")
    public void setRABBIT_MQ_WEB_PWD(String _RABBIT_MQ_WEB_PWD) {
    	RABBIT_MQ_WEB_PWD = _RABBIT_MQ_WEB_PWD;
    }
    
    /**
     * Both URL variants are loaded regardless of environment; choosing between them is left to
     * readers.
     */
    @Value("${webconfig.kong_prd_url}")
    public void setKONG_PRD_URL(String _KONG_PRD_URL) {
    	KONG_PRD_URL = _KONG_PRD_URL;
    }
    
    @Value("${webconfig.kong_dev_url}")
    public void setKONG_DEV_URL(String _KONG_DEV_URL) {
    	KONG_DEV_URL = _KONG_DEV_URL;
    }
    
    @Value("${webconfig.kong_rabbit_mq_api_publish}")
    public void setKONG_RABBIT_MQ_API_PUBLISH(String _KONG_RABBIT_MQ_API_PUBLISH) {
    	KONG_RABBIT_MQ_API_PUBLISH = _KONG_RABBIT_MQ_API_PUBLISH;
    }
    
    @Value("${webconfig.kong_suricata_rule_file_version_api}")
    public void setKONG_SURICATA_RULE_FILE_VERSION_API(String _KONG_SURICATA_RULE_FILE_VERSION_API) {
    	KONG_SURICATA_RULE_FILE_VERSION_API = _KONG_SURICATA_RULE_FILE_VERSION_API;
    }

    @Value("${webconfig.kong_suricata_esrawdata_size_api}")
    public void setKONG_SURICATA_ESRAWDATA_SIZE_API(String _KONG_SURICATA_ESRAWDATA_SIZE_API) {
    	KONG_SURICATA_ESRAWDATA_SIZE_API = _KONG_SURICATA_ESRAWDATA_SIZE_API;
    }
    
    @Value("${webconfig.kong_suricata_esrawdata_esid_api}")
    public void setKONG_SURICATA_ESRAWDATA_ESID_API(String _KONG_SURICATA_ESRAWDATA_ESID_API) {
    	KONG_SURICATA_ESRAWDATA_ESID_API = _KONG_SURICATA_ESRAWDATA_ESID_API;
    }

    @Value("${webconfig.kong_nmap_esrawdata_esid_api}")
    public void setKONG_NMAP_ESRAWDATA_ESID_API(String _KONG_NMAP_ESRAWDATA_ESID_API) {
    	KONG_NMAP_ESRAWDATA_ESID_API = _KONG_NMAP_ESRAWDATA_ESID_API;
    }
    
    @Value("${webconfig.kong_flowscan_esrawdata_esid_api}")
    public void setKONG_FLOWSCAN_ESRAWDATA_ESID_API(String _KONG_FLOWSCAN_ESRAWDATA_ESID_API) {
    	KONG_FLOWSCAN_ESRAWDATA_ESID_API = _KONG_FLOWSCAN_ESRAWDATA_ESID_API;
    }
    
    @Value("${webconfig.kong_suricata_rule_file_download_api}")
    public void setKONG_SURICATA_RULE_FILE_DOWNLOAD_API(String _KONG_SURICATA_RULE_FILE_DOWNLOAD_API) {
    	KONG_SURICATA_RULE_FILE_DOWNLOAD_API = _KONG_SURICATA_RULE_FILE_DOWNLOAD_API;
    }
    
    @Value("${webconfig.kong_rabbit_mq_api_auth_key}")
    public void setKONG_RABBIT_MQ_API_AUTH_KEY(String _KONG_RABBIT_MQ_API_AUTH_KEY) {
    	KONG_RABBIT_MQ_API_AUTH_KEY = _KONG_RABBIT_MQ_API_AUTH_KEY;
    }
    
    @Value("${webconfig.kong_rabbit_mq_api_auth_value}")
    public void setKONG_RABBIT_MQ_API_AUTH_VALUE(String _KONG_RABBIT_MQ_API_AUTH_VALUE) {
    	KONG_RABBIT_MQ_API_AUTH_VALUE = _KONG_RABBIT_MQ_API_AUTH_VALUE;
    }
    
    /**
     * File name and path are separate properties; any joining into a full location happens in the
     * code that reads them.
     */
    @Value("${webconfig.kong_suricata_rule_file_name}")
    public void setKONG_SURICATA_RULE_FILE_NAME(String _KONG_SURICATA_RULE_FILE_NAME) {
    	KONG_SURICATA_RULE_FILE_NAME = _KONG_SURICATA_RULE_FILE_NAME;
    }
    
    /**
     * Each new webconfig property needs both a static field and a setter like these to be
     * populated.
     */
    @Value("${webconfig.kong_suricata_rule_file_path}")
    public void setKONG_SURICATA_RULE_FILE_PATH(String _KONG_SURICATA_RULE_FILE_PATH) {
    	KONG_SURICATA_RULE_FILE_PATH = _KONG_SURICATA_RULE_FILE_PATH;
    }
}
