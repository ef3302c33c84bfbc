package com.evrovan.wisdsugg.feeds.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Turns raw feature fields into sparse idx:val pairs. The index file has one "feature<TAB>idx"
 * line per feature; the meta file names the numeric features, one a line. A field "name:value"
 * whose name is numeric is indexed by its name and carries the value; any other field is indexed
 * as a whole and carries 1.
 */
public class FeatureSparseProcess {
  private HashMap<String, Integer> index_map = new HashMap<String, Integer>();
  private HashSet<String> numeric_set = new HashSet<String>();

  public static class FeatureValue {
    private int idx;
    private double val;
    private boolean ok;

    public FeatureValue(int idx, double val, boolean ok) {
      this.idx = idx;
      this.val = val;
      this.ok = ok;
    }

    /** false when a numeric feature's value is not a number. */
    public boolean isOk() {
      return ok;
    }

    public int getIdx() {
      return idx;
    }

    public double getVal() {
      return val;
    }
  }

  /**
   * Reads both files through the Hadoop file system, so they may be local or HDFS paths. An empty
   * meta file path means no numeric features.
   */
  public void load(String indexFileEncoding, String indexFilePath, String metaFilePath)
      throws IOException {
    for (String line : readLines(indexFilePath, indexFileEncoding)) {
      String[] tokens = line.split("\t");
      if (tokens.length == 2) {
        index_map.put(tokens[0], Integer.parseInt(tokens[1].trim()));
      }
    }
    if (metaFilePath.length() > 0) {
      for (String line : readLines(metaFilePath, indexFileEncoding)) {
        if (line.trim().length() > 0) {
          numeric_set.add(line.trim());
        }
      }
    }
  }

  private static List<String> readLines(String file, String encoding) throws IOException {
    Path path = new Path(file);
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        path.getFileSystem(new Configuration()).open(path), encoding));
    List<String> lines = new ArrayList<String>();
    for (String line; (line = reader.readLine()) != null;) {
      lines.add(line);
    }
    reader.close();
    return lines;
  }

  /** The feature's idx and val, or null when the index does not know it. */
  public FeatureValue index(String featureToken) {
    int pos = featureToken.lastIndexOf(":");
    if (pos > 0 && numeric_set.contains(featureToken.substring(0, pos))) {
      Integer idx = index_map.get(featureToken.substring(0, pos));
      if (idx == null) {
        return null;
      }
      try {
        return new FeatureValue(idx, Double.parseDouble(featureToken.substring(pos + 1)), true);
      } catch (NumberFormatException e) {
        return new FeatureValue(idx, 0, false);
      }
    }
    Integer idx = index_map.get(featureToken);
    return idx == null ? null : new FeatureValue(idx, 1, true);
  }
}
