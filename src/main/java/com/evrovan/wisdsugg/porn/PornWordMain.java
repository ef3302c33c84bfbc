package com.evrovan.wisdsugg.porn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Finds loaded words in text by substring match. Word and input files are GBK, one item a line.
 */
public class PornWordMain {
	private String porn_file_encode = "gbk";
	private String in_file_encode = "gbk";
	public ArrayList<String> sex_word = new ArrayList<String>(); // 黄词str

	/**
	 * Loads one word per line, trimmed; empty lines are skipped. Errors are only printed.
	 */
	public void loadWord(String sex_file) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sex_file), porn_file_encode));
			String line = null;
			while (null != (line = br.readLine())) {
				line = line.trim();
				if (line.length() > 0) {
					sex_word.add(line);
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the text contains any loaded word.
	 */
	public boolean getPorn(String text) {
		for (String word : sex_word) {
			if (text.contains(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints each line of the input, followed by a tab and each loaded word it contains.
	 */
	public void progressInfoFile(String sex_file, String in_file) {
		loadWord(sex_file);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(in_file), in_file_encode));
			String line = null;
			while (null != (line = br.readLine())) {
				StringBuilder sb = new StringBuilder(line);
				for (String word : sex_word) {
					if (line.contains(word)) {
						sb.append("\t").append(word);
					}
				}
				System.out.println(sb.toString());
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
