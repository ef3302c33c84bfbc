/*
 * Stand-in for the sogourank team's BaseItem, which no registry serves: only the members the jobs
 * call, written from its callers. A base line is '&'-separated key=value pairs starting with
 * "tp=base": yy (yyid), ur (current URL), rf (refer), rr (real refer), si (session id), vt (visit
 * time, hex milliseconds), st (stay time). The URLs stay GBK percent-encoded.
 */
package com.sohu.sogourank;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseItem {
	public String yyid = "";
	public String cur_url = "";
	public String refer = "";
	public String real_refer = "";
	public String sessionId = "";
	public String visit_time = "";
	public String stay_time = "";

	/** Fills the fields from the line's pairs; a field whose key is absent stays "". */
	public void formatFromString(String line) {
		for (String item : line.split("&")) {
			int pos = item.indexOf("=");
			if (pos < 0)
				continue;
			String key = item.substring(0, pos);
			String value = item.substring(pos + 1);
			if (key.equals("yy"))
				yyid = value;
			else if (key.equals("ur"))
				cur_url = value;
			else if (key.equals("rf"))
				refer = value;
			else if (key.equals("rr"))
				real_refer = value;
			else if (key.equals("si"))
				sessionId = value;
			else if (key.equals("vt"))
				visit_time = value;
			else if (key.equals("st"))
				stay_time = value;
		}
	}

	public String getDecodedUrl() {
		return decode(cur_url);
	}

	public String getDecodedRefer() {
		return decode(refer);
	}

	public String getDecodedRealRefer() {
		return decode(real_refer);
	}

	/** Hex milliseconds as local "yyyy-MM-dd HH:mm:ss". */
	public static String formatTime(String visitTime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(visitTime, 16)));
	}

	/** GBK percent-decoding; "" when the value does not decode. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "gbk");
		} catch (Exception e) {
			return "";
		}
	}
}
