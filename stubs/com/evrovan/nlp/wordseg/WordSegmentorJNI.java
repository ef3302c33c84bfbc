/*
 * Stand-in for WordSegmentorJNI, the Java face of a native word segmenter that no registry serves:
 * only the members QueryLda calls, written from its caller. Plain Java, no dictionary: a word is a
 * run of letters or digits, or a single CJK character; all else separates words.
 */
package com.evrovan.nlp.wordseg;

import java.util.List;

public class WordSegmentorJNI {

	/** Nothing to load in this stand-in; the buffer size is not used. */
	public static void initWordSeg(int bufferSize) {
	}

	/** The stand-in has no options to set up. */
	public static void setupSegmentor(boolean extSeg, boolean nameRec, boolean textSeg, int nameRecPerf) {
	}

	/**
	 * Adds the words of the text to words, in order; for each word, its start offset in the text to
	 * opts and its kind ("cjk" or "word") to postags.
	 */
	public static void segment_opt(String text, List<String> words, List<String> opts, List<String> postags) {
		int i = 0;
		while (i < text.length()) {
			int c = text.codePointAt(i);
			int end = i + Character.charCount(c);
			if (Character.isIdeographic(c)) {
				add(text, i, end, "cjk", words, opts, postags);
			} else if (Character.isLetterOrDigit(c)) {
				while (end < text.length() && Character.isLetterOrDigit(text.codePointAt(end))
						&& !Character.isIdeographic(text.codePointAt(end)))
					end += Character.charCount(text.codePointAt(end));
				add(text, i, end, "word", words, opts, postags);
			}
			i = end;
		}
	}

	private static void add(String text, int start, int end, String kind, List<String> words, List<String> opts,
			List<String> postags) {
		words.add(text.substring(start, end));
		opts.add(Integer.toString(start));
		postags.add(kind);
	}

	public static void releaseWordSeg() {
	}
}
