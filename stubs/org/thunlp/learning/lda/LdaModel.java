/*
 * Stand-in for the LdaModel of the org.thunlp.learning.lda library, which no registry serves: only
 * the members the jobs call, written from their callers. It reads its own plain text model of
 * topic counts per word (the README gives the format) and infers a document's topic distribution
 * by Gibbs sampling against the model's fixed word-topic probabilities.
 */
package org.thunlp.learning.lda;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LdaModel {
	/** Sampling sweeps of inference, and how many of the first are left out of the average. */
	private static final int SWEEPS = 60, BURN_IN = 20;

	private int numTopics, numTrainingIterations;
	private double alpha, beta;
	private Map<String, Integer> wordIds = new HashMap<String, Integer>();
	private List<long[]> counts = new ArrayList<long[]>(); // counts.get(word id)[topic]
	private long[] topicCounts; // words of each topic
	private long totalCount;
	private Random random = new Random();

	public void loadModel(String localPath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(localPath), "utf-8"));
		try {
			loadModelHdfs(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * First line "topics iterations alpha beta", then one line a word: the word, a tab, and its
	 * count in each topic, separated by spaces.
	 */
	public void loadModelHdfs(BufferedReader reader) throws IOException {
		String[] head = reader.readLine().trim().split("\\s+");
		numTopics = Integer.parseInt(head[0]);
		numTrainingIterations = Integer.parseInt(head[1]);
		alpha = Double.parseDouble(head[2]);
		beta = Double.parseDouble(head[3]);
		topicCounts = new long[numTopics];
		for (String line; (line = reader.readLine()) != null;) {
			if (line.trim().length() < 1)
				continue;
			int tab = line.indexOf('\t');
			String[] fields = line.substring(tab + 1).trim().split(" +");
			if (tab < 1 || fields.length != numTopics)
				throw new IOException("bad model line: " + line);
			long[] c = new long[numTopics];
			for (int z = 0; z < numTopics; z++) {
				c[z] = Long.parseLong(fields[z]);
				topicCounts[z] += c[z];
				totalCount += c[z];
			}
			wordIds.put(line.substring(0, tab), counts.size());
			counts.add(c);
		}
	}

	public int getNumWords() {
		return counts.size();
	}

	public int getNumTopics() {
		return numTopics;
	}

	public int getNumTrainingIterations() {
		return numTrainingIterations;
	}

	/** p(word | topic), smoothed by beta; an unknown word has a count of 0. */
	public double pwz(String word, int topic) {
		Integer id = wordIds.get(word);
		long c = id == null ? 0 : counts.get(id)[topic];
		return (c + beta) / (topicCounts[topic] + getNumWords() * beta);
	}

	/** p(topic), smoothed by alpha. */
	public double pz(int topic) {
		return (topicCounts[topic] + alpha) / (totalCount + numTopics * alpha);
	}

	/** p(word) = sum over topics of p(word | topic) p(topic). */
	public double pw(String word) {
		double p = 0;
		for (int z = 0; z < numTopics; z++)
			p += pwz(word, z) * pz(z);
		return p;
	}

	/** p(topic | word) by Bayes' rule. */
	public double pzw(int topic, String word) {
		return pwz(word, topic) * pz(topic) / pw(word);
	}

	public double[] pzw(String word) {
		double[] dist = new double[numTopics];
		pzw(word, dist);
		return dist;
	}

	/** Fills dist with p(topic | word) for every topic. */
	public void pzw(String word, double[] dist) {
		double sum = 0;
		for (int z = 0; z < numTopics; z++) {
			dist[z] = pwz(word, z) * pz(z);
			sum += dist[z];
		}
		for (int z = 0; z < numTopics; z++)
			dist[z] /= sum;
	}

	/**
	 * The topic distribution of a document, averaged over the sweeps after the burn-in. Unknown
	 * words are left out; a document with no known word gets the uniform distribution.
	 */
	public double[] inference(String[] words) {
		List<String> doc = knownWords(words);
		int n = doc.size();
		double[][] phi = new double[n][numTopics];
		for (int i = 0; i < n; i++)
			for (int z = 0; z < numTopics; z++)
				phi[i][z] = pwz(doc.get(i), z);
		int[] topic = new int[n];
		int[] nd = new int[numTopics];
		for (int i = 0; i < n; i++) {
			topic[i] = random.nextInt(numTopics);
			nd[topic[i]]++;
		}
		double[] theta = new double[numTopics];
		double[] p = new double[numTopics];
		for (int sweep = 0; sweep < SWEEPS; sweep++) {
			for (int i = 0; i < n; i++) {
				nd[topic[i]]--;
				double sum = 0;
				for (int z = 0; z < numTopics; z++) {
					sum += phi[i][z] * (nd[z] + alpha);
					p[z] = sum;
				}
				double u = random.nextDouble() * sum;
				int z = 0;
				while (z < numTopics - 1 && p[z] <= u)
					z++;
				topic[i] = z;
				nd[z]++;
			}
			if (sweep >= BURN_IN)
				for (int z = 0; z < numTopics; z++)
					theta[z] += (nd[z] + alpha) / (n + numTopics * alpha) / (SWEEPS - BURN_IN);
		}
		return theta;
	}

	/**
	 * Without sampling: each known word adds its p(topic | word) to the topic counts, which are
	 * then smoothed by alpha and normalised.
	 */
	public double[] inferenceFast(String[] words) {
		List<String> doc = knownWords(words);
		double[] theta = new double[numTopics];
		double[] dist = new double[numTopics];
		for (String w : doc) {
			pzw(w, dist);
			for (int z = 0; z < numTopics; z++)
				theta[z] += dist[z];
		}
		for (int z = 0; z < numTopics; z++)
			theta[z] = (theta[z] + alpha) / (doc.size() + numTopics * alpha);
		return theta;
	}

	private List<String> knownWords(String[] words) {
		List<String> doc = new ArrayList<String>();
		for (String w : words)
			if (wordIds.containsKey(w))
				doc.add(w);
		return doc;
	}
}
