/*
 * Cuts a fixed path after a prefix, splits the rest on '/' into month, day and hour tokens, and
 * prints the hour token with DateUtil.hoursBeforeNow of it.
 */
package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.DateUtil;

public class TempTest {
	public static void main(String[] args) {
		
		String path_prefix = "/user/web_nlp/exampleuser/changsou/inst/sogourank/";
		String path = "/user/web_nlp/exampleuser/changsou/inst/uigs/201508/20150819/*";
		int pos = path.indexOf(path_prefix);
		String subpath = path.substring(pos + path_prefix.length());
		String[] tokens = subpath.split("/");
		
		String month = tokens[0];
		String day = tokens[1];
		String hour = tokens[2];
		
		int hours = DateUtil.hoursBeforeNow(hour);
		
		System.out.println(hour+"\t"+hours);
		
	}
}
