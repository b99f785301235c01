/*
 * Declares the operations on the patterns an org saves, keyed by org id and pattern text, plus
 * lookups by org and by API key; the SQL stays with the implementing class.
 */
package io.cyrizo.mypatterndao;

import io.cyrizo.entity.YCAppLogMyPattern;

import java.util.List;

/**
 * The store of the application-log patterns each org saves for itself (yc_applog_my_pattern).
 */
public interface YCAppLogMyPatternDAO {

	int insert(int orgid, String pattern, String key);

	int update(int orgid, String updatedPattern, String pattern);

	int delete(int orgid, String pattern);

	/**
	 * Deletes every org's patterns; refused unless DBDeleteUtil allows it.
	 */
	void delete();

	List<YCAppLogMyPattern> selectAll(int orgId);

	void deleteByOrgId(int orgId);

	List<YCAppLogMyPattern> selectAllAPIKey(String apikey);
}
