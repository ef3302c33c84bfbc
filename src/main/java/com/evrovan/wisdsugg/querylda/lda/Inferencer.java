/*
 * Estimates topic mixtures for new documents by Gibbs sampling against a fixed trained model. init
 * builds trnModel from per-word topic probabilities and per-topic defaults. inference and
 * inferenceAll each build a fresh Model, store it in newModel and run niters sweeps of
 * infSampling, which reads and updates that stored model. inference returns sparse per-document
 * theta maps, while inferenceAll returns one flat list of weights.
 */
package com.evrovan.wisdsugg.querylda.lda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inferencer {

  public Model trnModel;

  /**
   * Set by each inference call before sampling; infSampling reads it, so one Inferencer cannot
   * serve two inferences at once.
   */
  private Model newModel;
  
  public boolean init(List phivk,double [] phikDefault) {
    trnModel = new Model();
    return trnModel.initEstimatedModel(phivk,phikDefault);
  }

  public Model inference(LDADataset newData) {
    Model newModel = new Model();
    newModel.initNewModel(newData, trnModel);
    this.newModel = newModel;

    int topic = 0;
    newModel.liter = 1;
    while (newModel.liter <= Constants.niters) {

      for (int m = 0; m < newModel.M; ++m) {
        for (int n = 0; n < newModel.data.docs[m].length; ++n) {
          // sample a topic for each word
          topic = infSampling(m, n);
          // infSampling has already moved the word's count in nd; this keeps z in step with it.
          if (topic != ((Integer) newModel.z[m].get(n)).intValue()) {
            newModel.z[m].set(n, topic);
          }
        } // end for each word
      } // end for each document
      newModel.liter++;
    }

    for (int m = 0; m < newModel.M; ++m) {
      Map theta = new HashMap();
      for (int k = 0; k < Constants.K; ++k) {
        if (newModel.nd[m][k] != 0) {
          // Smoothed share of topic k: for 4 words with 3 on k, (3 + 0.05) / (4 + 1000 * 0.05) =
          // 3.05 / 54 ≈ 0.056. Topics with no words are left out of the map.
          Double thetaMK = (newModel.nd[m][k] + Constants.alpha) / (newModel.data.docs[m].length + Constants.K * Constants.alpha);
          theta.put(k, thetaMK);
        }
      }
      newModel.thetaList.add(theta);
    }
    // The loop exits with liter one past niters; stepping back leaves it equal to the number of
    // sweeps run.
    newModel.liter--;
    return this.newModel;
  }

  public ArrayList<Double> inferenceAll(LDADataset newData) {
    Model newModel = new Model();
    newModel.initNewModel(newData, trnModel);
    this.newModel = newModel;

    int topic = 0;
    newModel.liter = 1;
    while (newModel.liter <= Constants.niters) {

      for (int m = 0; m < newModel.M; ++m) {
        for (int n = 0; n < newModel.data.docs[m].length; ++n) {
          // sample a topic for each word
          topic = infSampling(m, n);
          if (topic != ((Integer) newModel.z[m].get(n)).intValue()) {
            newModel.z[m].set(n, topic);
          }
        } // end for each word
      } // end for each document
      newModel.liter++;
    }
    // Holds K entries per document, back to back; topics with no assigned words get 0.0 rather
    // than the alpha-smoothed value.
    ArrayList<Double> theta = new ArrayList<Double>(Constants.K);
    for (int m = 0; m < newModel.M; ++m) {
      for (int k = 0; k < Constants.K; ++k) {
        if (newModel.nd[m][k] != 0) {
          Double thetaMK = (newModel.nd[m][k] + Constants.alpha) / (newModel.data.docs[m].length + Constants.K * Constants.alpha);
          theta.add(thetaMK);
        } else {
          theta.add(0.0);
        }
      }
    }
    return theta;
  }

  public Model inference(String str) {
    LDADataset dataset = new LDADataset(str);
    return inference(dataset);
  }

  public ArrayList<Double> inferenceAll(String str) {
    LDADataset dataset = new LDADataset(str);
    return inferenceAll(dataset);
  }

  protected int infSampling(int m, int n) {
    int topic = ((Integer) newModel.z[m].get(n)).intValue();
    int _w = newModel.data.docs[m].words[n];
    // Removes the word's current assignment so it is not counted when weighing its own new topic;
    // nd[m] must match z[m] on entry.
    newModel.nd[m][topic] -= 1;

    for (int k = 0; k < newModel.K; k++) {
      // fall back to the topic's default probability for unseen word/topic pairs
      double phi = trnModel.phikDefault[k];  
      if (((Map) trnModel.phivk.get(_w)).containsKey(k)){
       phi = (Double) ((Map) trnModel.phivk.get(_w)).get(k);
      }
      newModel.p[k] =  phi * (newModel.nd[m][k] + Constants.alpha);
    }

    // Turns p into running totals, so p[k] is the weight of topics 0 through k.
    for (int k = 1; k < newModel.K; ++k) {
      newModel.p[k] += newModel.p[k - 1];
    }

    // Draws u uniformly below the total; the first topic whose running total exceeds u wins. For
    // example, weights 1 and 3 give totals 1 and 4, and u = 2.5 selects topic 1.
    double u = Math.random() * newModel.p[Constants.K - 1];

    for (topic = 0; topic < newModel.K; ++topic) {
      if (newModel.p[topic] > u) {
        break;
      }
    }

    newModel.nd[m][topic] += 1;

    return topic;
  }

}
