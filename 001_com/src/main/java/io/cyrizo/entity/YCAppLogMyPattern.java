/*
 * A plain holder for one saved pattern row, filled through setters with no checks, so an unset
 * orgid reads as 0 and unset texts read as null.
 */
package io.cyrizo.entity;

/**
 * A row of yc_applog_my_pattern: a log pattern an org saved, with the API key it came with.
 */
public class YCAppLogMyPattern {

	private int orgid;
	private String pattern;
	private String apiKey;

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
