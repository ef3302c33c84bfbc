/*
 * Turns one access-log line for a GET of /smartinfo.gif into a flat record of public fields, and
 * writes the record back out as text. formateFromString takes the client address and time from
 * fixed space-separated positions. It then gives each key=value pair of the query to the field of
 * that key, URL-decoding some values through getDecodeKw or getDecodedStr. A bracketed tag inside
 * kw and the cl value then go to parsekw and parseCl, which together set the personal-candidate
 * fields. formateToString, formateToStringPersonal and show read the fields back, and getAbtestid
 * derives a bucket number from the last character of h.
 */
package com.evrovan.wisdsugg.pingback;

import java.net.URLDecoder;

public class PingbackItem {
	/**
	 * Every string field starts as "-". It stays "-" when the line lacks the key, gives the key an
	 * empty value, or parsing stops early. formateFromString compares kw and cl with "-" to tell
	 * that a parameter was absent.
	 */
	public String ip 		= "-";
	public String time 		= "-";
	
	public String type		= "-";
	public String kw		= "-";
	public String py		= "-";
	public String hx		= "-";
	public String st		= "-";
	public String wf		= "-";
	public String mt		= "-";
	public String ht		= "-";
	public String hsw		= "-";
	public String mw		= "-";
	public String ib		= "-";
	public String sy		= "-";
	public String pdr		= "-";
	public String ldr		= "-";
	public String ibl		= "-";
	public String hs		= "-";
	public String cb		= "-";
	public String h			= "-";
	public String v			= "-";
	public String r			= "-";
	public String sp		= "-";
	public String nh		= "-";
	public String sn		= "-";
	public String esp		= "-";
	public String asp		= "-";
	public String rid		= "-";
	public String b			= "-";
	public String jt		= "-";
	public String ft		= "-";
	public String cl 		= "-";
	
	public String skw 		= "-";			// 个性化激活tag
	public String triggerPersonal = "-";	// 个性化激活tag
	public int personal_click_type = 0;		// 点击的个性化候选类型：5 或 6
	/**
	 * Stays null until parsekw finds a bracketed tag in kw. After that it holds one int per
	 * comma-separated item, indexed by click position minus one.
	 */
	public int[] sugg_result_types = null;			// 各类候选词次序
	/**
	 * -1 marks an absent or non-numeric cl; parseCl sets the value from cl.
	 */
	public int click_pos = -1;				// 点击位置
	
	
	public String getDecodedStr(String srcStr, String encoder){
		//*************************************************
		// 按encoder对URL编码的字符串解码，失败时返回原串
		//*************************************************
		if(srcStr == null || srcStr.length()<1){
			return srcStr;
		}
		// URLDecoder also turns '+' into a space. A malformed escape or an unsupported charset
		// name is printed to standard output rather than thrown, so one bad value cannot stop
		// formateFromString.
		try {
			return URLDecoder.decode(srcStr, encoder);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return srcStr;
	}
	
	
	public String getDecodeKw(String srckw, String encoder){
		//*************************************************
		// 对以“-”分隔的kw逐段解码，只解码以%开头且%足够密集的段
		//*************************************************
		if(srckw == null || srckw.length()<1){
			return srckw;
		}
		try {
			// A value without a dash is decoded in one call. If that call fails, the catch below
			// returns the raw value.
			if(srckw.contains("-") == false){
				return URLDecoder.decode(srckw, encoder);
			}
			// split drops trailing empty pieces, so a trailing dash is lost when the pieces are
			// joined again: "a-b-" comes back as "a-b". Empty pieces inside the value survive and
			// keep their dashes.
			String[] tokens = srckw.split("-");
			StringBuffer sbuf = new StringBuffer();
			for(int i = 0; i < tokens.length; i++){
				if(tokens[i].startsWith("%")){
					// The density check counts the pieces around each %, including the empty piece
					// before the leading one. For a token like %XX%XX%XX (length 9), split gives 4
					// pieces and 4 > 9/4 = 2, so the token is decoded. %XXabcdefgh (length 11)
					// gives 2 pieces, which is not more than 2, so it is left as it is.
					if(tokens[i].split("%").length > tokens[i].length()/4){
						// getDecodedStr catches its own failures. A token that cannot be decoded
						// is appended raw, and the later tokens are still processed.
						tokens[i] = getDecodedStr(tokens[i], encoder);
					}
				}
				if(i == tokens.length - 1){
					sbuf.append(tokens[i]);
				} else {
					sbuf.append(tokens[i] + "-");
				}
			}
			return sbuf.toString();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return srckw;
	}
	
	public void formateFromString(String line){
		//*************************************************
		// 将新日志格式PingbackItem化
		//*************************************************
		if(line == null){
			return;
		}
		// The expected layout has the address at index 0, a timestamp starting with '[' at index
		// 3, and the method at index 5. A line with fewer than seven space-separated tokens, or
		// with another method, leaves the item untouched.
		String[] lineTokens = line.split(" ");
		if(lineTokens.length < 7){
			return;
		}
		if(!lineTokens[5].equalsIgnoreCase("GET")){
			return;
		}
		if(lineTokens[0].length() > 0){
			this.ip = lineTokens[0];
		}
		if(lineTokens[3].substring(1).length() > 0){
			// substring(1) drops the leading '[' of the timestamp; the zone offset in the next
			// token is not kept.
			this.time = lineTokens[3].substring(1);
		}
		// Everything after the first "GET" is the request path plus the rest of the line. If the
		// path does not start this remainder, only ip and time are kept.
		String tmp = line.substring(line.indexOf("GET") + 3).trim();
		if(!tmp.startsWith("/smartinfo.gif?")){
			return;
		}
		// 15 is the length of "/smartinfo.gif?", so tmp becomes the raw query string plus whatever
		// follows it on the line.
		tmp = tmp.substring(tmp.indexOf("/smartinfo.gif?") + 15).trim();
		
		String[] tokens = tmp.split("&");
		// Only the last pair can carry the protocol and status columns after a space, so it is cut
		// at its first space. Spaces inside earlier values, such as the list in hx, are kept.
		if(tokens[tokens.length-1].contains(" ")){
			tokens[tokens.length-1] = tokens[tokens.length-1].split(" ")[0];
		}
		try{
			for(String t : tokens){
				String[] f = t.split("=");
				// A pair with an empty value ("asp=") or a second '=' does not split into exactly
				// two parts, so it is skipped and the field stays "-". Keys that have no field
				// here are ignored.
				if(f.length == 2){
					if(f[0].equals("type")){
						this.type = f[1];
					} else if(f[0].equals("kw")){
						// kw and skw are decoded piece by piece as UTF-8, while hx, sp, esp and
						// asp are decoded whole as GBK. All other values are stored still
						// URL-encoded.
						this.kw = this.getDecodeKw(f[1], "utf8");
					} else if(f[0].equals("skw")){
						// 个性化激活
						this.skw = this.getDecodeKw(f[1], "utf8");
					} else if(f[0].equals("py")){
						this.py = f[1];
					} else if(f[0].equals("hx")){
						this.hx = this.getDecodedStr(f[1], "gbk");
					} else if(f[0].equals("st")){
						this.st = f[1];
					} else if(f[0].equals("wf")){
						this.wf = f[1];
					} else if(f[0].equals("mt")){
						this.mt = f[1];
					} else if(f[0].equals("ht")){
						this.ht = f[1];
					} else if(f[0].equals("hsw")){
						this.hsw = f[1];
					} else if(f[0].equals("mw")){
						this.mw = f[1];
					} else if(f[0].equals("ib")){
						this.ib = f[1];
					} else if(f[0].equals("sy")){
						this.sy = f[1];
					} else if(f[0].equals("pdr")){
						this.pdr = f[1];
					} else if(f[0].equals("ldr")){
						this.ldr = f[1];
					} else if(f[0].equals("ibl")){
						this.ibl = f[1];
					} else if(f[0].equals("hs")){
						this.hs = f[1];
					} else if(f[0].equals("cb")){
						this.cb = f[1];
					} else if(f[0].equals("h")){
						this.h = f[1];
					} else if(f[0].equals("v")){
						this.v = f[1];
					} else if(f[0].equals("r")){
						this.r = f[1];
					} else if(f[0].equals("sp")){
						this.sp = this.getDecodedStr(f[1], "gbk");
					} else if(f[0].equals("nh")){
						this.nh = f[1];
					} else if(f[0].equals("sn")){
						this.sn = f[1];
					} else if(f[0].equals("esp")){
						this.esp = this.getDecodedStr(f[1], "gbk");
					} else if(f[0].equals("asp")){
						this.asp = this.getDecodedStr(f[1], "gbk");
					} else if(f[0].equals("rid")){
						this.rid = f[1];
					} else if(f[0].equals("b")){
						this.b = f[1];
					} else if(f[0].equals("jt")){
						this.jt = f[1];
					} else if(f[0].equals("ft")){
						this.ft = f[1];
					} else if(f[0].equals("cl")){
						this.cl = f[1];
					}
				}
				
				// These steps run after every pair, not once after the loop, so the last pass sees
				// kw and cl wherever they occur. In lineE, cl=105 comes first, while
				// sugg_result_types is still null; the match can only happen after kw has been
				// read.
				if(!this.kw.equalsIgnoreCase("-")){ // 只有带kw的pingback才解析其中的个性化tag
					this.parsekw();
				}
				if(!this.cl.equalsIgnoreCase("-")){
					this.parseCl();
				}
				
				// click_pos is 1-based. In lineE the tag gives types {0,5,0,6,5} and cl=105 gives
				// click_pos 5, so types[4] = 5 sets personal_click_type to 5. Any other type
				// leaves the earlier value unchanged.
				if(this.click_pos >= 1 && this.sugg_result_types != null && this.sugg_result_types.length > this.click_pos -1){
					if(this.sugg_result_types[this.click_pos -1] == 5){
						this.personal_click_type = 5;
					} else if(this.sugg_result_types[this.click_pos -1] == 6){
						this.personal_click_type = 6;
					}
				}
			}
		} catch (Exception e) {
			// An exception stops parsing the remaining parameters; fields set so far are kept.
			e.printStackTrace(System.out);
			System.out.println("ERROR LINE : " + line);
		}		
		
	}

	public void parsekw(){
		// line = "10003-B-2011-[ \"4; 800, 11, 0, 0 \" ]"
		String[] kwTokens = this.kw.split("-");
		if(kwTokens.length < 1){
			return;
		}
		String personal_tag = null;
		for(String k : kwTokens){
			if(k.startsWith("[")){
				personal_tag = k;
				break;
			}
		}
		if(personal_tag == null){
			return;
		}
		// [ "4; 800, 11, 0, 0 " ]
		personal_tag = personal_tag.replace(" ", "").replace("\"", "").replace("[", "").replace("]", "").replace("<", "").replace(">", "");
		// 4;800,11,0,0
		String[] personalTokens = personal_tag.split(";");
		// Without exactly one ';', triggerPersonal and sugg_result_types stay as they were. "1;"
		// also fails here, because split drops the trailing empty piece.
		if(personalTokens.length != 2){
			return;
		}
		// For lineE's kw the cleaned tag is "1;0,5,0,6,5", which gives triggerPersonal "1" and
		// five result types {0,5,0,6,5}.
		this.triggerPersonal = personalTokens[0];
		String[] typeTmp = personalTokens[1].split(",");
		// The array is allocated before parsing, so an empty or non-numeric item leaves it filled
		// with zeros from that item on; the caller goes on with the later parameters.
		this.sugg_result_types = new int[typeTmp.length];
		try{
			for(int i = 0; i < this.sugg_result_types.length; i++){
				this.sugg_result_types[i] = Integer.parseInt(typeTmp[i].trim());
			}
		} catch(NumberFormatException e){
		}
	}

	
	
	public void parseCl(){
		// 把cl换算成点击位置：101-110换算为1-10，0-3和10139记为1，其余不变
		try{
			// A non-numeric cl prints its trace and sets click_pos to -1, which the position check
			// in formateFromString rejects.
			this.click_pos = Integer.parseInt(this.cl);
		} catch(Exception e){
			e.printStackTrace(System.out);
			this.click_pos = -1;
			return;
		}
		// Worked values: "105" gives 5, "2" gives 1 and "10139" gives 1, while "7" or "111" pass
		// through unchanged.
		if(this.click_pos >= 101 && this.click_pos <= 110){
			// 处理101-110的问题 同时把101-110全部换算成从01到10
			this.click_pos = this.click_pos - 100;
		} else if(this.click_pos >= 0 && this.click_pos <= 3){
			this.click_pos = 1;
		} else if(this.click_pos == 10139){
			this.click_pos = 1;
		}
		
	}

	public String formateToString(){
		String ret = "";
		try {			
			// Writes thirty fields in a fixed order and leaves out cl, skw, asp and the personal
			// fields. On a formatting error the result is the empty string.
			ret = String.format(
				"%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t" +
				"%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
				this.ip, this.time, this.type, this.kw, this.py, this.hx,
				this.st, this.wf, this.mt, this.ht, this.hsw, this.mw,
				this.ib, this.sy, this.pdr, this.ldr, this.ibl, this.hs,
				this.cb, this.h, this.v, this.r, this.sp, this.nh,
				this.sn, this.esp, this.rid, this.b, this.jt, this.ft
			);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return ret;
	}

	public String formateToStringPersonal(){
		StringBuffer sbuf = new StringBuffer();
		// Each type is followed by a dash, so {0,5,0,6,5} is written as "0-5-0-6-5-". When no tag
		// was found the column is empty.
		if(this.sugg_result_types != null){
			for(int i =0; i < this.sugg_result_types.length; i++){
				sbuf.append(this.sugg_result_types[i] + "-");
			}
		}
		
		String ret = "";
		try {			
			// Writes seventeen columns, led by h and its bucket from getAbtestid. With the default
			// h of "-" the bucket is -1. click_pos goes through %s and personal_click_type through
			// %d.
			ret = String.format(
					"%s\t%s\t%s\t%s\t%s\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
					this.h, this.getAbtestid(), this.type, this.triggerPersonal, this.click_pos,
					this.personal_click_type, sbuf, this.cl, this.kw, this.skw,	this.esp, 
					this.py, this.asp, this.v, this.mw, this.ip, this.time
			);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return ret;
	}
	
	

	public String show(){
		StringBuffer sbuf = new StringBuffer();
		try {			
			// Lists the same thirty fields as formateToString, one "name :value" per line. Unlike
			// the other methods, it prints errors to standard error.
			sbuf.append(String.format("ip      :%s\n", this.ip));
			sbuf.append(String.format("time    :%s\n", this.time));
			sbuf.append(String.format("type    :%s\n", this.type));
			sbuf.append(String.format("kw      :%s\n", this.kw));
			sbuf.append(String.format("py      :%s\n", this.py));
			sbuf.append(String.format("hx      :%s\n", this.hx));
			sbuf.append(String.format("st      :%s\n", this.st));
			sbuf.append(String.format("wf      :%s\n", this.wf));
			
			sbuf.append(String.format("mt      :%s\n", this.mt));
			sbuf.append(String.format("ht      :%s\n", this.ht));
			sbuf.append(String.format("hsw     :%s\n", this.hsw));
			sbuf.append(String.format("mw      :%s\n", this.mw));
			sbuf.append(String.format("ib      :%s\n", this.ib));
			sbuf.append(String.format("sy      :%s\n", this.sy));
			
			sbuf.append(String.format("pdr     :%s\n", this.pdr));
			sbuf.append(String.format("ldr     :%s\n", this.ldr));
			sbuf.append(String.format("ibl     :%s\n", this.ibl));
			sbuf.append(String.format("hs      :%s\n", this.hs));
			sbuf.append(String.format("cb      :%s\n", this.cb));
			sbuf.append(String.format("h       :%s\n", this.h));
			
			sbuf.append(String.format("v       :%s\n", this.v));
			sbuf.append(String.format("r       :%s\n", this.r));
			sbuf.append(String.format("sp      :%s\n", this.sp));
			sbuf.append(String.format("nh      :%s\n", this.nh));
			sbuf.append(String.format("sn      :%s\n", this.sn));
			sbuf.append(String.format("esp     :%s\n", this.esp));
			
			sbuf.append(String.format("rid     :%s\n", this.rid));
			sbuf.append(String.format("b       :%s\n", this.b));
			sbuf.append(String.format("jt      :%s\n", this.jt));
			sbuf.append(String.format("ft      :%s\n", this.ft));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbuf.toString();		
	}

	public int getAbtestid(){
		// The last character of h, after lower-casing, gives 0-9 for a digit and 10-35 for a
		// letter. An h ending in "A" gives 10, one ending in "6" gives 6, and any other character
		// gives -1. The parser never stores an empty h, since a pair with an empty value is
		// skipped.
		char tail = this.h.toLowerCase().charAt(this.h.length() -1);
		if(tail >= '0' && tail <= '9'){
			return tail - '0';
		} else if (tail >= 'a' && tail <= 'z'){
			return tail - 'a' + 10;
		}
		return -1;
	}

	public static int getAbtestid(String yyid){
		// Uses the same mapping on the given string; an empty string throws
		// StringIndexOutOfBoundsException.
		char tail = yyid.toLowerCase().charAt(yyid.length() -1);
		if(tail >= '0' && tail <= '9'){
			return tail - '0';
		} else if (tail >= 'a' && tail <= 'z'){
			return tail - 'a' + 10;
		}
		return -1;
	}

	
	public static void main(String[] args){
		String lineA = "203.0.113.1 - - [02/Sep/2013:23:55:12 +0800] GET /smartinfo.gif?type=3&sn=7&nh=1&wf=87&mw=3&hsw=1&jt=205&ksc=0&ver=1.0.0.222&kw1=10003-%25E6%258F%2590%25E8%258E%25ABhaow&kw2=10003-%25E6%258F%2590%25E8%258E%25ABhaowan&kw3=10003-%25E6%258F%2590%25E8%258E%25ABhaowan&kw4=10003-%25E6%258F%2590%25E8%258E%25ABhaowanm&kw5=10003-%25E6%258F%2590%25E8%258E%25ABhaowan&kw6=10003-%25E6%258F%2590%25E8%258E%25ABha&kw7=10003-%25E6%258F%2590%25E8%258E%25ABh&h=B80507390EEE0C4A27AA86AB4784856A&v=7.0.0.9505&r=0000__6.2 HTTP/1.0 \"404\" 0 0.001\"-\" \"-\" \"203.0.113.1\" \"-\" -";
		String lineB = "10.128.66.1 - - [03/Sep/2013:00:00:18 +0800] GET /smartinfo.gif?from=smart&h=AAC6DD0C4899CE91DF1B0C17250EB1A7&r=0000_sogou_pinyin_65e&v=7.0.0.9455&ver=1.0.0.164&type=1&kw=10004-%E8%BE%90%E5%B0%84xin&py=xin&sp=%D0%C2&hx=%D0%C2 %D0%C4 %D0%C5 %F6%CE &st=561&wf=1&mt=10004&ht=1&hsw=1&mw=3&nh=1&ib=1&sy=0&pdr=1&ldr=0&ibl=1&hs=2&esp=%B7%F8%C9%E4&u1=%D0%C2%B1%F8;1;5850;xinbing&u2=%D0%C7%B3%BD%B1%E4;11;4683;xingchenbian&u3=%D0%C2%C0%CB%B0%AE%CE%CA;15;4591;xinlangaiwen&u4=%D0%C2%C0%CB;8;4221;xinlang&u5=%D0%C5%CC%F5;2;3948;xintiao&b1=%D0%C7%B3%BD%B1%E4%CD%F8%B5%A5;1;4984;xingchenbianwangdan&b2=%D0%D4%CD%B7%CC%DB;1;4926;xingtouteng&b3=%D0%C7%B3%BD%9A%A2;1;4624;xingchensha&ah=0&jt=296&yt=0&ks=0*0@";
		String lineC = "203.0.113.2 - - [02/Sep/2013:23:57:53 +0800] GET /smartinfo.gif?type=6&h=94150C1C548A7D832799B4321947DD5F&r=0000_sogou_pinyin_zhihui_1.0.4&v=7.0.0.9543&py=huoguoya&sx=%BB%F0%B9%F8%D1%BD&esp=%C3%F7%B3%AF&asp=&ht=1&wf=1&nh=1&mw=3&ib=2&ibl=1&ft=4&hsw=1&rid=2399&wt=0&fl=1&lx=0&ver=1.0.0.252 HTTP/1.0 \"404\" 0 0.002 \"-\" \"SogouPSI\" \"203.0.113.2\" \"-\" -";
		String lineD = "203.0.113.3 - - [27/Nov/2013:00:00:01 +0800] GET /smartinfo.gif?from=smart&cl=105&h=FD1452F2E3019357D33DF1CFBC120B6A&r=0000_sogou_pinyin_zhihui_2.0.5&v=7.0.0.9553&ver=1.0.0.266&type=1&kw=9999-25-%E6%82%B2%E6%83%85chunyin&py=chunyin&sp=&esp=%B1%AF%C7%E9&asp=&hx=%B4%BF%D2%F8 %B4%BD%D3%A1 %B4%BF%D2%F4 %B4%BF%D2%F5 %B4%BD%D2%F4&st=1076&wf=3&mt=999904&ht=1&hsw=1&mw=3&nh=1&ib=1&sy=0&pdr=3&ldr=0&ibl=1&hs=1&ah=0&rid=33&wt=78&jt=381&yt=0&ks=605*296&sit=0&tm=130299552006675852&sun=7&ssn=1&skw=10025-chunyin-[ \"2; 0, 6, 6, 6, 6, 6, 6, 6, 6 \" ]&smt=10025";
		String lineE = "203.0.113.4 - - [06/Dec/2013:08:00:18 +0800] GET /smartinfo.gif?from=smart&cl=105&h=B3168978DA039362CC19CF072EA24C14&r=5496_sogou_pinyin_52_5496&v=7.0.0.9553&ver=1.0.0.266&type=1&kw=9999-47-%E6%A2%AF%E5%BD%A2%E7%9A%84%E9%9D%A2%E7%-[ \"1;0,5,0,6,5&py=pp&sp=&esp=%CC%DD%D0%CE%B5%C4%C3%E6%BB%FD&asp=&hx=%C6%B7%C5%C6 %C6%C5%C6%C5 %C5%C2%C5%C2 %C5%C4%C5%C4 %C5%FA%C6%C0&st=203&wf=1&mt=999904&ht=1&hsw=1&mw=3&nh=1&ib=3&sy=0&pdr=3&ldr=0&ibl=1&hs=1&ah=0&rid=97&wt=110&jt=209&yt=0&ks=605*296&sit=0&tm=130307616214375000&sun=7&ssn=1&skw=10025-pp-[ \"1;0,5,0,5,6,5,5,5,5,5\" ]&smt=10025";
		// Parses lineE, whose kw carries a bracketed tag and whose cl is 105, and prints every
		// derived value. The loop over sugg_result_types depends on that tag having been found.
		PingbackItem pi = new PingbackItem();
		pi.formateFromString(lineE);
		System.out.println(pi.show());
		
		System.out.println("----------" + pi.formateToString());
		
		System.out.println(pi.getAbtestid());
		System.out.println(pi.h);
		System.out.println("triggerPersonal : "+ pi.triggerPersonal);
		System.out.println(pi.personal_click_type);
		System.out.println(pi.click_pos);
		System.out.println(pi.kw);
		for(int i =0; i < pi.sugg_result_types.length; i++){
			System.out.print(pi.sugg_result_types[i]);
		}
		System.out.println();
		
		System.out.println(pi.formateToStringPersonal());
	}
}
