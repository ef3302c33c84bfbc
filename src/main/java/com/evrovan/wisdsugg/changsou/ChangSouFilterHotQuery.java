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

public class ChangSouFilterHotQuery {
	private HashMap<String, Integer> official_query;
	private HashMap<String, Integer> video_query;
	private HashMap<String, String> query_click_query;
	private HashMap<String, Integer> query_set;
	private static Pattern p = Pattern.compile("[\\pP\\pS\\pZ]");
	public ChangSouFilterHotQuery() {
		official_query = new HashMap<String, Integer>();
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
			String video_id_path, String click_query_path) throws IOException {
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
				query = ChangSouFilterHotQuery.trimDot(query);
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
				String query = ChangSouFilterHotQuery.trimDot(splits[0]);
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
		System.gc();
		
		System.err.println("total men" + Runtime.getRuntime().totalMemory());
		System.err.println("max men" + Runtime.getRuntime().maxMemory());
		System.err.println("free men" + Runtime.getRuntime().freeMemory());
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
		if (items.length < 8)
		{
			return "";
		}

		int i = 1, uv = 0;
		String query = "";
		try {
			uv = Integer.parseInt(items[i++]);
			query = items[i++];
		} catch (Exception e) {
			return "";
		}
		query = ChangSouFilterHotQuery.trimDot(query);
		int len = getQueryLen(query);
		if (query_set.containsKey(query)) return "";
		final int MAX_QUERY_LEN = 12;
		final int MIN_UV = 50;
		if (uv < MIN_UV) return "";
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
					query_obj = ChangSouFilterHotQuery.trimDot(query_obj);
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
		ChangSouFilterHotQuery main = new ChangSouFilterHotQuery();
		int i = 0;
		String output_path = args[i++];
		String input_path = args[i++];
		
		String official_path = args[i++];
		String vr_path = args[i++];
		String video_id_path = args[i++];
		String click_query_path = args[i++];
		main.init(official_path, vr_path, video_id_path, click_query_path);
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
