/*
 * Turns JSON log text into table records on a CyriZo, with one column per distinct field name in
 * first-seen order. isJson is a static check on the raw lines. parse accepts a single top-level
 * array, a run of concatenated documents, or one object per line, and flattens each object into a
 * field map before any record is built. Once all maps exist, every record gets one element per
 * known column, empty where its object lacked the field. The first records are then sampled to
 * guess which columns hold the timestamp, level, class, thread, trace id and message, and the
 * result is written to the CyriZo's metadata.
 */
package io.cyrizo.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import io.cyrizo.detective.ClassNameDetective;
import io.cyrizo.detective.LogLevelDetective;
import io.cyrizo.detective.ThreadNameDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.detective.TraceIdDetective;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONLogParser implements ILogParser {

	private static final Logger s_logger = LogManager.getLogger(JSONLogParser.class);
	private CyriZo cyriZo;
	/**
	 * Caps how many leading lines isJson reads when the text does not start with an array.
	 */
	public static final int MAX_LINES_TO_PARSE = 50;

	/**
	 * Reads only leading lines unless the text starts with '[', in which case the whole text must
	 * parse as one value ending in ']'. A file whose first lines are plain text still counts as
	 * JSON if any '{' line among the first 50 parses.
	 */
	public static boolean isJson(List<String> rawLogLines) {
	    ObjectMapper mapper = new ObjectMapper();

	    try {

	        String firstLine = null;
	        for (String line : rawLogLines) {
	            if (!line.trim().isEmpty()) {
	                firstLine = line.trim();
	                break;
	            }
	        }
	        if (firstLine == null) return false;

	        if (firstLine.startsWith("[")) {
	            String fullJson = String.join(System.lineSeparator(), rawLogLines).trim();
	            if (!fullJson.endsWith("]")) return false;
	            JsonNode node = mapper.readTree(fullJson);
	            return node != null;
	        }

	        int linesToScan = Math.min(rawLogLines.size(), MAX_LINES_TO_PARSE);
	        List<String> scanLines = rawLogLines.subList(0, linesToScan);
	        String snippet = String.join(System.lineSeparator(), scanLines).trim();

	        // A multi-line object passes here only when it closes within the scanned lines; a
	        // cut-off object fails to parse and falls through to the per-line scan.
	        if (!snippet.isEmpty() && snippet.startsWith("{")) {
	            try {
	                JsonNode node = mapper.readTree(snippet);
	                if (node != null) return true;
	            } catch (Exception e) {
	                // not one document, try each line below
	            }
	        }

	        for (int counter = 0; counter < linesToScan; counter++) {
	            String trimmed = rawLogLines.get(counter).trim();
	            if (!trimmed.isEmpty() && trimmed.startsWith("{")) {
	                try {
	                    JsonNode node = mapper.readTree(trimmed);
	                    if (node != null) return true; 
	                } catch (Exception e) {
	                    // not valid JSON, move on to next line
	                }
	            }
	        }

	        return false;
	    } catch (Exception e) {
	        // Any other failure, such as an array that does not parse, reports the text as not
	        // JSON.
	        return false;
	    }
	}


	public JSONLogParser(CyriZo cyriZo) {
		this.cyriZo = cyriZo;
	}


	@Override
	public void parse(List<String> rawLogLines) {
		ObjectMapper mapper = new ObjectMapper();
		LinkedHashSet<String> allFieldNamesSet = new LinkedHashSet<>();
		List<Map<String, String>> rawParsedData = new ArrayList<>();

		try {

			String firstLine = null;
            for (String line : rawLogLines) {
                if (!line.trim().isEmpty()) {
                    firstLine = line.trim();
                    break;
                }
            }
            // These early returns leave the method before buildMetaData, so no columns and no
            // metadata are set.
            if (firstLine == null) {
            	s_logger.error("No data in log file.");
                return;
            }

            if (!firstLine.startsWith("[")) {

            	if(!firstLine.startsWith("{")) {
            		s_logger.error("Unknown log format. Skipping parse.");
            		return;
            	}

            	// One document after another, such as a pretty-printed object, is read as a whole.
            	// Text that is not only documents, such as a malformed or non-JSON line, is read a
            	// line at a time.
            	try {
            		// readAll reads every document before the loop runs, so a failure leaves
            		// rawParsedData empty and the line-by-line fallback starts clean.
            		for (JsonNode objNode : mapper.readerFor(JsonNode.class).<JsonNode>readValues(String.join(System.lineSeparator(), rawLogLines)).readAll()) {
            			Map<String, String> fieldMap = new HashMap<>();
            			collectFields(objNode, fieldMap, allFieldNamesSet);
            			rawParsedData.add(fieldMap);
            		}
            	} catch (IOException e) {
            		parseJsonLines(rawLogLines, mapper, allFieldNamesSet, rawParsedData);
            	}
            }
            else {
				String fullJson = String.join(System.lineSeparator(), rawLogLines).trim();

				if (!fullJson.endsWith("]")) {
					s_logger.error("Incomplete JSON array detected. Skipping parse.");
					return;
				}
	
				// Now safe to parse the full array
				ArrayNode arrayNode = (ArrayNode) mapper.readTree(fullJson);

				for (JsonNode objNode : arrayNode) {
					Map<String, String> fieldMap = new HashMap<>();
					collectFields(objNode, fieldMap, allFieldNamesSet);
					rawParsedData.add(fieldMap);
				}
			}

		} catch (Exception e) {
			// The error is logged, and records are still built from the maps collected so far.
			s_logger.error("Error parsing JSON logs: " + e.getMessage());
		}

		// Build consistent elements per log line
		List<String> allFieldNames = new ArrayList<>(allFieldNamesSet);

		// Every record has one element per field name, in the same order; with fields a, b and c
		// seen overall, an object holding only b gives "", b's value, "".
		for (Map<String, String> fieldMap : rawParsedData) {
			MultiElementLogLine logLine = new MultiElementLogLine();
			List<LogLineElement> elements = new ArrayList<>();

			for (String field : allFieldNames) {
				String value = fieldMap.getOrDefault(field, "");
				elements.add(new LogLineElement(value));
			}

			logLine.setElements(elements);
			this.cyriZo.addTableViewRecord(logLine);
		}

		buildMetaData(allFieldNames);


	}

	/**
	 * Each line must be a complete object. A blank line, a line not starting with '{', or a
	 * malformed line is logged and skipped, so an object spread over several lines yields no
	 * record here.
	 */
	private void parseJsonLines(List<String> rawLogLines, ObjectMapper mapper,
			Set<String> allFieldNamesSet, List<Map<String, String>> rawParsedData) {
		for (String line : rawLogLines) {
			String trimmed = line.trim();
			if (!trimmed.isEmpty() && trimmed.startsWith("{")) {
				try {
					JsonNode node = mapper.readTree(trimmed);
					Map<String, String> fieldMap = new HashMap<>();
					collectFields(node, fieldMap, allFieldNamesSet);
					rawParsedData.add(fieldMap);
				} catch (Exception e) {
					s_logger.error("Skipping malformed JSON line: " + e.getMessage());
				}
			} else {
				s_logger.error("Skipping non-JSON line: " + line);
			}
		}
	}

	/**
	 * Column names come from the same ordered field list used to build the elements, so name i
	 * labels element i.
	 */
	private void buildMetaData(List<String> allFieldNames) {
		String[] columns = allFieldNames.toArray(new String[0]);
		cyriZo.setColumnNames(columns);

		figureOutColumnIndexes();
	}

	/**
	 * Samples at most the first 20 records; each column kind takes the first element index whose
	 * content its detective accepts, and stays -1 if none does.
	 */
	private void figureOutColumnIndexes() {

		int timeStampIndex = -1;
		int logLevelIndex = -1;
		int classNameIndex = -1;
		int threadIndex = -1;
		int traceIdIndex = -1;
		int msgIndex = -1;
		String timeStampFormat = null;

		try {
	       final int maxCount;

			List<MultiElementLogLine> logLines = this.cyriZo.getTableViewRecords();
	       maxCount = Math.min(logLines.size(), 20);

	       for (int counter=0; counter < maxCount; counter++) {
	           final MultiElementLogLine logLine = logLines.get(counter);

	           final List<LogLineElement> logLineElements = logLine.getElements();
	           int elementIndex = -1;
	           for (LogLineElement logLineElement : logLineElements) {
	        	   elementIndex++;

	            	final String elementContent = logLineElement.getContent();

	            	// Checks run in a fixed order and continue after a hit, so an element is
	            	// claimed for at most one kind, with the timestamp tried first.
	            	if (timeStampIndex == -1) {
	            		// The format is overwritten on each miss, so it ends as null unless a
	            		// timestamp column was found; once found, it keeps the format detected
	            		// there.
	            		timeStampFormat = TimestampDetective.doDetect(elementContent);
	            		if (timeStampFormat != null) {
	            			timeStampIndex = elementIndex;
	            			continue;
	            		}
	            	}

		            if (logLevelIndex == -1 && LogLevelDetective.doDetect(elementContent) != null) {
		            	logLevelIndex = elementIndex;
		            	continue;
		            }

		            if (classNameIndex == -1 && ClassNameDetective.doDetect(elementContent)) {
		            	classNameIndex = elementIndex;
		            	continue;
		            }

		            if (threadIndex == -1 && ThreadNameDetective.doDetect(elementContent)) {
		            	threadIndex = elementIndex;
		            	continue;
		            }

		            if (traceIdIndex == -1 && TraceIdDetective.doDetect(elementContent)) {
		            	traceIdIndex = elementIndex;
		            }
	           }

	           // The message column is the last element of the first sampled record, which is the
	           // last field name; with no fields this gives -1.
	           if (msgIndex == -1) {
	        	   msgIndex = logLineElements.size() - 1;
	           }
	       }

		} catch (Exception e) {
			s_logger.error("Failed in figureOutTimeStampIndex() " + ExceptionUtil.getDetails(e));
		} finally {
			// Written in finally, so the metadata is set even after a failure, with -1 for any
			// column that was not found.
			final LogMetaData logMetaData = cyriZo.getMetaData();
			logMetaData.setClassNameColumnIndex(classNameIndex);
			logMetaData.setLogLevelColumnIndex(logLevelIndex);
			logMetaData.setTimeStampColumnIndex(timeStampIndex);
			logMetaData.setTimeStampFormat(timeStampFormat);
			logMetaData.setMessageColumnIndex(msgIndex);
			logMetaData.setThreadColumnIndex(threadIndex);
			logMetaData.setTraceIdColumnIndex(traceIdIndex);
		}

	}

	/**
	 * Flattens nested objects and arrays into one level keyed by the innermost field name. A
	 * repeated name overwrites the earlier value, so {"a":1,"b":{"a":2}} gives a="2". Scalars
	 * inside an array have no key and are dropped, and JSON null becomes an empty string.
	 */
	private void collectFields(JsonNode node, Map<String, String> fieldMap, Set<String> fieldNameSet) {
		if (node.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
				String key = entry.getKey();
				JsonNode value = entry.getValue();

				if (value.isValueNode()) {
					String textValue = value.isNull() ? "" : value.asText();
					fieldMap.put(key, textValue);
					fieldNameSet.add(key);
				} else {
					collectFields(value, fieldMap, fieldNameSet); // Recurse into nested object
				}
			}
		} else if (node.isArray()) {
			for (JsonNode item : node) {
				collectFields(item, fieldMap, fieldNameSet);
			}
		}
	}

	@Override
	public LocalDateTime getTimeStamp(String logLine) {
		return null;
	}

	/**
	 * Reads the file named by the first argument, or a fixed path when there is none, parses it,
	 * and prints the column names and each record.
	 */
	public static void main(String[] args) {

		List<String> rawLog = FileUtil.readFileContents(args.length > 0 ? args[0] : "C:\\workspace-tmp\\t-logs\\logs\\usage-stats-json.log");

		JSONLogParser parser = new JSONLogParser(new CyriZo());

		parser.parse(rawLog);

		System.out.println(Arrays.toString(parser.cyriZo.getColumnNames()));
		for (MultiElementLogLine record : parser.cyriZo.getTableViewRecords()) {
			System.out.println(record);
		}
	}

}
