/*
 * Scans a log file line by line, keeps trace lines that carry a second marker, and parses each
 * into mid, reason and func with buildLog. For getRecommend entries with at most 15 pipe-separated
 * reason codes, main writes a "0" line. If any code maps to a RecallReason other than
 * unknown_reason, it then writes a "1" line. The two totals are printed at the end, so goal_count
 * over all_count is the share of entries with a known reason.
 */
package com.evrovan.wisdsugg.app.interest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class InterestLogItem {

	private String mid = "";
	private String reason = "";
	private String func = "";

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getFunc() {
		return func;
	}

	public void setFunc(String func) {
		this.func = func;
	}

	/**
	 * main turns a numeric code n into values()[n], so 0 is unknown_reason, 2 is search_interest
	 * and 7 is strong_interest.
	 */
	enum RecallReason {
		unknown_reason,
		// interest_server请勿修改顺序，日志中的数值按序号解析

		read_interest,
		search_interest,
		subscribe_interest,
		related,
		local,
		hot,
		strong_interest;
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: input output");
		}
		try {
			String inputfile = "E:/crt_down/interest_server.err.log.2017-01-20_04";
			inputfile = args[0];
			String outputfile = "c.txt";
			outputfile = args[1];
			FileReader fr = new FileReader(inputfile);
			BufferedReader br = new BufferedReader(fr);
			FileWriter fw = new FileWriter(outputfile);
			BufferedWriter writer = new BufferedWriter(fw);

			String line = null;
			String INFO_TAG = "[interest_server:LM_TRACE]";

			int i = 0;
			int all_count = 0;
			int goal_count = 0;
			while ((line = br.readLine()) != null) {
				i++;
				if (i % 10000000 == 0) {
					System.out.println(i);
				}
				if (!line.startsWith(INFO_TAG)) {
					continue;
				}

				if (line.contains("[Sogou-Observer")) {
					InterestLogItem item = new InterestLogItem();
					item.buildLog(line);
					// Lines where parsing stopped before func keep it empty, so they fail this
					// test together with other functions.
					if (!item.func.equals("getRecommend")) continue;
					String reason = item.getReason();
					String[] splits = reason.split("\\|");
					int len = splits.length;
					// Entries with more than 15 codes are dropped before they are written or
					// counted.
					if (len > 15) continue;
					// Each kept entry writes "0 <code count> <raw reason> <mid>"; e.g. reason
					// "0|3" and mid "abc" give "0 2 0|3 abc".
					writer.write("0 " + splits.length + " " + reason + " " + item.mid + "\n");
					all_count++;
					for (int si = 0; si < len; ++si) {
						String type_str = splits[si];
						type_str = type_str.trim();
						if (type_str.length() == 0) continue;
						RecallReason enum_type;
						try {
							int type = Integer.parseInt(type_str);
							enum_type = RecallReason.values()[type];
						} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							// A field that is not an integer, or a number outside the enum's
							// range, is no known reason and is skipped.
							continue;
						}
						// The first known code writes the "1" line and breaks, so an entry raises
						// goal_count at most once; for "0|3" the 0 is unknown_reason and the 3
						// (subscribe_interest) triggers the write.
						if (RecallReason.unknown_reason != enum_type) {
							writer.write("1 " + splits.length + " " + reason + " " + item.mid + "\n");
							goal_count++;
							break;
						}
					}
				}
				writer.flush();
			}
			System.out.println("all_count:" + all_count);
			System.out.println("goal_count:" + goal_count);
			writer.flush();
			fr.close();
			br.close();
			fw.close();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Each value is the text after its tag up to the next comma, read in the order mid, rea, func;
	 * a missing tag or closing comma returns early and leaves that field and every later one
	 * unchanged. E.g. "...mid=abc,rea=1|2,func=getRecommend,..." yields abc, 1|2 and getRecommend,
	 * while a line without ",rea=" leaves func empty.
	 */
	public void buildLog(String line) {
		String tag = null;
		int start = -1;
		int end = -1;
		String result = "";

		tag = "mid=";
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(",", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
		result = line.substring(start + tag.length(), end);
		mid = result;

		tag = ",rea=";
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(",", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
		result = line.substring(start + tag.length(), end);
		reason = result;

		tag = ",func=";
		start = line.indexOf(tag);
		if (start < 0)
			return;
		end = line.indexOf(",", start + tag.length());
		if (end < 0 || end >= line.length())
			return;
		result = line.substring(start + tag.length(), end);
		func = result;
	}

	private void toHbase(String row_key, String family, String qualifier, String value, Mapper.Context context) {
		try {
			context.write(new Text(row_key), new Text(qualifier + "\t" + value));
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
