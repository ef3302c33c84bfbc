/*
 * Parses one tab-separated stat line into string fields and prints them back as seven
 * tab-separated columns.
 */
package com.evrovan.wisdsugg.pingback.personal;

public class StatEntry {
	public String abtestid = "";
	public String click_num = "";
	public String show_num = "";
	public String error_num = "";
	public String ctr = "";
	public String show_user_num = "";
	public String active_user_num = "";
	
	public StatEntry(String line) {
		String[] tokens = line.split("\t");
		// Six fields fill all but active_user_num, two fill abtestid and active_user_num, other
		// counts leave everything empty; '3\t120' prints as 3, five empty columns, then 120.
		if (tokens.length == 6) {
			abtestid         = tokens[0];
			click_num        = tokens[1];
			show_num         = tokens[2];
			error_num        = tokens[3];
			ctr              = tokens[4];
			show_user_num    = tokens[5];
		} else if (tokens.length == 2) {
			abtestid         = tokens[0];
			active_user_num  = tokens[1];
		}
	}
	
	public String toString() {
		return String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s", abtestid,
			                  click_num, show_num, error_num, ctr, show_user_num, active_user_num);
	}
}
