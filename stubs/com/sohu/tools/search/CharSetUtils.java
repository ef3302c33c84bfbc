/*
 * Stand-in for the search team's CharSetUtils, which no registry serves: only the member the jobs
 * call, written from its callers.
 */
package com.sohu.tools.search;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class CharSetUtils {

	/**
	 * Which charset the bytes of a still percent-encoded value are in: "UTF-8" when they decode as
	 * UTF-8 (plain ASCII among them), else "GBK" when they decode as GBK, else null.
	 */
	public static String probeCharset(String encoded) {
		byte[] bytes = percentDecode(encoded);
		if (decodes(bytes, "UTF-8"))
			return "UTF-8";
		if (decodes(bytes, "GBK"))
			return "GBK";
		return null;
	}

	private static byte[] percentDecode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				out.write(' ');
			} else {
				byte[] b = String.valueOf(c).getBytes(Charset.forName("UTF-8"));
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}

	private static boolean decodes(byte[] bytes, String charset) {
		try {
			Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}
