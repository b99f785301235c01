/*
 * Builds the log error detection rules. loadSettings picks the enterprise path, which reads
 * log-error-settings.json, or the cloud path, which turns the database rows for an API key into
 * global and per-application rules. Both paths append every ResidentLogError rule to the global
 * rules and then drop duplicates while keeping order. The enterprise result is cached in static
 * fields, and isIntComplete stops a reload after the first call. parse and loadFromRemoteStorage
 * return null on failure.
 */
package io.cyrizo.errorrule;

import com.google.gson.Gson;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YcLogErrorSettingsDAO;
import com.renvalor.yccloud.entity.YcLogErrorSettings;
import com.renvalor.ycrash.json.LoadJsonFile;

import io.cyrizo.entity.ResidentLogError;
import io.cyrizo.entity.rule.ApplicationErrorRules;
import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.entity.rule.LogErrorRule;
import io.cyrizo.entity.rule.LogErrorSettings;
import io.cyrizo.search.MatchCriteria;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * log error settings are maintained in globalsettings and appsettings.
 * LogErrorRule contains matchpatterns, matchcriteria, count and timewindow.
 * Matchpatterns are abbrevated set of lines used to search keywords in logs. For eg. "java.lang.OutOfMemoryError".
 * Count and time window are used to locate if a line in log crossed the threshold.For EG. "3 connection aborted in 1 min".
 * Json file and cloud case, log error settings are loaded using renvalor plugin - LoadJsonFile and YcLogErrorSettingsDAO.
 */
public class LogErrorRuleSettings {
	private static final Logger s_logger = LogManager.getLogger(LogErrorRuleSettings.class);
	public static final String LOG_ERROR_DETECTION_JSON = "log-error-settings.json";
	/**
	 * Enterprise result cached by loadSettingsForEE and returned on each call after the first.
	 */
	public static LogErrorSettings s_logErrorSettings;
	
	/**
	 * Any Gson failure is logged and turned into null, so callers must check the result.
	 */
	public static LogErrorSettings parse(String json) {
		try {
			Gson gson = new Gson();
			LogErrorSettings logErrorSettings = gson.fromJson(json, LogErrorSettings.class);
			return logErrorSettings;
		} catch (Exception e) {
			s_logger.error("Failed to parse LogErrorSettings: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public static List<LogErrorRule> getResidentLogErrors(){
		List<LogErrorRule> logErrorRules = new ArrayList<>();
		for(ResidentLogError error: ResidentLogError.values()){
			MatchCriteria matchCriteria = error.getMatchCriteria();
			// Each rule gets a single-pattern list and is built without a count or time window.
			logErrorRules.add(new LogErrorRule(Arrays.asList(error.getMatchPattern()), matchCriteria));

		}
		return logErrorRules;
	}

	public static LogErrorSettings loadSettings(String apiKey) {
		return AppOffering.isEnterprise() ? loadSettingsForEE() : loadSettingsForCloud(apiKey);
	}
	/**
	 * Set true in a finally block, so after the first enterprise load, whether it succeeded or
	 * threw, later calls return s_logErrorSettings without loading again.
	 */
	public static Boolean isIntComplete = Boolean.FALSE;
	/**
	 * Raw JSON settings loaded once; the enterprise path merges resident rules into this same
	 * object.
	 */
	public static LogErrorSettings s_logErrorSettingsJson;
	public static LogErrorSettings loadSettingsForCloud(String apiKey) {
		LogErrorSettings logErrorSettings = new LogErrorSettings();
		try {
			List<YcLogErrorSettings> selectAll = YcLogErrorSettingsDAO.selectAllByApiKey(apiKey);
			// With no rows, resident rules are added here; the loop then adds nothing, and the
			// later merge replaces them with a fresh list holding resident rules only.
			if (selectAll == null || selectAll.isEmpty()) { //this api key not found
				residentLogErrors(logErrorSettings);
			}

			Capture360Data capture360Data = new Capture360Data();
			List<LogErrorRule> globalSettings = new ArrayList<>();
			List<ApplicationErrorRules> appSettings = new ArrayList<>();
			for (YcLogErrorSettings ycLogErrorSettings : selectAll) {
				try {
					// valueOf throws for a name that is not a MatchCriteria constant; the inner
					// catch then logs and skips only that row.
					MatchCriteria matchCriteria = MatchCriteria.valueOf(ycLogErrorSettings.getMatchCriteria());
					String matchPattern = ycLogErrorSettings.getMatchPattern();
					// A row may hold several patterns joined by the literal text splitProblems,
					// e.g. aaasplitProblemsbbb gives [aaa, bbb].
					List<String> matchPatterns = Arrays.asList(matchPattern.split("splitProblems"));
					String timeWindow = ycLogErrorSettings.getTimeWindow();
					int count = ycLogErrorSettings.getCount();

					LogErrorRule logErrorRule = new LogErrorRule(matchPatterns, matchCriteria, count, timeWindow);
					String appName = ycLogErrorSettings.getAppName();
					// Rows with an application name are grouped, by a linear search, into one
					// ApplicationErrorRules per name; rows without one become global rules.
					if (StringUtil.isValid(appName)) {
						ApplicationErrorRules existingAppRules = null;
						for (ApplicationErrorRules appRule : appSettings) {
							if (appRule.getAppName().equals(appName)) {
								existingAppRules = appRule;
								break;
							}
						}
						if (existingAppRules != null) {
							existingAppRules.getLogRules().add(logErrorRule);
						} else {
							List<LogErrorRule> appSettingsErrorRule = new ArrayList<>();
							appSettingsErrorRule.add(logErrorRule);
							ApplicationErrorRules applicationErrorRules = new ApplicationErrorRules(appName, appSettingsErrorRule);
							appSettings.add(applicationErrorRules);
						}
					} else {
						globalSettings.add(logErrorRule);
					}
				} catch (Exception e) {
					s_logger.info("Failed to add into the settings loadSettingsForCloud() " + ExceptionUtil.getDetails(e));
				}
			}

			capture360Data.setGlobalSettings(globalSettings);
			capture360Data.setAppSettings(appSettings);
			logErrorSettings.setCapture360Data(capture360Data);
			// Resident rules are appended after the database global rules, so a database rule
			// equal to a resident one keeps its position.
			residentLogErrors(logErrorSettings);
		}catch (Exception e){
			// Any other failure is logged, and whatever settings were built so far are returned.
			s_logger.info("Failed to load the log error settings in ycrash cloud: " + ExceptionUtil.getBriefDetails(e));
		}

		return logErrorSettings;
	}

	/**
	 * Adds resident rules to the global list, creating the holder or list when absent. It then
	 * rebuilds the list through a LinkedHashSet, which drops later duplicates, as judged by
	 * LogErrorRule's equals and hashCode, and keeps first-seen order.
	 */
	private static void residentLogErrors(LogErrorSettings logErrorSettings) {
		Capture360Data capture360Data = logErrorSettings.getCapture360Data();

		List<LogErrorRule> residentLogErrors = getResidentLogErrors();
		if (capture360Data == null) {
			capture360Data = new Capture360Data();
			capture360Data.setGlobalSettings(residentLogErrors);
		} else if (capture360Data.getGlobalSettings() == null) {
			capture360Data.setGlobalSettings(residentLogErrors);
		} else {
			capture360Data.getGlobalSettings().addAll(residentLogErrors);
		}
		List<LogErrorRule> globalSettings = capture360Data.getGlobalSettings();
		Set<LogErrorRule> removeDuplicates = new LinkedHashSet<>(globalSettings);
		globalSettings = new ArrayList<>(removeDuplicates);
		capture360Data.setGlobalSettings(globalSettings);

		logErrorSettings.setCapture360Data(capture360Data);
	}

	private static String loadFromLocalStorage() {
		return FileUtil.loadPropertiesBF(LOG_ERROR_DETECTION_JSON);
	}

	/**
	 * Returns null when remote storage is not configured or the read fails; the stream is closed
	 * by try-with-resources and decoded as UTF-8.
	 */
	public static String loadFromRemoteStorage(String settingsFileName) {
		try {
			if (!StorageConfigurations.isStorageConfigured()) return null;

			StorageReader reader = StorageUtil.getReader();
			try (InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), settingsFileName)) {
				return IOUtils.toString(iStream, StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			s_logger.info("Failed to read " + settingsFileName + " from remote storage." + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public static LogErrorSettings loadSettingsForEE() {
		LogErrorSettings logErrorSettings = new LogErrorSettings();
		try {
			if (isIntComplete) {
				return s_logErrorSettings;
			}

			// Returns the shared JSON object, so the merge below changes the cached JSON settings
			// as well.
			logErrorSettings = loadJsonFIleLogErrorSettings();
			if(logErrorSettings == null){
				logErrorSettings = new LogErrorSettings();
			}
			Capture360Data capture360Data = logErrorSettings.getCapture360Data();
			List<LogErrorRule> residentLogErrors = getResidentLogErrors();
			if (capture360Data == null) {
				capture360Data = new Capture360Data();
				capture360Data.setGlobalSettings(residentLogErrors);
			} else if (capture360Data.getGlobalSettings() == null) {
				capture360Data.setGlobalSettings(residentLogErrors);
			} else {
				capture360Data.getGlobalSettings().addAll(residentLogErrors);
			}
			List<LogErrorRule> globalSettings = capture360Data.getGlobalSettings();
			Set<LogErrorRule> removeDuplicates = new LinkedHashSet<>(globalSettings);
			globalSettings = new ArrayList<>(removeDuplicates);
			capture360Data.setGlobalSettings(globalSettings);

			logErrorSettings.setCapture360Data(capture360Data);

			s_logErrorSettings = logErrorSettings;
		} catch (Exception e) {
			s_logger.info("Failed to get log error setting rules. " + ExceptionUtil.getDetails(e));
			// On failure the partly built settings are returned and s_logErrorSettings is left
			// unchanged.
			return logErrorSettings;
		} finally {
			isIntComplete = Boolean.TRUE;
		}

		return logErrorSettings;
	}

	/**
	 * Loads the JSON file only while the cached value is null, so a null result is loaded again on
	 * the next call.
	 */
	public static LogErrorSettings loadJsonFIleLogErrorSettings() {
		if(s_logErrorSettingsJson == null){
			s_logErrorSettingsJson = LoadJsonFile.loadSettings(LogErrorRuleSettings.LOG_ERROR_DETECTION_JSON, LogErrorSettings.class);
		}
		return s_logErrorSettingsJson;
	}
}
