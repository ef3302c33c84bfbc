/*
 * Reads a GBK log, pulls the mid and the response JSON out of data-method lines, and writes one
 * mid per matching line. main keeps lines starting with the info tag that contain method=/data,
 * passes their GBK bytes to buildLog and writes the item's mid to the output file. buildLog sets
 * mid before it looks for the response, so a line whose resp part is missing still yields its mid.
 * checkHot scores result_items, which only setResult_items fills, against the coded recall reasons
 * declared after it.
 */
package com.evrovan.wisdsugg.app.usercenter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterRespLogItem {

	private String mid="";
	private JSONArray  result_items=null;
	/**
	 * buildLog stores the parsed resp object here.
	 */
	private JSONObject request_items;

	public JSONObject getRequest_items() {
		return request_items;
	}

	public void setRequest_items(final JSONObject request_items) {
		this.request_items = request_items;
	}

	public JSONArray getResult_items() {
		return result_items;
	}

	public void setResult_items(final JSONArray items) {
		this.result_items = items;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(final String mid) {
		this.mid = mid;
	}

	/**
	 * An item makes the method return false when its rec_reason falls in one of the three code
	 * ranges and is not an excluded code. If one item fails to read, the error is printed and the
	 * loop moves on. For example, cf_novel has ordinal 9, so the realtime CF range is 100..109.
	 * Code 102 (cf_recent_interest) returns false, whereas 107 (cf_locate) does not.
	 */
	public boolean checkHot() {
		boolean hot = true;
		for (int i = 0; i < this.getResult_items().length(); i++) {
			try {
				final JSONObject jsonObj = this.getResult_items().getJSONObject(i);
				final int reason = jsonObj.getInt("rec_reason");
				if (reason >= REC_FOR_REALTIME_INTEREST
						&& reason <= REC_FOR_REALTIME_INTEREST + InterestRecallReason.strong_interest.ordinal()
						&& reason != (REC_FOR_REALTIME_INTEREST + InterestRecallReason.hot.ordinal())
						&& reason != (REC_FOR_REALTIME_INTEREST + InterestRecallReason.local.ordinal())) {
					hot = false;
					break;
				}
				else if (reason >= REC_FOR_RECALLRANK && reason <= REC_FOR_RECALLRANK + RecallReason.cf_lingxi.ordinal()
						&& reason != (REC_FOR_RECALLRANK + RecallReason.cb_hot.ordinal())
						&& reason != (REC_FOR_RECALLRANK + RecallReason.cb_location.ordinal())
						&& reason != (REC_FOR_RECALLRANK + RecallReason.cf_location.ordinal())
						&& reason != (REC_FOR_RECALLRANK + RecallReason.cf_app_list.ordinal())) {
					hot = false;
					break;
				}
				else if (reason >= REC_FOR_REALTIME_CF && reason <= REC_FOR_REALTIME_CF + CFRecallReason.cf_novel.ordinal()
						&& reason != (REC_FOR_REALTIME_CF + CFRecallReason.cf_locate.ordinal())
						&& reason != (REC_FOR_REALTIME_CF + CFRecallReason.cf_ip.ordinal())
						&& reason != (REC_FOR_REALTIME_CF + CFRecallReason.cf_qq_profile.ordinal())
						&& reason != (REC_FOR_REALTIME_CF + CFRecallReason.unknow_reason.ordinal())) {
					hot = false;
					break;
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		return hot;
	}
	/**
	 * Codes are a base plus an enum ordinal, so the declaration order of the constants below fixes
	 * which numbers checkHot excludes.
	 */
	static int REC_FOR_REALTIME_CF = 100;
	static int REC_FOR_REALTIME_INTEREST = 1000;
	static int REC_FOR_RECALLRANK = 900;
	enum CFRecallReason {
		unknow_reason, cf_longterm_interest,cf_recent_interest, cf_app, cf_qq_profile, cf_search, cf_ip, cf_locate,
		cf_user_action, cf_novel,
	}
	enum InterestRecallReason {
		unknown_reason, read_interest, search_interest, subscribe_interest, related, local, hot, strong_interest
	}
	enum RecallReason {
		unknown_reason, cb_read_interest, cb_search, cb_subscribe, cb_read_history, cb_location, cb_hot, cf_read_interest,
		cf_read_history, cf_location, cf_app_list, cf_qq_profile, cf_search, cf_novel, manual_rec, cb_recent_search, cf_recent_search, cb_lingxi,
		cf_lingxi,
	}
	/**
	 * The argument check only prints a usage note; processing continues on the fixed input and
	 * output paths.
	 */
	public static void main(final String[] args) {
		if (args.length < 2) {
			System.err.println("usage: input output");
		}
		try {
			final String inputfile = "E:/crt_down/a.txt";
			final String outputfile = "c.txt";
			InputStreamReader isr = null;
			// GBK is used both for reading here and for the bytes later handed to buildLog, which
			// decodes them as GBK again.
			isr = new InputStreamReader(new FileInputStream(inputfile), "gbk");
			final BufferedReader br = new BufferedReader(isr);
			final FileWriter fw = new FileWriter(outputfile);
			final BufferedWriter writer = new BufferedWriter(fw);
			String line = null;
			final String INFO_TAG = "[remind_daemon:LM_INFO]";
			final String RESP_TAG = "method=/data";
			int i = 0;
			System.out.println("input:" + inputfile + "\noutput:" + outputfile);
			while ((line = br.readLine()) != null) {
				i++;
				if (i % 100000 == 0)
					System.out.println(i);
				if (!line.startsWith(INFO_TAG)) {
					continue;
				}
				if (line.contains(RESP_TAG)) {
					final UserCenterRespLogItem
					item = new UserCenterRespLogItem();
					item.buildLog(line.getBytes("gbk"));
					// mid is the empty string when the line has no "mid=" or no ", " after it.
					writer.write(item.mid + "\n");
				}writer.flush();
			}
			writer.flush();
			isr.close();
			br.close();
			fw.close();
			writer.close();
		} catch (final Exception e) {
			e.printStackTrace(System.out);
		}
	}

	// Takes "mid=" up to the next ", " and parses the JSON after "resp=" when a ", cost=" part follows it.
	public void buildLog(final byte[] bytes) {
		String line = "";
		try {
			line = new String(bytes, 0, bytes.length, "gbk");
		} catch (final UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";
		tag = "mid=";
		start = line.indexOf(tag);
		if (start < 0) {
			return;
		}
		// mid runs to the first ", " after the tag, so "mid=abc, resp={...}, cost=5" gives "abc".
		end = line.indexOf(", ", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
			result = line.substring(start + tag.length(), end);
			this.mid = result;
			tag = "resp=";
			start = line.indexOf(tag);
			if (start < 0) {
				return;
			}
			end = line.indexOf(", cost=", start + tag.length());
			// Without ", cost=" after "resp=", the method returns with only mid set.
			if (end < 0 || end >= line.length())
				return ;
			// The JSON text runs from after "resp=" to the end of the line, so in the example
			// above JSONObject receives "{...}, cost=5".
			end = line.length();
			result = line.substring(start + tag.length(), end);

			try {
				final JSONObject jsonObj = new JSONObject(result);
				this.request_items = jsonObj;
			} catch (final JSONException e) {
				e.printStackTrace();
			}



	}
}
