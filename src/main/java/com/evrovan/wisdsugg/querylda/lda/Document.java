package com.evrovan.wisdsugg.querylda.lda;

/**
 * One document of word ids, made from a line of decimal ids separated by single spaces (the form
 * LDA.getLDAInput gives).
 */
public class Document {
  public int[] words; // word ids in line order
  public int length; // number of words

  public Document(String str) {
    String[] ids = str.split(" ");
    length = ids.length;
    words = new int[length];
    for (int i = 0; i < length; i++) {
      words[i] = Integer.parseInt(ids[i]);
    }
  }
}
