/*
 * Turns lines of a recommendation server log into per-request records and reports, for each feed
 * response, whether every item's reason code falls in the set that checkHot treats as hot. main
 * reads the log line by line. It keeps a map from the fourth space-separated token to the record
 * built from a request line. When a response line with the same token arrives, main fills in the
 * article list, writes one summary line and tallies each rec_reason code. checkHot sorts reason
 * codes into numeric bands built from static bases plus the ordinals of the nested enums, so the
 * enum order is part of the code's meaning. The other build methods parse other line shapes, and
 * main does not call them.
 */
package com.evrovan.wisdsugg.app.wxrecserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxrecserverLogItem  {

	private String mid = "" ;
	private String channel = "";
	private String abtest_id = "";
	private String recall_line = "";
	private String qq_info = "";   // for qq_basic, qq_v, qq_i
	
	
	public String getQq_info() {
		return qq_info;
	}

	public void setQq_info(String qq_info) {
		this.qq_info = qq_info;
	}
	
	/**
	 * Filled only by buildLogQQProfile, and only when its bracketed text has exactly three
	 * numbers.
	 */
	private int qq_base = 0;
	private int qq_vertical = 0;
	private int qq_interest = 0;
	
	
	public int getQq_base() {
		return qq_base;
	}

	public void setQq_base(int qq_base) {
		this.qq_base = qq_base;
	}

	public int getQq_vertical() {
		return qq_vertical;
	}

	public void setQq_vertical(int qq_vertical) {
		this.qq_vertical = qq_vertical;
	}

	public int getQq_interest() {
		return qq_interest;
	}

	public void setQq_interest(int qq_interest) {
		this.qq_interest = qq_interest;
	}


	public String getRecall_line() {
		return recall_line;
	}

	public void setRecall_line(String recall_line) {
		this.recall_line = recall_line;
	}

	public String getAbtest_id() {
		return abtest_id;
	}

	public void setAbtest_id(String abtest_id) {
		this.abtest_id = abtest_id;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * Set by buildLogRESP from article_list; a parse failure, a missing list or a nonzero err_code
	 * leaves the previous value, null on a new record.
	 */
	private JSONArray result_items  = null;
	private JSONObject request_items = null;
	
	public JSONObject getRequest_items() {
		return request_items;
	}

	public void setRequest_items(JSONObject request_items) {
		this.request_items = request_items;
	}

	private int relative_result_num = 0;
	private JSONArray relative_result_items = null;
	
	public int getRelative_result_num() {
		return relative_result_num;
	}

	public void setRelative_result_num(int relative_result_num) {
		this.relative_result_num = relative_result_num;
	}

	public JSONArray getRelative_result_items() {
		return relative_result_items;
	}

	public void setRelative_result_items(JSONArray relative_result_items) {
		this.relative_result_items = relative_result_items;
	}

	public JSONArray getResult_items() {
		return result_items;
	}

	public void setResult_items(JSONArray result_items) {
		this.result_items = result_items;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}
	
	// the result is hot unless some item was recalled for a personalised reason
	public boolean checkHot(){
		boolean hot = true;
		
		// Needs result_items to be non-null; main calls this only after checking that the list is
		// non-empty, and an empty list gives true.
		for (int i=0;i<getResult_items().length();i++){
			try {
				JSONObject jsonObj = getResult_items().getJSONObject(i);
				int reason = jsonObj.getInt("rec_reason");
				// Interest band is 1000..1007; only 1006 (hot) and 1005 (local) keep the result
				// hot, so 1001 (read_interest) returns false at once.
				if (reason >= REC_FOR_REALTIME_INTEREST && reason <= REC_FOR_REALTIME_INTEREST + InterestRecallReason.strong_interest.ordinal()){
					if (reason != REC_FOR_REALTIME_INTEREST + InterestRecallReason.hot.ordinal()
							&& reason != REC_FOR_REALTIME_INTEREST + InterestRecallReason.local.ordinal()){
						hot = false;
						return hot;
					}
				}
				else if (reason >= REC_FOR_RECALLRANK && reason <= REC_FOR_RECALLRANK + RecallReason.cf_lingxi.ordinal()){
					if (reason != REC_FOR_RECALLRANK + RecallReason.cb_hot.ordinal()
					    && reason != REC_FOR_RECALLRANK + RecallReason.cb_location.ordinal()
					    && reason != REC_FOR_RECALLRANK + RecallReason.cf_location.ordinal()
					    && reason != REC_FOR_RECALLRANK + RecallReason.cf_app_list.ordinal()){
						hot = false;
						return hot;
					}
				}
				else if (reason >= REC_FOR_REALTIME_CF && reason <= REC_FOR_REALTIME_CF + CFRecallReason.cf_novel.ordinal()){
					if (reason != REC_FOR_REALTIME_CF + CFRecallReason.cf_locate.ordinal()
					    && reason != REC_FOR_REALTIME_CF + CFRecallReason.cf_ip.ordinal()
					    && reason != REC_FOR_REALTIME_CF + CFRecallReason.cf_qq_profile.ordinal()
					    && reason != REC_FOR_REALTIME_CF + CFRecallReason.unknow_reason.ordinal()){
						hot = false;
						return hot;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return hot;
	}
	
	/**
	 * The bases keep the bands apart (100..109, 900..918, 1000..1007); moving a base so that bands
	 * overlap would make the earlier branch in checkHot claim those codes.
	 */
	static int REC_FOR_REALTIME_CF = 100;
	static int REC_FOR_REALTIME_INTEREST = 1000;
	static int REC_FOR_RECALLRANK = 900;
	
	/**
	 * Codes are base plus ordinal, so inserting or reordering constants changes which numbers
	 * checkHot accepts. Appending after the constant used as a band's upper bound does not widen
	 * that band.
	 */
	enum CFRecallReason{
		unknow_reason,
		cf_longterm_interest,
		cf_recent_interest,
		cf_app,
		cf_qq_profile,
		cf_search,
		cf_ip,
		cf_locate,
		cf_user_action,
		cf_novel,
	};
	enum InterestRecallReason{
		unknown_reason,
		read_interest,
		search_interest,
		subscribe_interest,
		related,
		local,
		hot,
		strong_interest
	};
	enum RecallReason {
		unknown_reason,
		cb_read_interest,
		cb_search,
		cb_subscribe,
		cb_read_history,
		cb_location,
		cb_hot,
		cf_read_interest,
		cf_read_history,
		cf_location,
		cf_app_list,
		cf_qq_profile,
		cf_search,
		cf_novel,
		manual_rec,
		cb_recent_search,
		cf_recent_search,
		cb_lingxi,
		cf_lingxi
	};
	
	static public void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: input output");
		}
		try {
			String inputfile = "D:/crt_down/a.txt";
			String outputfile = "c.txt";
			FileReader fr = new FileReader(inputfile);  
		    BufferedReader br = new BufferedReader(fr);
		    
			FileWriter fw = new FileWriter(outputfile);  
		    BufferedWriter writer = new BufferedWriter(fw);
		    
			String line = null;
			String INFO_TAG = "getChannelRecData";
			String RESP_TAG = "Resp";
			String REQ_TAG = "Get Request";
			
			int i = 0;
			
			Map<String, WxrecserverLogItem> url_map = new HashMap<String, WxrecserverLogItem>();
			HashMap<Integer, Integer> reason_map = new HashMap<Integer, Integer>();
			System.out.println("input:" + inputfile + "\noutput:" + outputfile);
			while ((line = br.readLine())!= null) {
				i++;
				if (i%100000 == 0)
					System.out.println(i);
					
				// Keeps only lines with the channel-data tag and also a request or response tag.
				if (!line.contains(INFO_TAG)
						|| (!line.contains(RESP_TAG) && !line.contains(REQ_TAG)))
						continue;
				
				// The fourth token pairs a request with its response; lines with fewer than five
				// tokens have no usable token.
				String[] splits = line.split(" ");
				if (splits.length <5)
					continue;
				
				String pid = splits[3] ;
				
				// The earlier entry for this token is removed before the channel filter, so even a
				// filtered-out request drops a pending one. If a line holds both tags, this branch
				// runs first and the response branch below sees the new record.
				if (line.contains(REQ_TAG)){
					if (url_map.containsKey(pid)){
						url_map.remove(pid);
					}

					WxrecserverLogItem item = new WxrecserverLogItem();
					item.buildLogREQ(line);
					// A request whose JSON failed to parse, or whose channel_name differs from the
					// fixed literal, is never stored, so its response is ignored.
					if (item.getRequest_items() == null 
							|| item.getChannel() == null || !item.getChannel().equals("推荐"))
						continue;
									
					url_map.put(pid,  item);
				}

				if (line.contains(RESP_TAG)){
					WxrecserverLogItem item = url_map.get(pid);
					
					if (item == null)
						continue;
					
					// The record stays in the map, so a later response with the same token is
					// parsed into it again.
					item.buildLogRESP(line);
					
					if (item.getResult_items() == null || item.getResult_items().length() == 0)
						continue;
					
					
					StringBuffer reason_sb = new StringBuffer();
					
					// A missing or non-integer rec_reason throws here into the outer catch, which
					// ends the whole run before the reason totals are printed.
					for (int it=0;it<item.getResult_items().length();it++){
						JSONObject jsonObj;
						
							jsonObj = item.getResult_items().getJSONObject(it);
							int reason = jsonObj.getInt("rec_reason");
							
							reason_sb.append(reason).append("|");
							
							if (reason_map.containsKey(reason)){
								reason_map.put(reason, reason_map.get(reason).intValue()+1);
							}
							else
								reason_map.put(reason, 1);
					
					}
					// Example output: "m1 true <channel> 2 906|1006|". The fields are mid, hot
					// flag, channel, item count and each reason followed by a bar.
					writer.write(item.mid + " " + item.checkHot() + " " + item.getChannel() + " " + item.getResult_items().length() + " " + reason_sb.toString() + "\n");
				}
				writer.flush();
			}
			writer.flush();
			fr.close();
			br.close();
			fw.close();
			writer.close();
			
		    // Totals come out in HashMap iteration order, not sorted by code.
		    Set<Integer> key_set =  reason_map.keySet();
		    Iterator<Integer> key_it = key_set.iterator();
		    
		    while(key_it.hasNext()){
		    	int reason = key_it.next();
		    	System.out.println(reason + " " + reason_map.get(reason));
		    }
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * The JSON is everything after the first '=', so an '=' earlier in the line would shift the
	 * start. If parsing fails, request_items stays null and main discards the record.
	 */
	public void buildLogREQ(String line) {
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";
		
		tag = "=";
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.length();
		
		result = line.substring(start+tag.length(), end);
		try {
			JSONObject jsonObj = new JSONObject(result);
			this.request_items = jsonObj;
			if (jsonObj.has("channel_name")) {
				channel = jsonObj.getString("channel_name");
			}
			else
				channel = "";
			
			// Without userinfo, abtest_id keeps its previous value instead of being reset.
			if (jsonObj.has("userinfo")){
				JSONObject userobj = jsonObj.getJSONObject("userinfo");
				if (userobj.has("abtest_id")){
					abtest_id = userobj.getString("abtest_id");
				}
				else
					abtest_id = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * mid is the text after the tag up to the next comma; recall_line is set only when the mid tag
	 * is also present.
	 */
	public void buildLogCfRecall(String line) {
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";
		
		tag = "cf articles for mid " ;
		start = line.indexOf(tag);
		if (start < 0)
			return;
		// Each value ends at the next comma, or at the end of the line when it is the last field.
		end = line.indexOf(",", start + tag.length());
		if (end < 0)
			end = line.length();
		result = line.substring(start+tag.length(), end);
		mid = result;
		
		tag = "recall=" ;
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(",", start + tag.length());
		if (end < 0)
			end = line.length();
		result = line.substring(start+tag.length(), end);
		
		recall_line = result;
		
	}
	
	/**
	 * mid runs from "MID=" to the next comma, and with no comma the method returns without
	 * changing anything. The response JSON runs from "Resp=" to ", COST=".
	 */
	public void buildLogRESP(String line) {
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";

		tag = "MID=" ;
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(",", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
		
		result = line.substring(start+tag.length(), end);
		mid = result;
				
		tag = "Resp=" ;
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(", COST=", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
		
		result = line.substring(start+tag.length(), end);
		try {
			JSONObject jsonObj = new JSONObject(result);
			
			// A nonzero err_code returns before the list is read, so result_items keeps its old
			// value.
			if (jsonObj.has("err_code")) {
				int ret = jsonObj.getInt("err_code");
				if (ret != 0){
					return;
				}
			}
			
			// Throws when article_list is absent; the catch leaves result_items unchanged.
			result_items = jsonObj.getJSONArray("article_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void buildLogQQProfile(String line) {
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";
		
		tag = "contains (" ;
		start = line.indexOf(tag);
		if (start < 0)
			return;
		// Needs a closing parenthesis after the tag; otherwise end is -1 and substring throws.
		end = line.indexOf(")", start + tag.length());
		result = line.substring(start+tag.length(), end);
		
		qq_info = result;
		
		String[] res_arr = result.split(" ");
		
		// For example, "(3 1 2)" gives base 3, vertical 1, interest 2. Any other token count
		// leaves the three fields as they were, and a non-numeric token throws
		// NumberFormatException.
		if (res_arr.length == 3){
			qq_base = Integer.parseInt(res_arr[0]);
			qq_vertical = Integer.parseInt(res_arr[1]);
			qq_interest = Integer.parseInt(res_arr[2]);
		}
		
	}
	
	/**
	 * Follows the same line layout and err_code rule as buildLogRESP, but stores the list and its
	 * count in the relative fields.
	 */
	public void buildLogRelativeRes(String line) {
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";
		
		tag = "MID=" ;
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(",", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
		
		result = line.substring(start+tag.length(), end);
		mid = result;
		
		tag = "Resp=" ;
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(", COST=", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
		
		result = line.substring(start+tag.length(), end);
		try {
			JSONObject jsonObj = new JSONObject(result);
			
			if (jsonObj.has("err_code")) {
				int ret = jsonObj.getInt("err_code");
				if (ret != 0){
					return;
				}
			}
			
			// article_num is optional; when absent, relative_result_num keeps its previous value,
			// 0 on a new record.
			if (jsonObj.has("article_num")) {
				relative_result_num = jsonObj.getInt("article_num");
			}
			
			relative_result_items = jsonObj.getJSONArray("article_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
