/*
 * Holds one user's log record parsed from a "yyyyMMdd HH:mm:ss" timestamp, a numeric iid and the
 * remaining tab fields, and formats it back with iid first.
 */
package com.evrovan.wisdsugg.sugglog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SessionItem {
	
	// all of these will be set in constructor
	public String yyid;
	public Date datetime;
	public long iid;
	public String other;
	
	// we will set this outside constructor
	public String sessionid;

	SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd HH:mm:ss");
	
	public SessionItem(String yyid, String line) {
		try {
			this.yyid = yyid;
			
			String[] tokens = line.trim().split("\t");
			// With fewer than three fields only yyid is set; a parse error caught below leaves the
			// later fields at their defaults.
			if (tokens.length < 3) return;
			 
			datetime = formatter.parse(tokens[0]);
			iid = Long.parseLong(tokens[1]);
			
			StringBuffer sb = new StringBuffer();
			for (int i=2; i<tokens.length; i++) {
				sb.append(tokens[i] + "\t");
			}
			// Fields after the iid are rejoined with tabs, and trim drops the trailing one.
			other = sb.toString().trim();
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	public String getYYID() {
		return yyid;
	}
	
	public String getSessionID() {
		return sessionid;
	}
	
	public String getValue() {
		String dateStr = formatter.format(datetime);
		return String.format("%d\t%s\t%s", iid, dateStr, other);
	}
}
