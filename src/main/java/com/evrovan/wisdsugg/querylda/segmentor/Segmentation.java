/*
 * Segments text into a space-separated string of tokens written as word/opt/pos/flag, where opt is
 * 0 for a segmenter term and 1 for a character lying between terms. Each piece goes through the
 * shared native segmenter with keyfield 2, and the first string it returns, strout, is the text
 * that term offsets and lengths index into. Returns null for null or blank input.
 */
package com.evrovan.wisdsugg.querylda.segmentor;

import java.util.ArrayList;
import java.util.List;

public class Segmentation {
	public static boolean haveSecond(long termID) {
		// True only when all bits of 0x0f000000 are set and the bits above the low 28 equal a
		// listed value, e.g. 0x3f000000 passes.
		if((termID & 0x0f000000L) != 0x0f000000L) return false;
		long type = termID & ~0x0fffffffL;
		return type == 0x30000000L || type == 0x40000000L
				|| type == 0x60000000L || type == (long) 0xa0000000;
	}

	static IndexSegmentor idxseg = new IndexSegmentor();// 分词工具类
	public static String doSegment(String str) {
		if (str == null || str.trim().length() == 0)
			return null;

		String sts = str.trim();
		StringBuilder tempout = new StringBuilder();		
		String content = sts.replaceAll("", " ");
		String[] segs = content.split(" ");
		for (String seg : segs) {
			if (seg.length() > 800)
				seg = seg.substring(0, 800);
			List<TermInfo> words = new ArrayList<TermInfo>();
			List output_list = new ArrayList();
			List word = new ArrayList();
			List postag = new ArrayList();
			List opt = new ArrayList();
			List is_double_id = new ArrayList();
			String temp_sts = "";
			try {
				temp_sts = seg;
				idxseg.segmentOutstr(temp_sts, words, output_list, 2);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				continue;
			}
			if (output_list.isEmpty())
				continue;
			String strout = (String) output_list.get(0);
			if (strout.isEmpty())
				continue;
			// Term offsets index into strout, so a piece whose strout differs in length from its
			// input is dropped.
			if (temp_sts.length() != strout.length()) {
				System.out
						.println("strinput.length() !=  strout.length()");
				continue;
			}
			int pre_end = 0;
			// pre_end marks where the last emitted term ended; empty and auxiliary terms are
			// skipped, so their text comes out as single gap characters.
			for (TermInfo xt : words) {
				if (xt.len == 0)
					continue;
				if (xt.isAuxiliaryTerm != 0)
					continue;

				int cur_occ = (int) xt.occurrence;
				int len = xt.len;

				if ((cur_occ > pre_end)) {
					for (int i = pre_end; i < cur_occ; i++) {
						String punc = strout.substring(i, i + 1);
						if (punc
								.equals(""))
							word.add("SPACE_FLAG");
						else

							word.add(punc);
						postag.add("");
						opt.add("1");
						is_double_id.add("0");
					}
				}
				// E.g. strout "ab,cd" with terms at 0 and 3, both of length 2, yields ab with opt
				// 0, then "," with opt 1 for the gap, then cd with opt 0.
				word.add(strout.substring(cur_occ, cur_occ + len));
				postag.add(xt.str_pos);
				opt.add("0");
				if (haveSecond(xt.termID)) {
					is_double_id.add("1");
				}
				else {
					is_double_id.add("0");

				}
				pre_end = cur_occ + len;
			}
			if (strout.length() > pre_end) {
				for (int i = pre_end; i < strout.length(); i++) {
					String punc = strout.substring(i, i + 1);
					if (punc
							.equals(""))
						word.add("SPACE_FLAG");
					else
						word.add(punc);
					postag.add("");
					opt.add("1");
					is_double_id.add("0");
				}
			}
			if (word.size() != opt.size()) {
				System.out.println("[length not match !]");
				continue;
			}
			if (word.size() > 0) {
				for (int x = 0; x < word.size(); x++) {

					String pos = (String) postag.get(x);
					if (pos.equals(""))
						pos = "";
					if (((String) word.get(x)).length() > 0)
						tempout.append((String) word.get(x) + "/"
								+ opt.get(x) + "/" + pos + "/"
								+ is_double_id.get(x) + " ");
				}
			} else {
				System.out.println("[no words !]");
			}
		}
		if (tempout.length() > 0 && tempout.charAt(tempout.length() - 1) == ' ') {

			tempout.deleteCharAt(tempout.length() - 1);
		}

		return tempout.toString();
	}
}
