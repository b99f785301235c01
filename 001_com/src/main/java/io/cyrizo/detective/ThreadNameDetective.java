/*
 * Decides whether a column's text looks like a thread name.
 */
package io.cyrizo.detective;

import com.renvalor.util.StringUtil;

import io.cyrizo.util.CyriZoUtil;

import java.util.regex.Pattern;

public class ThreadNameDetective {

	// main, Thread-3, pool-1-thread-2, http-nio-8080-exec-1, ForkJoinPool-1-worker-5
	private static final Pattern THREAD_NAME = Pattern.compile("main|.*[Tt]hread.*|.*-exec-\\d+|.*-worker-\\d+");

	public static boolean doDetect(String text) {
		return StringUtil.isValid(text) && THREAD_NAME.matcher(CyriZoUtil.stripBrackets(text)).matches();
	}
}
