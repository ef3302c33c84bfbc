/*
 * Scans a tab-separated log for entries whose third field contains any word from a word list, and
 * writes each such field to an output file, one per line. loadWord fills the shared sex_word list
 * from a GBK file. progressFile calls loadWord, then reads the GBK log, tests each third field
 * with getPorn and writes matches as UTF-8. getPornInfo runs the same scan but also reports which
 * word matched.
 */
package com.evrovan.wisdsugg.porn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PornWordQueryLogMain {
	private String querylog_file_encode = "gbk"; // input file encode
	private String porn_file_encode = "gbk";
	private String output_file_encode = "utf-8";
	/**
	 * Trimmed entries added by loadWord; each call appends, so repeated loads keep earlier entries
	 * and may hold duplicates.
	 */
	public ArrayList<String> sex_word = new ArrayList<String>(); // 黄词str

	public void loadWord(String sex_file) {

		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr = new InputStreamReader(new FileInputStream(sex_file), porn_file_encode);
			br = new BufferedReader(isr);
			String line = null;
			while (null != (line = br.readLine())) {
				// An empty line ends reading, so entries after the first blank line are never
				// loaded.
				if (0 == line.length()) {
					break;
				}
				if (line != "") {
					sex_word.add(line.trim());
				}
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at the first list entry found as a substring; an empty list gives false, while
	 * an entry that trimmed to empty matches every item.
	 */
	public boolean getPorn(String item) {

		for (String word : sex_word) {
			if (item.contains(word)) {
				return true;
			}
		}
		return false;
	}

	public String getPornInfo(String item) {

		for (String word : sex_word) {
			if (item.contains(word)) {
				// For item "abc" and entry "b" this returns abc, a tab, then b; with no match the
				// item comes back unchanged.
				return item + "\t" + word;
			}
		}
		return item;
	}

	public void progressFile(String sex_file, String in_file, String out_file) {
		System.err.println("input file should be gbk");

		// load sex files
		loadWord(sex_file);
		InputStreamReader isr = null;
		BufferedReader br = null;
		BufferedWriter writer = null;
		try {
			// The output file is truncated, not appended to.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file, false), output_file_encode));
			isr = new InputStreamReader(new FileInputStream(in_file), querylog_file_encode);
			br = new BufferedReader(isr);
			String line = null;
			while (null != (line = br.readLine())) {
				// As in loadWord, the first empty line stops processing of the rest of the log.
				if (0 == line.length()) {
					break;
				}

				if (line.length() > 0) {
					String[] splits = line.split("\t");
					// Only lines with at least three tab fields are tested, and only the third
					// field is checked and written.
					if (splits.length > 2) {
						String query = splits[2];
						if (getPorn(query) == true) {
							writer.write(query);
							writer.newLine();
						}
					}
				}
			}
			isr.close();
			br.close();
			writer.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {

		String sex_file = args[0];
		String in_file = args[1];
		String out_file = args[2];
		PornWordQueryLogMain main = new PornWordQueryLogMain();
		main.progressFile(sex_file, in_file, out_file);
	}
}
