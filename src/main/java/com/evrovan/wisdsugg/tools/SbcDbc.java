package com.evrovan.wisdsugg.tools;

/** Full-width (SBC) to half-width (DBC) characters. */
public class SbcDbc {

	/** The ideographic space becomes a space, full-width ASCII forms (！ to ～) their ASCII twins. */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000')
				c[i] = ' ';
			else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E')
				c[i] = (char) (c[i] - 0xFEE0);
		}
		return new String(c);
	}
}
