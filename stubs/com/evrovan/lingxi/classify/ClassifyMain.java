/*
 * Stand-in for the lingxi text classifier ClassifyMain, which no registry serves: only the members
 * the jobs call, written from its callers. A multinomial naive Bayes over space-separated words.
 *
 * The model folder holds "categories", the category names one a line in index order (for the
 * porn jobs: first the not-porn category, then the porn one), and for each name a file of that
 * name holding its sample texts, one a line, words separated by spaces. All files are UTF-8.
 */
package com.evrovan.lingxi.classify;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassifyMain {
	private List<String> categoryList = new ArrayList<String>();
	private List<Map<String, Integer>> wordCounts = new ArrayList<Map<String, Integer>>();
	private int[] wordTotals;
	private int[] sampleCounts;
	private int sampleTotal = 0;
	private Set<String> vocabulary = new HashSet<String>();

	/** Loads the categories and counts the words of each category's samples. */
	public ClassifyMain(String modelDir) throws IOException {
		for (String line : Files.readAllLines(new File(modelDir, "categories").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0)
				categoryList.add(line.trim());
		}
		wordTotals = new int[categoryList.size()];
		sampleCounts = new int[categoryList.size()];
		for (int c = 0; c < categoryList.size(); c++) {
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (String line : Files.readAllLines(new File(modelDir, categoryList.get(c)).toPath(), StandardCharsets.UTF_8)) {
				String[] words = words(line);
				if (words.length == 0)
					continue;
				sampleCounts[c]++;
				sampleTotal++;
				for (String word : words) {
					Integer n = counts.get(word);
					counts.put(word, n == null ? 1 : n + 1);
					wordTotals[c]++;
					vocabulary.add(word);
				}
			}
			wordCounts.add(counts);
		}
	}

	public List<String> getCategoryList() {
		return categoryList;
	}

	/**
	 * The probability of each category, in index order, for the space-separated text: the prior
	 * of the category's sample count times each word's add-one smoothed frequency in it, normalized.
	 */
	public double[] classifyPro(String text) {
		int n = categoryList.size();
		double[] logs = new double[n];
		double max = Double.NEGATIVE_INFINITY;
		String[] words = words(text);
		for (int c = 0; c < n; c++) {
			double log = Math.log((sampleCounts[c] + 1.0) / (sampleTotal + n));
			for (String word : words) {
				Integer count = wordCounts.get(c).get(word);
				log += Math.log(((count == null ? 0 : count) + 1.0) / (wordTotals[c] + vocabulary.size() + 1.0));
			}
			logs[c] = log;
			max = Math.max(max, log);
		}
		double sum = 0;
		double[] pro = new double[n];
		for (int c = 0; c < n; c++) {
			pro[c] = Math.exp(logs[c] - max);
			sum += pro[c];
		}
		for (int c = 0; c < n; c++)
			pro[c] /= sum;
		return pro;
	}

	private static String[] words(String text) {
		String trimmed = text.trim();
		return trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
	}
}
