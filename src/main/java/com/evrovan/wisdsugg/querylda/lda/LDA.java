/*
 * Loads a word-to-id map and a topic-count model from files, then infers topic weights for
 * space-separated word strings. init must run first: setWordmap fills word2id, and setModel turns
 * the model's counts into smoothed per-word topic probabilities, sets Constants.V and hands them
 * to a new Inferencer. ldaPredict and ldaPredictAll map words to ids with getLDAInput and run
 * Inferencer.inference. They then normalise the resulting theta map, either into a ranked
 * tab-joined string or a dense list of K weights.
 */
package com.evrovan.wisdsugg.querylda.lda;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LDA {

  Inferencer inferencer;
  /**
   * Model from the latest prediction call.
   */
  Model newModel;

  /**
   * Word to id from the wordmap file; an id indexes the model's lines in load order.
   */
  HashMap<String, Integer> word2id = new HashMap<String, Integer>();

  public void setWordmap(String wordmapFilePath) {
    try {
      System.err.println("Init LDA setWordmap ...");
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(wordmapFilePath), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines must hold an id and a word separated by whitespace; any other field count is
        // skipped, and a repeated word keeps the last id read.
        String[] split = line.split("\\s+");
        if (split.length == 2) {
          word2id.put(split[1], Integer.parseInt(split[0]));
        }
      }
      reader.close();
      System.err.println("Init LDA setWordmap end size=" + word2id.size());
    } catch (IOException e) {
      e.printStackTrace();
      System.out.println("read wordMap fail");
      System.exit(-1);
    }
  }

  public void setModel(String modelFilePath) {
    // One map per model line, from topic index to probability; the list position, not the line's
    // leading number, is the word id used in sampling.
    List phivk = new ArrayList();  
    // Total count per topic over all words, used in the smoothing denominator.
    int[] vkSum = new int[Constants.K];
    double[] phikDefault = new double[Constants.K];

    inferencer = new Inferencer();

    String line = new String();

    System.err.println("Init LDA setModel ...");
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(modelFilePath), "UTF-8"))) {
      while ((line = reader.readLine()) != null) {
        String trim = line.trim();
        int length = trim.length();
        int i = 0;
        StringBuilder wordIndexStr = new StringBuilder();
        while (i < length) {
          char curChar = trim.charAt(i);
          if ((curChar >= '0') && (curChar <= '9')) {
            i++;
            wordIndexStr.append(curChar);
          } else {
            break;
          }
        }
        // The leading number is parsed but not kept, so every line must begin with digits for this
        // to succeed.
        Integer.parseInt(wordIndexStr.toString());
         Map phiv = new HashMap();
         
        // Reads topic and count as digit runs split by any non-digit characters: "7 3:12 5:4"
        // gives topic 3 with count 12 and topic 5 with count 4.
        while (i < length) {
          StringBuilder topicStr = new StringBuilder();
          StringBuilder countStr = new StringBuilder();
          while ((i < length)
              && ((trim.charAt(i) < '0') || (trim.charAt(i) > '9'))) {
            i++;
          }
          while ((i < length) && (trim.charAt(i) >= '0')
              && (trim.charAt(i) <= '9')) {
            topicStr.append(trim.charAt(i));
            i++;
          }
          while ((i < length)
              && ((trim.charAt(i) < '0') || (trim.charAt(i) > '9'))) {
            i++;
          }
          while ((i < length) && (trim.charAt(i) >= '0')
              && (trim.charAt(i) <= '9')) {
            countStr.append(trim.charAt(i));
            i++;
          }
          int topicIndex = Integer.parseInt(topicStr.toString());
          int count = Integer.parseInt(countStr.toString());
          phiv.put(topicIndex, (double) count);
          vkSum[topicIndex] += count;
        }
        phivk.add(phiv);
      }
      System.err.println("Init LDA setModel read end...");
      Constants.V = phivk.size();
      for (int i = 0; i < phivk.size(); i++) {
        Set entrySet =((Map) phivk.get(i)).entrySet();
        Iterator ite = entrySet.iterator();
        while(ite.hasNext()){
          Map.Entry entry = (Map.Entry) ite.next();
          // phi = (count + beta) / (topic total + V * beta); with count 12, topic total 100 and V
          // = 1000 this is (12 + 0.01) / 110 ≈ 0.109.
          entry.setValue(((Double) entry.getValue() + Constants.beta) / (vkSum[(Integer) entry.getKey()] + Constants.V * Constants.beta));  
        }
      }
      
      for(int j=0;j<Constants.K;j++){
        // The same formula with a zero count, used for words never seen under topic j; with topic
        // total 100 and V = 1000 it is 0.01 / 110.
        phikDefault[j] = Constants.beta / (vkSum[j] + phivk.size() * Constants.beta);
      }

      System.err.println("Init LDA setModel size=" + phivk.size());

      inferencer.init(phivk,phikDefault);
      System.err.println("Init LDA setModel int infer");

    } catch (IOException e) {
      e.printStackTrace();
      System.out.println("read model failed");
      System.exit(-1);
    }

  }

  /**
   * Keeps only words found in word2id and joins their ids with spaces. For example, "a b c" with
   * a→5 and c→9 gives "5 9". Returns null for blank input and an empty string when no word is
   * known.
   */
  public String getLDAInput(String segment) {
    if (segment == null || segment.trim().length() == 0) {
      return null;
    }
    String seg = segment.trim();
    StringBuilder sb = new StringBuilder();
    for (String word : seg.split(" ")) {
      if (word2id.containsKey(word)) {
        sb.append(word2id.get(word));
        sb.append(" ");
      }
    }
    return sb.toString().trim();
  }

  public boolean init(String wordmapFilePath, String modelFilePath) {
    System.err.println("Init LDA...");
    setWordmap(wordmapFilePath);
    // The wordmap loads before the model; both loaders exit the process on a read failure, so true
    // is the only value returned.
    setModel(modelFilePath);
    return true;
  }

  public String ldaPredict(String str) {
    if (str == null || str.length() == 0) {
      return null;
    }
    String ldaInput = getLDAInput(str);
    // Returns null when no word maps to an id, so inference is never given an empty document.
    if (ldaInput == null || ldaInput.length() == 0) {
      return null;
    }
    newModel = inferencer.inference(ldaInput);
    List list = getTheta(newModel.thetaList);
    return (String) list.get(0);
  }

  public ArrayList<Double> ldaPredictAll(String str) {
    if (str == null || str.length() == 0) {
      return null;
    }
    String ldaInput = getLDAInput(str);
    if (ldaInput == null || ldaInput.length() == 0) {
      return null;
    }
    // Uses inference rather than inferenceAll, so the sparse theta map is normalised here.
    newModel = inferencer.inference(ldaInput);
    return getThetaList(newModel.thetaList);
  }

  public ArrayList<Double> getThetaList(List thetaList) {
    ArrayList<Double> list = new ArrayList<Double>();
    for (int j = 0; j < 1; j++) {// 1 = thetaList.size()
      Map theta = (Map) thetaList.get(j);
      double sum = 0;
      Set keySet = theta.keySet();
      Iterator ite = keySet.iterator();
      while(ite.hasNext()){
        Integer k = (Integer) ite.next();
        sum+=(Double) theta.get(k);
      }
      
      Iterator ite1 = keySet.iterator();      
      while(ite1.hasNext()){
        Integer k = (Integer) ite1.next();
        // Rescales in place so the weights sum to 1, which also changes the map held by the model:
        // {3: 0.04, 5: 0.01} becomes {3: 0.8, 5: 0.2}.
        theta.put(k, (Double) theta.get(k) / sum);
      }

      // Expands to K entries, with 0.0 for topics absent from the map.
      for (int i = 0; i < Constants.K; i++) {
        if (theta.containsKey(i)) {
          list.add((Double) theta.get(i));
        } else {
          list.add(0.0);
        }
      }
    }
    return list;
  }
  public List getTheta(List thetaList) {
    List list = new ArrayList();
    for (int j = 0; j < thetaList.size(); j++) {
      Map theta = (Map) thetaList.get(j);
      double sum = 0;
      Set keySet = theta.keySet();
      Iterator ite = keySet.iterator();
      while(ite.hasNext()){
        Integer k = (Integer) ite.next();
        sum+=(Double) theta.get(k);
      }
      
      Iterator ite1 = keySet.iterator();      
      while(ite1.hasNext()){
        Integer k = (Integer) ite1.next();
        theta.put(k, (Double) theta.get(k) / sum);
        
      }
      list.add(rankMap(theta));

    }
    return list;
  }

  /**
   * Orders topics with Pair's compareTo and writes each as "topic probability", with entries
   * joined by tabs.
   */
  public String rankMap(Map theta) {
    StringBuilder sb = new StringBuilder();
    List topicProbsList = new ArrayList<Pair>();
    Set keySet = theta.keySet();
    Iterator ite = keySet.iterator();
    while(ite.hasNext()){
      Integer k = (Integer) ite.next();
      Pair p = new Pair(k, (Comparable) theta.get(k));
      topicProbsList.add(p);
    }
    Collections.sort(topicProbsList);
    for (int i = 0; i < topicProbsList.size(); i++) {
      Pair p = (Pair) topicProbsList.get(i);
      if (i != 0) {
        sb.append("\t");
      }
      sb.append(p.first + " " + p.second);
    }
    return sb.toString();

  }

  public static void main(String[] args) throws IOException {
    LDA lda = new LDA();
    String wordmapFilePath = args[0];
    String modelFilePath = args[1];
    String docPath = args[2];

    lda.init(wordmapFilePath, modelFilePath);
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(docPath), "UTF-8"));

    String str;
    // Each line should already be space-separated words; a line with no known word prints null.
    while ((str = reader.readLine()) != null) {
      System.out.println(lda.ldaPredict(str));
    }

  }

}
