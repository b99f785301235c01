/*
 * Decides whether a column's text looks like a fully qualified class name.
 */
package io.cyrizo.detective;

import com.renvalor.util.StringUtil;

import io.cyrizo.util.CyriZoUtil;

import java.util.regex.Pattern;

public class ClassNameDetective {

	// A package and a class name starting with a capital, such as com.example.OrderService
	private static final Pattern CLASS_NAME = Pattern.compile("([a-zA-Z_$][\\w$]*\\.)+[A-Z][\\w$]*");

	public static boolean doDetect(String text) {
		// matches() requires the whole stripped text to fit, so a bare "OrderService" fails (at
		// least one package segment is needed), and so does any text with a space.
		return StringUtil.isValid(text) && CLASS_NAME.matcher(CyriZoUtil.stripBrackets(text)).matches();
	}
}
