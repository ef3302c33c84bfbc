/*
 * Turns one raw log line into public fields and formats them back out as tab-separated records.
 * The constructor does all the parsing in one pass: three leading bracketed header fields, then a
 * ret code, a callback payload that yields the typed key and the suggestion list, and the request
 * URL whose query parameters fill the remaining fields. Callers read the fields directly or
 * through getKey and the getValue variants, which the Hadoop jobs use as map output key and value.
 * Any exception while parsing is printed and swallowed, so an item may be only partly filled.
 * Unset strings stay empty, unset integers stay -1 and ret stays 0.
 */
package com.evrovan.wisdsugg.sugglog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLDecoder;

public class SuggLogItem {
    
    public String log_type = "";
    public String datetime= "";
    public int ret = 0;
    public String req= "";
    public String sugg_result= "";
    public String ipk_res = "";
    public String personal_result= "";
    public String hint_result= "";
    public String cloud_result= "";
    public String real_key= "";
    public String first_sugg = "";
    public String suggs = "";
    
    /**
     * Fields from here down are filled from the query parameters of req; -1 marks an integer
     * parameter that was absent or was not reached before a parse failure.
     */
    public String yyid = "";
    public String key = "";
    public String esp = "";
    public String noesp = "";
    public String asp = "";
    public String xsp = "";
    public String can = "";
    public String ipk = "";
    public int suggrid = -1;
    public int abtestid = -1;
    public String ver = "";
    public int assn = -1;
    public int webres = -1;
    public int etid = -1;
    public int hit = -1;
    public int isbaidu = -1;
    public String rid = "";
    public int owd = -1;
    public int ib = -1;
    public int nh = -1;
    public int ifc = -1;
    public String iid = "";
    public int wait = -1;

    public int ibl = -1;
	public String curl = "";
	
    /**
     * Removes at most one leading '[' and one trailing ']', and each check is independent, so
     * "[a]]" becomes "a]", an unbalanced "[a" becomes "a", and "x" comes back unchanged.
     */
    public static String escapeBracket(String str){
        String res = str;
        if(res.startsWith("[")){
            res = res.substring(1);
        }
        if(res.endsWith("]")){
            res = res.substring(0, res.length()-1);
        }
        return res;
    }
    
    /**
     * Splits a name=value pair at its first '=' and returns the value only when the name equals
     * key ignoring case, otherwise an empty string; for example ("RET=5", "ret") gives "5" and
     * ("a=b=c", "a") gives "b=c". Null or empty arguments give "".
     */
    public static String getKey(String all, String key){
        if(all == null || key == null)return "";
        if(all.length()<1||key.length()<1)return "";
        int pos = all.indexOf("=");
        if(key.equalsIgnoreCase(all.substring(0, pos))){
            return all.substring(pos+1);
        }
        else return "";
    }
    
    /**
     * URL-decodes s with the named charset, so %xx escapes become bytes in that charset and '+'
     * becomes a space. Null or empty input is returned as is; a failure such as a malformed escape
     * is printed and yields an empty string instead of propagating.
     */
    public String getDecodedStr(String s, String encoding){
    	if (s ==null || s.length()<1) return s;
    	try{ 
    		s = URLDecoder.decode(s,encoding); 
    	}catch(Exception e){
    		e.printStackTrace(System.out);
    		s = "";
    	}
    	return s;
    }
    
    /**
     * Expects a line shaped like [type][datetime][x]
     * [ret=N,...result=...sug(["key",["s1","s2"]...,req=...?a=b&c=d,...]. Each step searches from
     * where the previous one ended, so the steps must stay in this order.
     */
    public SuggLogItem(String line){
        try{
            //log_type
            int start , end;
            // Takes the first bracket pair; later searches start from end, so each next pair is
            // found after this one.
            start = line.indexOf("[");
            end = line.indexOf("]");
            log_type = line.substring(start+1, end);
            //datetime
            start = line.indexOf("[", end);
            end = line.indexOf("]", start);
            datetime = line.substring(start+1, end);
            //unknown
            start = line.indexOf("[", end);
            end = line.indexOf("]", start);
            String unknown = line.substring(start+1, end);
            //ret
            String ret_str = line.substring(end + 1).trim();
            ret_str = escapeBracket(ret_str);
            start = ret_str.indexOf("ret=");
            // ret ends at the next comma, so "ret=3,..." gives 3; if no comma follows, ret keeps
            // its default 0.
            end = ret_str.indexOf(",", start);
            if(end >= 0){
                ret = Integer.parseInt(getKey(ret_str.substring(start, end), "ret"));
            }
            //real_key 
            String pattern = "result=window.sogou.sug([\"";
            // real_key is the text between the prefix and the first quote-comma after it; start>0
            // also rejects a missing prefix (-1).
            start = ret_str.indexOf(pattern);
            end = ret_str.indexOf("\",", start);
            if(start>0&&end>start){
                real_key = ret_str.substring(start + pattern.length(), end);
            }
            //first_sugg
            start = ret_str.indexOf("[\"", end);
            end = ret_str.indexOf("\",", start);
            if (end < 0) end = ret_str.indexOf("\"]", start);
            if(start>0&&end>start+2){
                first_sugg = ret_str.substring(start+2, end);
            }
            //suggs
            end = ret_str.indexOf("\"]", start);
            if( start+2 < end){
                suggs = ret_str.substring(start+2, end).replace("\"","");
            }
            //req
            start = ret_str.indexOf("req=");
            end = ret_str.indexOf(",", start);
            if(start>0&&end>start&&end<ret_str.length()){
                req = getKey(ret_str.substring(start, end), "req");
            }
            //parse req
            start = req.indexOf("?");
            String str = req.substring(start+1);
            String[] kvStrs = str.split("&");
            String[] entry = null;
            String key = null;
            String value = null;
            for(String kvStr : kvStrs){
                entry = kvStr.split("=");
                // Pairs that do not split into exactly two parts are skipped, for example "a="
                // (split drops the trailing empty string) or "a=b=c".
                if(entry.length != 2)continue;
                key = entry[0];
                value = entry[1];
                // Names match ignoring case. A non-numeric value for an integer parameter makes
                // parseInt throw, which leaves the loop through the outer catch, so parameters
                // after it are not read.
                if(key.equalsIgnoreCase("h")){
                    yyid = value;
                }
                if(key.equalsIgnoreCase("key")){
                    //need decode
                    this.key = getDecodedStr(value, "utf8");
                }
                if(key.equalsIgnoreCase("esp")){
                    //need decode
                    esp = getDecodedStr(value, "utf8");
                }
                // The query parameter named req goes to noesp; the req field keeps the whole
                // request.
                if(key.equalsIgnoreCase("req")){
                    //need decode
                    noesp = getDecodedStr(value, "utf8");
                }
                if(key.equalsIgnoreCase("asp")){
                    asp = getDecodedStr(value, "utf8");
                }
                if(key.equalsIgnoreCase("xsp")){
                    xsp = getDecodedStr(value, "utf8");
                }
                if(key.equalsIgnoreCase("can")){
                    can = getDecodedStr(value, "utf8");
                }
                if(key.equalsIgnoreCase("ipk")){
                    ipk = getDecodedStr(value, "utf8");
                }
                if(key.equalsIgnoreCase("suggrid")){
                    suggrid = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("abtestid")){
                    abtestid = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("ver")){
                    ver = value;
                }
                if(key.equalsIgnoreCase("assn")){
                    assn = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("webres")){
                    webres = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("etid")){
                    etid = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("hit")){
                    hit = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("isbaidu")){
                    isbaidu = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("rid")){
                    rid = value;
                }
                if(key.equalsIgnoreCase("owd")){
                    owd = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("ib")){
                    ib = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("nh")){
                    nh = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("ifc")){
                    ifc = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("iid")){
                    iid = value;
                }
                if(key.equalsIgnoreCase("wait")){
                    wait = Integer.parseInt(value);
                }
                
                if(key.equalsIgnoreCase("ibl")){
                	ibl = Integer.parseInt(value);
                }
                if(key.equalsIgnoreCase("curl")){
                	curl = getDecodedStr(value, "utf8");
                }
            }
        }
        catch(Exception e){
            // The object is still constructed with whatever was parsed before the failure.
            e.printStackTrace(System.out);
        }
    }
    
    /**
     * Returns yyid, which the jobs use as the map output key so that a reducer gets all records
     * sharing one yyid together.
     */
    public String getKey(){
        String data = "";
        try {
        	data = String.format("%s", yyid);
        } catch (Exception e) {
        	e.printStackTrace(System.out);
        }
        return data;
    }
    
    //datetime, iid, real_key, assn, webres, owd, first_sugg, ifc, ver
    public String getValue(){
        // Unset integers print as -1 and empty strings leave empty columns, so there are always
        // nine columns unless a value itself contains a tab.
        String data = "";
        try {
        	data = String.format("%s\t%s\t%s\t%d\t%d\t%d\t%s\t%d\t%s", 
        		datetime, iid, real_key, assn, webres, owd, first_sugg, ifc, ver);
        } catch (Exception e) {
        	e.printStackTrace(System.out);
        }
        return data;
    }
    
    //datetime, iid, real_key, assn, webres, owd, first_sugg, ifc, ver, curl
    public String getValueWithUrl(){
        // Same nine columns as getValue with the URL-decoded curl appended as a tenth.
        String data = "";
        try {
        	data = String.format("%s\t%s\t%s\t%d\t%d\t%d\t%s\t%d\t%s\t%s", 
        		datetime, iid, real_key, assn, webres, owd, first_sugg, ifc, ver, curl);
        } catch (Exception e) {
        	e.printStackTrace(System.out);
        }
        return data;
    }
    
    /**
     * Same nine columns as getValue with ibl appended as a tenth integer column, which is -1 when
     * the request had no ibl parameter.
     */
    public String getValueWithIbl(){
        String data = "";
        try {
        	data = String.format("%s\t%s\t%s\t%d\t%d\t%d\t%s\t%d\t%s\t%d",
        		datetime, iid, real_key, assn, webres, owd, first_sugg, ifc, ver, ibl);
        } catch (Exception e){
        	e.printStackTrace(System.out);
        }
        return data;
    }
    
    /**
     * Labeled name:value dump of the header and query fields; ret goes through %s, which prints
     * the boxed int. suggs, curl and ibl are not included.
     */
    public String formateToString(){
        String data = "";
        try {
        	data = String.format("log_type:%s\t" +
        			"datetime:%s\t" +
        			"ret:%s\t" +
        			"real_key:%s\t" +
        			"first_sugg:%s\t" +
        			"yyid:%s\t" +
        			"key:%s\t" +
        			"esp:%s\t" +
        			"noesp:%s\t" +
        			"asp:%s\t" +
        			"xsp:%s\t" +
        			"can:%s\t" +
        			"ipk:%s\t" +
        			"suggrid:%d\t" +
        			"abtestid:%d\t" +
        			"ver:%s\t" +
        			"assn:%d\t" +
        			"webres:%d\t" +
        			"etid:%d\t" +
        			"hit:%d\t" +
        			"isbaidu:%d\t" +
        			"rid:%s\t" +
        			"owd:%d\t" +
        			"ib:%d\t" +
        			"nh:%d\t" +
        			"ifc:%d\t" +
        			"iid:%s\t" +
        			"wait:%d",
        			log_type,
        			datetime,
        			ret,
        			real_key,
        			first_sugg,
        			yyid,
        			key,
        			esp,
        			noesp,
        			asp,
        			xsp,
        			can,
        			ipk,
        			suggrid,
        			abtestid,
        			ver,
        			assn,
        			webres,
        			etid,
        			hit,
        			isbaidu,
        			rid,
        			owd,
        			ib,
        			nh,
        			ifc,
        			iid,
        			wait
        			);
        } catch (Exception e) {
        	e.printStackTrace(System.out);
        }
        return data;
    }
  
    /**
     * Local filter: args[0] is the input file and args[1] the output file, both read and written
     * in the platform default charset. Only lines whose real_key contains a '.' are kept, written
     * as suggrid, req, real_key and suggs separated by tabs. A missing argument or an I/O error is
     * printed, and the program returns without rethrowing.
     */
    public static void main(String args[]){
    	try {
        	String inputfile = args[0];
        	String outputfile = args[1];
	  		FileReader fr = new FileReader(inputfile);
	  		BufferedReader br = new BufferedReader(fr);
	  		FileWriter fw = new FileWriter(outputfile);
	  		BufferedWriter writer=new BufferedWriter(fw);
	  		String line = null;
	  		int i = 0;
	  		while((line=br.readLine())!=null){
	  			i++;
	  			// Prints a progress count every 10000 lines.
	  			if(i%10000 ==0) System.out.println(i);
	  			SuggLogItem item = new SuggLogItem(line);
	  			if (!item.real_key.contains("."))continue;
	  			writer.write(item.suggrid + "\t" + item.req + "\t" 
	  					+item.real_key + "\t" + item.suggs + "\n");
	  			// Flushing after each record keeps the output current if the run stops midway.
	  			writer.flush();
	  		}
	  		writer.flush();
	  		fr.close();
	  		br.close();
	  		fw.close();
	  		writer.close();
    	} catch (Exception e) {
    		e.printStackTrace(System.out);
    	}
  } 
}
