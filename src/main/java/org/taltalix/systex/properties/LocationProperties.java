/*
 * Holds two organization codes that Spring reads from an external UTF-8 properties file, tried at
 * several locations with missing files skipped; other beans read the codes through the getters.
 */
package org.taltalix.systex.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource(value = {"file:/location.properties","file:C:\\Users\\user\\Desktop\\location.properties","file:/opt/SecBuzzerESM/EsmToCloud/location.properties"}, ignoreResourceNotFound = true, encoding = "utf-8")
public class LocationProperties {

	private String org1Code;

	private String org2Code;

	public String getOrg1Code() {
		return org1Code;
	}

	// Spring calls this setter when it creates the bean; if no loaded source defines org1Code, the
	// literal TEST is injected instead.
	@Value("${org1Code:TEST}")
	public void setOrg1Code(String org1Code) {
		this.org1Code = org1Code;
	}

	public String getOrg2Code() {
		return org2Code;
	}

	// org2Code gets the same TEST fallback, independent of org1Code.
	@Value("${org2Code:TEST}")
	public void setOrg2Code(String org2Code) {
		this.org2Code = org2Code;
	}
}
