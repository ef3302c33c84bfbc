/*
 * Parses one log line into a suggestion record. The constructor first pulls the request's
 * query-string parameters, then the suggested query, its recommended queries and their flags out
 * of the text that follows. Each section is searched from the end index of the previous one, so
 * the sections must appear in that order in the line. A line without the request marker yields an
 * empty bean with loop false, and loop turns true only once the flags section is reached.
 */
package com.evrovan.wisdsugg.form;

import com.sohu.tools.search.DocId256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersonalSuggBean {
   private List<String>flags;
   private String query;
   private List<String> recQuery;
   
   private List<String> from;
   
   private String requst_url;
   /**
    * Maps parameter names to values from the request query string; a repeated name keeps its last
    * value.
    */
   private HashMap<String, String> paramap = new HashMap<String, String>();
   
   private int tail_token ;
   /**
    * True only when parsing reached the flags section.
    */
   boolean loop;
   
   public String getQuery() {
	return query;
}
public void setQuery(String query) {
	this.query = query;
}

	public int getTail_token() {
	return tail_token;
}
public void setTail_token(int tail_token) {
	this.tail_token = tail_token;
}
	public boolean isLoop() {
		return loop;
	}
	
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	public PersonalSuggBean() {
	}

	public PersonalSuggBean(String line){
	    setLoop(false);
		int idx_1=-1,idx_2=-1;
		String start_flag = null;
		String end_flag = null;
		// request part: ...,req=/personal/ajaj_json.jsp?key=...&abtestid=...,...
		
		if(line.indexOf("req=/personal/ajaj_json.jsp?key=")==-1){
			return ;
		}
		
		start_flag = ",req=/personal/ajaj_json.jsp?";
		end_flag = ",";
		// Example: for ",req=/personal/ajaj_json.jsp?key=ab&abtestid=3,result=..." the url becomes
		// "key=ab&abtestid=3", paramap holds key and abtestid, and tail_token becomes 3.
		idx_1 = line.indexOf(start_flag,idx_2);
		if(idx_1>idx_2){
			idx_1+= start_flag.length();
			idx_2 = line.indexOf(end_flag,idx_1);
			if(idx_2>idx_1){
				try {
					this.setRequst_url(line.substring(idx_1, idx_2));
					String[] res_para = getRequst_url().split("&");
					for(String item:res_para){
						int pos = item.indexOf("=");
						if(pos>=0){
							String paraName = item.substring(0,pos);
							String paraValue = item.substring(pos+1);
							paramap.put(paraName, paraValue);						
						}
					}
					// A missing or non-numeric abtestid throws here; the catch prints the line,
					// and parsing goes on with tail_token left at 0.
					setTail_token(Integer.parseInt(paramap.get("abtestid")));
				} catch (Exception e) {
					System.err.println(line);
					e.printStackTrace();
				}
			}
		}
		
		// result part: result=window.sogou.sug.yyid(["query",["rec1","rec2",...],[flag1,flag2,...]]);
		start_flag = "result=window.sogou.sug.yyid([\"";
		end_flag = "\",";
		// idx_2 still marks the comma that ended the request, so the result section is only looked
		// for after it; if that end was never found, idx_2 is -1 and the search starts at 0.
		idx_1 = line.indexOf(start_flag,idx_2);
		if(idx_1>idx_2){
			idx_1+= start_flag.length();
			idx_2 = line.indexOf(end_flag,idx_1);
			if(idx_2>idx_1){
				this.setQuery(line.substring(idx_1, idx_2));
			}
		}
		
		start_flag=",";
		end_flag ="]";
		// The comma found here is the one in the "\"," that ended the query; the list runs from
		// after it to the next ']'.
		idx_1 = line.indexOf(start_flag,idx_2);
		if(idx_1>idx_2){
			idx_1+= start_flag.length();
			idx_2 = line.indexOf(end_flag,idx_1);
			if(idx_2>idx_1){
				this.recQuery= new ArrayList<String>();
				String querys = line.substring(idx_1, idx_2);
				// Items are raw comma-split text, so any brackets and quotes from the line stay in
				// them.
				String[] queryArr = querys.split(",");
				for(int i=0;i<queryArr.length;i++){
					recQuery.add(queryArr[i]);
				}
				
				start_flag=",";
				end_flag ="]";
				idx_1 = line.indexOf(start_flag,idx_2);
				if(idx_1>idx_2){
					idx_1+= start_flag.length();
					idx_2 = line.indexOf(end_flag,idx_1);
					if(idx_2>idx_1){
						String flagStr = line.substring(idx_1, idx_2);
						String[] flagArr = flagStr.split(",");
						// Flags are kept only when there is one per recommended query; otherwise
						// flags stays null, but loop is still set.
						if(this.recQuery.size()==flagArr.length){			
							flags= new ArrayList<String>();
							for(int i=0;i<flagArr.length;i++){
								flags.add(flagArr[i]);
							}
						   
						}
						
						setLoop(true);
						
					}
				} 
			}
		} 
	}
	
	public String getRequst_url() {
		return requst_url;
	}

	public void setRequst_url(String requst_url) {
		this.requst_url = requst_url;
	}
	
 

	public List<String> getRecQuery() {
		return recQuery;
	}
	public void setRecQuery(List<String> recQuery) {
		this.recQuery = recQuery;
	}
	public static void main(String[] args) {
    	DocId256.getUrlId(DocId256.bytesToDocid(DocId256.url2docId("http://tv.sohu.com/20150831/n420149095.shtml ")));
    	
	    String aa = "";
	    PersonalSuggBean bean = new PersonalSuggBean(aa);
	    System.out.println(bean);
		
	}
 

}
