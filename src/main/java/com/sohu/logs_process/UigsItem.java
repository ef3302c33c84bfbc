/*
 * Holds one parsed log record as public string fields that default to "-", with page defaulting to
 * "1" and the browser flag to "0". The String constructor parses a raw space-separated access-log
 * line: fixed token positions give the ip, the time, the URLs and the last two tokens.
 * parsePingBack fills most fields from the pingback URL's query string, parsePageUrl takes the
 * page number from the referring URL, and the quoted user-agent sets the browser flag. getValueStr
 * writes a subset of the fields as 38 tab-separated values, which the Scanner constructor reads
 * back, and getKeyStr gives uuid as the record key.
 */
package com.sohu.logs_process;

import com.sohu.tools.search.UtilTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UigsItem {
	public String ip = "-";
	public String timeStr = "-";
	public String seconds = "-";
	public String fromUrl = "-";
	public String mid = "-";
	public String suv = "-";
	public String log_type = "-";
	public String page = "1";
	
	public String uigs_productid = "-";
	public String uigs_t = "-";
	public String uigs_cookie = "-";
	public String uigs_uuid = "-";
	public String uigs_pbtag = "-";
	public String abtestid = "-";
	public String query = "-";
	public String ori_query = "-";
	public String result_num = "-";
	public String stype = "-";
	public String hint_num = "-";
	public String qc_num = "-";
	public String uuid = "-";
	public String vr_list = "-";
	public String server_meta = "-";
	public String meta_source = "-";
	public String quan_vs = "-";
	public String location_code = "-";
	public String ngtab = "-";
	public String adn = "-";
	public String adltbn = "-";
	public String adltan = "-";
	public String qflag = "-";
	public String qtype = "-";
	public String warnLevel = "-";
	public String bl = "-";
	public String scrnwi = "-";
	public String scrnhi = "-";
	public String pid = "-";
	public String mml = "-";
	public String mmc = "-";
	public String uigs_version = "-";
	public String uigs_refer = "-";
	public String uigs_st = "-";
	public String uigs_cl = "-";
	public String txt = "-";
	
	public String is_sogou_browser = "0";//0非sogou浏览器，1sogou浏览器	

	/**
	 * The Scanner constructor leaves this null, the String constructor sets "-", and parsePingBack
	 * may overwrite it. Neither getValueStr nor getKeyStr outputs it.
	 */
	public String puid;
	/**
	 * Reads the 38 values in exactly the order getValueStr writes them, so a change to one must be
	 * mirrored in the other. The scanner is set to split on tabs and line ends, so values may hold
	 * spaces (ori_query does). uuid and puid are not read.
	 */
	public UigsItem(Scanner scanner) {
		// The delimiter change stays on the caller's scanner for later reads. Because \r?\n also
		// counts as a delimiter, the last value ends at either line ending and the next record
		// starts on the following line.
		scanner.useDelimiter("\t|\r?\n");
		ip = scanner.next();
		mid = scanner.next();
		timeStr = scanner.next();
		seconds = scanner.next();
		fromUrl = scanner.next();
		suv = scanner.next();
		log_type = scanner.next();
		
		result_num = scanner.next();
		stype = scanner.next();
		hint_num = scanner.next();
		qc_num = scanner.next();
		query = scanner.next();
		
		uigs_cl = scanner.next();
		uigs_st = scanner.next();
		uigs_refer = scanner.next();
		mmc = scanner.next();
		mml = scanner.next();
		
		pid = scanner.next();
		uigs_cookie = scanner.next();
		uigs_pbtag = scanner.next();
		scrnhi = scanner.next();
		scrnwi = scanner.next();
		
		bl = scanner.next();
		warnLevel = scanner.next();
		qflag = scanner.next();
		qtype = scanner.next();
		adn = scanner.next();
		
		adltbn = scanner.next();
		adltan = scanner.next();
		location_code = scanner.next();
		vr_list = scanner.next();
		server_meta = scanner.next();
		
		meta_source = scanner.next();
		quan_vs = scanner.next();
		txt = scanner.next();
		ori_query = scanner.next();
		page = scanner.next();

		is_sogou_browser = scanner.next();

	}
	public UigsItem(String line) {
		// puid is set explicitly here, while the other fields keep their initializers until
		// parsing overwrites them.
		puid = "-";
		// Fields are taken by fixed position, so the line must follow the expected layout. A line
		// with too few tokens throws ArrayIndexOutOfBoundsException from this constructor.
		String[] items = UtilTools.mySplit(line, " ");
		ip = items[0];
		// Drops the first character of the second token.
		timeStr = items[1].substring(1);
		// Keeps the third token from index 6 up to, but not including, its last character. For a
		// 12-character token, that is characters 6 through 10.
		seconds = items[2].substring(6, items[2].length() - 1);
		
		String pingback = items[4];
		// Only the first '?' separates the path from the query. If the fifth token has no '?',
		// indexOf returns -1, substring throws and the constructor fails.
		int splitPos = pingback.indexOf("?");
		String pingbackHead = pingback.substring(0, splitPos);
		// Any path containing pv.gif makes a pv record, and every other path counts as cl.
		if(pingbackHead.contains("pv.gif")) {
			log_type = "pv";
		} else {
			log_type = "cl";
		}
		String pingbackBody = pingback.substring(splitPos + 1);
		
		// Strips the first and last characters of the seventh token, so a quoted "x" becomes x.
		fromUrl = items[6].substring(1, items[6].length() - 1);
		
		// mid and suv are counted from the end of the line, so they do not depend on how many
		// tokens the text before them splits into.
		mid = items[items.length - 2];
		suv = items[items.length - 1];
		// The false result of parsePingBack is ignored. On a failure, the fields parsed before the
		// failing parameter stay set and the rest keep their defaults.
		parsePingBack(pingbackBody);
		parsePageUrl(fromUrl);
		
		// After splitting on double quotes, index 5 is the text between the fifth and sixth quote
		// characters, which is taken as the user-agent. A line with too few quotes throws here.
		String[] str_items = UtilTools.mySplit(line, "\"");
		String ua =str_items[5];	
		if(isSogouUserAgent(ua)) is_sogou_browser = "1";
		
		
	}
	public void parsePageUrl(String pageUrl) {
		//从url中获取query后的参数	
		int splitPos = pageUrl.indexOf("?");
		if (splitPos < 0)
			return;
		try {
			String paras = pageUrl.substring(splitPos + 1);
			// Only the page parameter is kept, and the last one wins. A pair without exactly one
			// '=' is skipped, so page=2 sets page to 2 while page=2=3 leaves it unchanged.
			String[] items = paras.split("&");
			for (String item: items) {				
				String[] key_value = item.split("=");
				if(key_value.length != 2) 
					continue;
				if(key_value[1].equals("")) 
					continue;
				
				String paraName = key_value[0];
				if (paraName.equals("page"))
					page = key_value[1];
			}
		}
		catch (Exception e) {
			// Errors are printed and then swallowed, which leaves page at its earlier value.
			e.printStackTrace();
		}
	}

	public boolean parsePingBack(String pingBackUrl) {
		try {
		String[] items = pingBackUrl.split("&");
		for(String item: items)
		{
			String[] key_value = item.split("=");
			// A pair with no value such as stype= is skipped, because split drops the trailing
			// empty string. A pair with extra '=' signs is also skipped, and in both cases the
			// field keeps its default.
			if(key_value.length != 2 ||  key_value[1].compareTo("") == 0) 
				continue;
			String paraName = key_value[0];
			String paraValue = key_value[1];
			
			// Names are matched exactly and case-sensitively, and unknown names are ignored.
			// uigs_cookie keeps its value from index 7 onward, so a value shorter than 7
			// characters throws, ends the whole loop and leaves later parameters unparsed.
			if(paraName.equals("")) continue;
			else if( paraName.equals("uigs_productid")) { uigs_productid = paraValue; }
			else if( paraName.equals("uigs_t")) { uigs_t = paraValue; }
			else if( paraName.equals("uigs_cookie")) { uigs_cookie = paraValue.substring(7); }
			else if( paraName.equals("uigs_uuid")) { uigs_uuid = paraValue; }		
			else if( paraName.equals("uigs_pbtag")) { uigs_pbtag = paraValue; }				
			else if( paraName.equals("abtestid")) { abtestid = paraValue; }
			else if( paraName.equals("query")) {
				query = paraValue;
				// A decoding failure is ignored, which leaves ori_query at the last step that
				// succeeded, or "-" if the first decode failed.
				try {
				// Decodes twice. The UTF-8 pass turns + into spaces and %XX escapes into
				// characters, so a doubly encoded value still has %XX escapes, which the GB18030
				// pass then reads as bytes. For example, a%2Bb becomes a+b, then a b after the +
				// replacement, and the second pass leaves it as a b.
				ori_query = URLDecoder.decode(query, "utf8");
				ori_query = ori_query.replaceAll("[+]", " ");
				ori_query = URLDecoder.decode(ori_query, "gb18030");
				ori_query = ori_query.trim();
				// Collapses runs of spaces and tabs into one space, which also keeps the value
				// from adding tabs to the tab-separated layout of getValueStr.
				ori_query = ori_query.replaceAll("[ \t]+", " ");
				}catch (Exception e) {
				}
			}
			else if( paraName.equals("rn")) { result_num = paraValue; }	
			else if( paraName.equals("stype")) { stype = paraValue; }
			else if( paraName.equals("htn")) { hint_num = paraValue; }
			else if( paraName.equals("qcn")) { qc_num = paraValue; }
			else if( paraName.equals("uuid"))  { uuid = paraValue; }
			else if( paraName.equals("vr")) { vr_list = paraValue; }
			else if( paraName.equals("sm")) { server_meta = paraValue; }
			else if( paraName.equals("msrc")) { meta_source = paraValue; }
			else if( paraName.equals("qvs")) { quan_vs = paraValue; }
			else if( paraName.equals("loc")) { location_code = paraValue; }
			else if( paraName.equals("ngtab")) { ngtab = paraValue; }
			else if( paraName.equals("adn")) { adn = paraValue; }			
			else if( paraName.equals("adltbn")) { adltbn = paraValue; }
			else if( paraName.equals("adltan")) { adltan = paraValue; }
			else if( paraName.equals("qflag")) { qflag = paraValue; }
			else if( paraName.equals("qtype")) { qtype = paraValue; }
			else if( paraName.equals("warnLevel"))  { warnLevel = paraValue; }
			else if( paraName.equals("bl")) { bl = paraValue; }
			else if( paraName.equals("scrnwi")) { scrnwi = paraValue; }
			else if( paraName.equals("scrnhi")) { scrnhi = paraValue; }				
			else if( paraName.equals("pid")) { pid = paraValue; }	
			else if( paraName.equals("mml")) { mml = paraValue; }
			else if( paraName.equals("mmc")) { mmc = paraValue; }
			else if( paraName.equals("uigs_version" )) { uigs_version = paraValue; }
			else if( paraName.equals("uigs_refer") ) { uigs_refer = paraValue; }
			else if( paraName.equals("uigs_st")) { uigs_st = paraValue; }
			else if( paraName.equals("uigs_cl")) { uigs_cl = paraValue; }
			else if( paraName.equals("txt")) { txt = paraValue; }
			else if( paraName.equals("puid")) { puid = paraValue; }
		}
			// Means only that no exception occurred, not that any parameter matched.
			return true;
		}catch(Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * The order must match the Scanner constructor. uigs_productid, uigs_t, uigs_uuid, abtestid,
	 * uuid, ngtab, uigs_version and puid are not written here; uuid is returned by getKeyStr
	 * instead.
	 */
	public String getValueStr() {
		return String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t" + 
				"%s\t%s\t%s\t%s\t%s\t%s\t%s\t" +
				"%s\t%s\t%s\t%s\t%s\t%s\t" +
				"%s\t%s\t%s\t%s\t%s\t%s\t" +
				"%s\t%s\t%s\t%s\t%s\t%s\t" +
				"%s\t%s\t%s\t%s\t%s\t%s",
				ip, mid, timeStr, seconds, fromUrl, suv, log_type, 
				result_num, stype, hint_num, qc_num, query, uigs_cl, 
				uigs_st, uigs_refer, mmc, mml, pid, 
				uigs_cookie, uigs_pbtag, scrnhi, scrnwi, bl, 
				warnLevel,qflag, qtype, adn, adltbn, adltan,
				location_code, vr_list, server_meta, meta_source, quan_vs, txt,
				ori_query, page, is_sogou_browser);
	}
	
	public String getKeyStr()
	{
		// Is "-" when the pingback had no non-empty uuid parameter, so all such records share that
		// key.
		return uuid;
	}
	private static boolean isSogouUserAgent(String ua) {
		if (ua == null) {
			return false;
		}
		// find succeeds if the pattern appears anywhere in the string. For example, a user-agent
		// containing SE 2.X matches, while one containing only SE 2.0 does not.
		final Pattern SE_UA_PATTERN = Pattern.compile("SE [0-9]+\\.X");
		Matcher matcher = SE_UA_PATTERN.matcher(ua);
		return matcher.find();
	}
	
	/**
	 * Prints key and value for each line of the local file args[0].
	 */
	public static void main(String[] args) throws Exception {
		try
		{
			String filePath = args[0];
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), "utf8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			// Each line goes through the access-log constructor, so any malformed line throws and
			// ends the run.
			while ((line = br.readLine()) != null) {
				UigsItem item = new UigsItem(line);
				System.out.println(item.getKeyStr() + "\t" + item.getValueStr());
			}
		}
		catch(Exception e) {
			throw e;
		}

		
	}

}
