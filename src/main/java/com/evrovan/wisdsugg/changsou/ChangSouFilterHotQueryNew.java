package com.evrovan.wisdsugg.changsou;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Filters hot queries and tags each kept query as
 * video query (2), official query (1) or other (3).
 * */
public class ChangSouFilterHotQueryNew {
	private HashMap<String, Integer> official_query;
	private HashMap<String, Integer> low_quality_query;
	private HashMap<String, Integer> spam_query;
	private HashMap<String, Integer> sensitive_query;
	private HashMap<String, Integer> video_query;

	private HashMap<String, String> query_click_query;
	private HashMap<String, Integer> query_set;
	private int low_uv = 20;
	private static Pattern p = Pattern.compile("[\\pP\\pS\\pZ]");
	public ChangSouFilterHotQueryNew() {
		official_query = new HashMap<String, Integer>();
		low_quality_query = new HashMap<String, Integer>();
		spam_query = new HashMap<String, Integer>();
		sensitive_query = new HashMap<String, Integer>();
		video_query = new HashMap<String, Integer>();
		query_click_query = new HashMap<String, String>();
		query_set = new HashMap<String, Integer>();
	}
	// Strips trailing punctuation, symbols and separators.
	private static String trimDot(String str) {
		int i = str.length() - 1;
		while (i >= 0) {
			CharSequence s = str.subSequence(i, i + 1);
			Matcher m = p.matcher(s);
			if (!m.find()) {
				break;
			}
			i--;
		}
		if (i < 0) return "";
		return str.substring(0, i + 1);
	}
	
	private void init(String official_path, String vr_path,
			String video_id_path, String click_query_path,
			String low_quality_path, String spam_path, 
			String sensitive_path, int low_uv) throws IOException {
		InputStreamReader isr = null;
		BufferedReader br = null;
		String line = null;
		String file_path = null;

		file_path = official_path;
		try {
			isr = new InputStreamReader(new FileInputStream(file_path), "gbk");
			br = new BufferedReader(isr);
			while ( (line=br.readLine()) != null ) {
				String[] splits = line.trim().split("\t");
				if ( splits.length < 1) continue;
				String query = splits[0].trim();
				query = trimDot(query);
				official_query.put(query, 1);
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		System.err.println("Load " + file_path + " ok" + " size=" + official_query.size());

		HashMap<String, Integer> video_id = new HashMap<String, Integer>();
		file_path = video_id_path;
		try {
			isr = new InputStreamReader(new FileInputStream(file_path), "gbk");
			br = new BufferedReader(isr);
			while ( (line=br.readLine()) != null ) {
				String[] splits = line.trim().split("\t");
				if ( splits.length < 1) continue;
				String id = splits[0].trim();
				video_id.put(id, 1);
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		System.err.println("Load " + file_path + " ok" + " size=" + video_id.size());
		
		file_path = vr_path;
		try {
			isr = new InputStreamReader(new FileInputStream(file_path), "gbk");
			br = new BufferedReader(isr);
			while ( (line=br.readLine()) != null ) {
				String[] splits = line.trim().split("\u0001");
				if ( splits.length < 3) continue;
				String id = splits[2].trim();
				if (video_id.containsKey(id) == false) continue;
				String query = splits[0].trim();
				query = ChangSouFilterHotQueryNew.trimDot(query);
				video_query.put(query, 1);
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		System.err.println("Load " + file_path + " ok" + " size=" + video_query.size());
		
		file_path = click_query_path;
		try {
			isr = new InputStreamReader(new FileInputStream(file_path), "gbk");
			br = new BufferedReader(isr);
			while ( (line=br.readLine()) != null ) {
				String[] splits = line.trim().split("\t");
				if ( splits.length < 2) continue;
				String query = ChangSouFilterHotQueryNew.trimDot(splits[0]);
				String click_query = trimDot(splits[1]);
				if (query.equals(click_query)) continue;
				query_click_query.put(query, click_query);
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		System.err.println("Load " + file_path + " ok" + " size=" + query_click_query.size());
		
		file_path = low_quality_path;
		try {
			isr = new InputStreamReader(new FileInputStream(file_path), "gbk");
			br = new BufferedReader(isr);
			while ( (line=br.readLine()) != null ) {
				String[] splits = line.split("\t");
				if ( splits.length < 1) continue;
				String query = splits[0];
				low_quality_query.put(query, 1);
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		System.err.println("Load " + file_path + " ok" + " size=" + low_quality_query.size());
		
		file_path = spam_path;
		try {
			isr = new InputStreamReader(new FileInputStream(file_path), "gbk");
			br = new BufferedReader(isr);
			while ( (line=br.readLine()) != null ) {
				String[] splits = line.split("\t");
				if ( splits.length < 1) continue;
				String query = splits[0];
				spam_query.put(query, 1);
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		System.err.println("Load " + file_path + " ok" + " size=" + spam_query.size());
		
		file_path = sensitive_path;
		try {
			isr = new InputStreamReader(new FileInputStream(file_path), "gbk");
			br = new BufferedReader(isr);
			while ( (line=br.readLine()) != null ) {
				String[] splits = line.split("\t");
				if ( splits.length < 1) continue;
				String query = splits[0];
				sensitive_query.put(query, 1);
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		System.err.println("Load " + file_path + " ok" + " size=" + sensitive_query.size());
		
		System.gc();
		
		System.err.println("total men" + Runtime.getRuntime().totalMemory());
		System.err.println("max men" + Runtime.getRuntime().maxMemory());
		System.err.println("free men" + Runtime.getRuntime().freeMemory());
		this.low_uv = low_uv;
	}
	
	public int getQueryLen(String query) {
		int len = 0;
		try {
			len = query.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return len;
	}
	
	public String process(int num, String line) throws IOException,
			InterruptedException {
		if (line == null) return "";
		if (line.equals("")) return "";
		String[] items = line.split("\t");
		if (items.length < 7)
		{
			return "";
		}

		int i = 1, init_uv = 0, sc = 0;
		float uv = 0;
		String query = "";
		try {
			init_uv = Integer.parseInt(items[i++]); // PVUV
			query = items[i++]; // query
			i = 6; // SC
			String tmp = items[i];
			int idx_s = tmp.indexOf("sc=");
			if (idx_s != -1) {
				idx_s += 3;
				int idx_e = tmp.indexOf(")", idx_s);
				sc = Integer.parseInt(tmp.substring(idx_s, idx_e));
			}
		} catch (Exception e) {
			return "";
		}
		uv = init_uv + 0.618f * sc;
		//filter low quality, spam queries
		if (low_quality_query.containsKey(query)) return "";
		if (spam_query.containsKey(query)) return "";
		
		query = trimDot(query);
		int len = getQueryLen(query);
		//filter sensitive and already emitted queries
		if (sensitive_query.containsKey(query)) return "";
		if (query_set.containsKey(query)) return "";
		final int MAX_QUERY_LEN = 12;
		if (uv < this.low_uv) return "";
		if (len <= MAX_QUERY_LEN || (len <= 14 && uv >= 5000)) {
			query_set.put(query, 1);
			if (video_query.containsKey(query)) {
				return query + "\t" + "2" + "\t" ;
			}
			if (official_query.containsKey(query)) {
				return query + "\t" + "1" + "\t" + official_query.get(query);
			}
			return query + "\t" + "3" + "\t" ;
		} else {
			if (len <= 30 && num <= 1000) {
				String query_obj = query_click_query.get(query);
				if (query_obj != null) {
					query_obj = ChangSouFilterHotQueryNew.trimDot(query_obj);
					if (query_set.containsKey(query_obj) == false) {
						query_set.put(query_obj, 1);
						if (video_query.containsKey(query_obj)) {
							return query_obj + "\t" + "2" + "\t" ;
						}
						if (official_query.containsKey(query_obj)) {
							return query_obj + "\t" + "1" + "\t" + official_query.get(query_obj);
						}
						return query_obj + "\t" + "3" + "\t" ;
					}
				}
			}
		}
		return "";
	}
	
	public static void main(String[] args) throws Exception {
		ChangSouFilterHotQueryNew main = new ChangSouFilterHotQueryNew();
		int i = 0;
		String output_path = args[i++];
		String input_path = args[i++];
		
		String official_path = args[i++];
		String vr_path = args[i++];
		String video_id_path = args[i++];
		String click_query_path = args[i++];
		String low_quality_path = args[i++];
		String spam_path = args[i++];
		String sensitive_path = args[i++];
		int low_uv = Integer.parseInt(args[i++]); // filter uv < low_uv
		main.init(official_path, vr_path, video_id_path, click_query_path, low_quality_path, spam_path, sensitive_path, low_uv);
		main.run(input_path, output_path);
	}
	
	public void run(String input_path, String output_path) throws Exception {
		InputStreamReader isr = null;
		BufferedReader br = null;
		String line = null;

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(output_path, false), "gbk"));
		} catch (IOException e) {
			throw e;
		}			
		try {
			isr = new InputStreamReader(new FileInputStream(input_path), "gbk");
			br = new BufferedReader(isr);
			int i = 1;
			while ( (line=br.readLine()) != null ) {
				String result = process(i, line);
				if (result.length() > 0) {
					writer.write(result);
					writer.newLine();
				}
				i++;
			}
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		writer.flush();
		writer.close();
	}
}
