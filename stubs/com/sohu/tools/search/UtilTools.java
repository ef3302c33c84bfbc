/*
 * Stand-in for the search team's UtilTools, which no registry serves: only the member the jobs
 * call, written from its callers.
 */
package com.sohu.tools.search;

import java.util.regex.Pattern;

public class UtilTools {

	/** Splits on the literal delimiter, keeping order and every empty piece, trailing ones too. */
	public static String[] mySplit(String line, String delim) {
		return line.split(Pattern.quote(delim), -1);
	}
}
