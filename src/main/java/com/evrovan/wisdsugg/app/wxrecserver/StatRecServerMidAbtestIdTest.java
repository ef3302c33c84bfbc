/*
 * Runs the recall extraction of the abtest job locally over a fixed input file, writing "mid
 * recall_line" per line to a fixed output file. Request and QQ profile lines are still tracked by
 * token in url_map, while recall lines are written straight from their own parse, and progress is
 * printed every 100000 lines.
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

public class StatRecServerMidAbtestIdTest{
	
	public static void main( String[] args ) throws Exception {
		
		// With fewer than two arguments only a usage message is printed; the file names below are
		// fixed and the arguments are not read.
		if(args.length<2){
			System.err.println("usage: input output");
		}
		
		try {
			String inputfile = "a.txt";
			String outputfile = "c.txt";
			FileReader fr = new FileReader(inputfile);
			BufferedReader br = new BufferedReader(fr);
			FileWriter fw = new FileWriter(outputfile);
			BufferedWriter writer = new BufferedWriter(fw);
			
			String line = null;
			final String INFO_TAG = "getChannelRecData";
			final String RESP_TAG="Resp";
			final String CF_ARTICLES_TAG="cf articles for mid";
			final String RECALL_TAG="recall=";
			final String QQ_PROFILE_TAG="Get qq profile from kv for mid";
			final String REQ_TAG="Get Request";
			int i = 0;
			Map<String, WxrecserverLogItem> url_map = new HashMap<String, WxrecserverLogItem>();

			HashMap<Integer, Integer> reason_map=new HashMap<Integer, Integer>();

			System.out.println("input:"+inputfile+"\noutput:"+outputfile);
			
			while((line = br.readLine()) != null) {
				i++;
				// Progress counter: prints 100000, 200000 and so on.
				if(i%100000==0)System.out.println(i);
				
				// Lines lacking all three markers are skipped before splitting.
				if(!line.contains(CF_ARTICLES_TAG)&&!line.contains(REQ_TAG)&&!line.contains(QQ_PROFILE_TAG)) continue;
				String[] splits = line.split(" ");
				
				if(splits.length < 5) continue;
				// The fourth space-separated token keys request and profile lines; lines under
				// five tokens were skipped above.
				String pid = splits[3];
				
				// A request with no request items is not stored, and any earlier item for its
				// token is already removed.
				if(line.contains(REQ_TAG)) {
					if(url_map.containsKey(pid))
						url_map.remove(pid);
					WxrecserverLogItem item = new WxrecserverLogItem();
					item.buildLogREQ(line);
					if(item.getRequest_items() == null) continue;
					url_map.put(pid, item);
				}
				
				// Profile lines only update an item already stored for the same token.
				if(line.contains(QQ_PROFILE_TAG)) {
					WxrecserverLogItem item = url_map.get(pid);
					if(item == null) continue;
					item.buildLogQQProfile(line);
				}
				
				// The recall line is parsed into a fresh item with no abtest filter, so only
				// fields set by buildLogCfRecall reach the output.
				if(line.contains(CF_ARTICLES_TAG)&&line.contains(RECALL_TAG)) {
					WxrecserverLogItem item = new WxrecserverLogItem();
					
					item.buildLogCfRecall(line);
					
					if(item.getRecall_line() == null || item.getRecall_line().length() == 0) continue;
					String key_str = item.getMid();
					// Recall lines whose mid is shorter than four characters are skipped.
					if(key_str.length() < 4)continue;
					
					String val_str = item.getRecall_line();

					// Output is space separated: mid, then the recall line.
					writer.write(key_str + " "  + val_str+"\n");
				}
				
				// Flushed after every input line that passes the marker filter, so the output file
				// stays current while running.
				writer.flush();
			}
			
			writer.flush();
			fr.close();
			br.close();
			fw.close();
			writer.close();
			
			// Prints each entry of reason_map as "key count".
			Set<Integer> key_set = reason_map.keySet();
			Iterator<Integer> key_it = key_set.iterator();
			while(key_it.hasNext()) {
				int reason = key_it.next();
				System.out.println(reason + " " + reason_map.get(reason));
			}
			
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
}
