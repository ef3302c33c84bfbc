/*
 * Reads a GBK text file line by line and parses each line into a PersonalSuggBean. For beans whose
 * isLoop is true, it keeps two tallies per tail token in map_count: a per_B key counted for every
 * such bean, and a per_A key counted only when the bean has a non-empty getRecQuery list. process
 * then prints both kinds of tally for tail tokens 10 to 25.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.form.PersonalSuggBean;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从输入文件抽取个性化输入并按tail_token计数
 *
 */
public class ExtractPersonal {
	
	private static int SOURCE_PERSONAL = 1 << 6;
	private static String NAME_PREFIX_1 = "per_A";
	private static String NAME_PREFIX_2 = "per_B";
	
	private static String encoding = "GBK";
	private Map<String, Integer> map_count;
	
	public ExtractPersonal() {
		map_count = new HashMap<String, Integer>();
	}
	
	public static void main(String[] args) throws Exception {
		ExtractPersonal main = new ExtractPersonal();
		main.process(args);
	}
	
	public void process(String[] args) {
		readFile(args[0]);
		
		// Tokens with no entry print as null. Keys outside 10..25 are counted but never printed.
		for (int i = 10; i <= 25; i++) {
			String name = NAME_PREFIX_1 + i;
			System.out.println(name + ":" + map_count.get(name));
		}
		
		for (int i =10; i <= 25; i++) {
			String name = NAME_PREFIX_2 + i;
			System.out.println(name + ":" + map_count.get(name));
		}
	}
	
	
	public void readFile(String file_name) {
		// Errors are printed and swallowed, so process still prints whatever was counted before
		// the failure.
		try (InputStreamReader isr = new InputStreamReader(new FileInputStream(file_name), Charset.forName(encoding));
				BufferedReader br = new BufferedReader(isr)) {
			String line = null;
			
			while ((line = br.readLine()) != null) {
				processStr(line);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void processStr(String line) {
		PersonalSuggBean bean = new PersonalSuggBean(line);
		if (bean.isLoop()) {
			List<String> types = bean.getRecQuery();
			int num = 0;
			String tail_token = null;
			// num ends as 0 or 1, so per_A grows by at most one per line; e.g. a line with tail
			// token 12 and two rec queries adds 1 to per_A12 and 1 to per_B12.
			if (types != null && types.size() > 0) {
				num++;
			}
			if (num > 0) {
				tail_token = NAME_PREFIX_1 + bean.getTail_token();
				if (tail_token != null) {
					if (map_count.containsKey(tail_token)) {
						int count = map_count.get(tail_token);
						map_count.put(tail_token, count + num);
					} else {
						map_count.put(tail_token, num);
					}
				}
			}
			tail_token = NAME_PREFIX_2 + bean.getTail_token();
			if (tail_token != null) {
				if (map_count.containsKey(tail_token)) {
					int count = map_count.get(tail_token);
					map_count.put(tail_token, count + 1);
				} else {
					map_count.put(tail_token, 1);
				}
			}
		}
	}
}
