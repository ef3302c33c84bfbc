/*
 * Loads the model with LdaModel.loadModel and prints its sizes and the four probability lookups
 * for one word and topic. It then prints pzw(word) topic vectors tab-separated, one line per word.
 * Word pairs are compared by the cosine of their pzw vectors, and small word arrays by the cosine
 * of their inference and inferenceFast results. Any exception is printed and main returns
 * normally.
 */
package com.evrovan.wisdsugg.lda;

import org.thunlp.learning.lda.LdaModel;
import org.thunlp.learning.lda.Similarity;

/**
 * Manual check of a trained model read from the local path in args[0]. It prints model sizes, the
 * probabilities for "下载" on topic 0, topic distributions of single words, and cosine similarities
 * of word and document topic vectors.
 */
public class LdaSimTest {

	public static void main(String[] args) {
		try{
			LdaModel model = new LdaModel();
			model.loadModel(args[0]);
			
			int numWords = model.getNumWords();
			int numTopics = model.getNumTopics();
			int numTrainingIterations=model.getNumTrainingIterations();
			System.out.println("numWords:\t"+numWords);
			System.out.println("numTopics:\t"+numTopics);
			System.out.println("numTrainingIterations:\t"+numTrainingIterations);
			String word = "下载";
			double p = model.pwz(word, 0);
			System.out.println("pwz:\t"+p);
			p = model.pzw(0, word);
			System.out.println("pzw:\t"+p);
			p = model.pz(0);
			System.out.println("pz:\t"+p);
			p = model.pw(word);
			System.out.println("pw:\t"+p);
			
			double[] dist = model.pzw(word);
			// The result of this two-argument call is not used, and dist is replaced on the next
			// line.
			model.pzw(word, dist);
			dist = model.pzw("搜狐");
			for(int zi=0; zi < dist.length; ++zi) {
				System.out.print(dist[zi]+"\t");
			}
			System.out.println();
			dist = model.pzw("贴吧");
			for(int zi=0; zi < dist.length; ++zi) {
				System.out.print(dist[zi]+"\t");
			}
			System.out.println();
			// The printed labels do not always name the two words being compared, so match each
			// result to the code by its order of output.
			double sim = Similarity.CosineSimilarity(model.pzw("私人"), model.pzw("订制"));
			System.out.println("搜狐 搜狗 sim:\t"+sim);
			sim = Similarity.CosineSimilarity(model.pzw("甲方"), model.pzw("乙方"));
			System.out.println("百度 知道 sim:\t"+sim);
			sim = Similarity.CosineSimilarity(model.pzw("天气"), model.pzw("预报"));
			System.out.println("天气 预报 sim:\t"+sim);
			sim = Similarity.CosineSimilarity(model.pzw("百度"), model.pzw("baidu"));
			System.out.println("百度 baidu sim:\t"+sim);
			
			String[] doc1 = {"人力","资源"};
			String[] doc2 = {"社会","保障"};
			String[] doc3 = {"１６３"};
			
			// Each document pair is compared twice, once with inference and once with
			// inferenceFast, so the two methods' similarities are printed next to each other.
			sim = Similarity.CosineSimilarity(model.inference(doc1), model.inference(doc2));
			System.out.println("sim:\t"+sim);
			sim = Similarity.CosineSimilarity(model.inferenceFast(doc1), model.inferenceFast(doc2));
			System.out.println("sim_fast:\t"+sim);
			
			sim = Similarity.CosineSimilarity(model.inference(doc2), model.inference(doc3));
			System.out.println("sim:\t"+sim);
			sim = Similarity.CosineSimilarity(model.inferenceFast(doc2), model.inferenceFast(doc3));
			System.out.println("sim_fast:\t"+sim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
