/*
 * Shared LDA settings: K topics, priors alpha and beta, and niters sampling sweeps per inference.
 */
package com.evrovan.wisdsugg.querylda.lda;

public class Constants {
  // for load file
  public static final long BUFFER_SIZE_LONG = 1000000L;
  public static final short BUFFER_SIZE_SHORT = 512;

  // for model
  public static final int MODEL_STATUS_UNKNOWN = 0;
  public static final int MODEL_STATUS_EST = 1;
  public static final int MODEL_STATUS_ESTC = 2;
  public static final int MODEL_STATUS_INF = 3;

  /**
   * Topic count.
   */
  public static final int K = 1000;
  public static final double alpha = 0.05;
  public static final double beta = 0.01;
  public static final int niters = 20;
  public static final int liter = 1000;
  public static final int savestep = 10;
  public static final String modelName = "";
  // dir and file names
  public static final String dir = "./";

  /**
   * Mutable. LDA.setModel sets it to the model's line count, and the single-document LDADataset
   * constructor copies it, so the model must load first.
   */
  public static int V = 0;

  public static String wordSize = "1M";
}
