package com.evrovan.wisdsugg.querylda.lda;

import java.util.List;

public class LDADataset {
  public Document[] docs; // documents of the dataset
  public int M; // number of documents
  public int V; // number of words

  public LDADataset() {
    M = 0;
    V = 0;
    docs = null;
  }

  /**
   * Slots stay null until the caller fills them.
   */
  public LDADataset(int M) {
    this.M = M;
    this.V = 0;
    docs = new Document[M];
  }

  /**
   * V is copied from Constants.V, so the model must be loaded before this runs.
   */
  public LDADataset(String str) {// for a single document
    M = 1;
    V = Constants.V;
    docs = new Document[M];

    Document doc = new Document(str);
    docs[0] = doc;

  }

  /**
   * Each list element must be a String, one per document.
   */
  public LDADataset(List list) {// for multiple documents
    M = list.size();
    V = Constants.V;
    docs = new Document[list.size()];
    for (int i = 0; i < list.size(); i++) {
      Document doc = new Document((String) list.get(i));
      docs[i] = doc;

    }
  }
}
