/*
 * Holds one row of per-abtestid statistics parsed from a tab-separated line. Six columns fill the
 * click, show, error, ctr and show-user fields; two columns fill active_user_num; any other count
 * leaves all fields empty. toString writes all seven fields tab-separated, including empty ones.
 */
package com.evrovan.wisdsugg.pingback;

public class StatEntry {
	public String abtestid = "";
	
	public String click_num = "";
	public String show_num = "";
	public String error_num = "";
	public String ctr = "";
	public String show_user_num = "";
	
	public String active_user_num = "";

	public StatEntry(String line){
		String[] tokens = line.split("\t");
		if(tokens.length == 6){
			this.abtestid = tokens[0];
			this.click_num = tokens[1];
			this.show_num = tokens[2];
			this.error_num = tokens[3];
			this.ctr = tokens[4];
			this.show_user_num = tokens[5];
		} else if(tokens.length == 2){
			this.abtestid = tokens[0];
			this.active_user_num = tokens[1];
		}
	}

	@Override
	public String toString() {
		return String
				.format("%s\t%s\t%s\t%s\t%s\t%s\t%s", abtestid, click_num,
						show_num, error_num, ctr, show_user_num,
						active_user_num);
	}
	
}
