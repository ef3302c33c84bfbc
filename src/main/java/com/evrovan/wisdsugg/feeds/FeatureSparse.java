/*
 * Map-only job that rewrites each feature line into sparse idx:val form keyed by its label. setup
 * loads a FeatureSparseProcess from the configured index and meta files. map looks up every field
 * after the fourth through it and keeps only the entries it reports as valid. With zero reduce
 * tasks, map output goes straight to TextOutputFormat, giving tab-separated lines of label, mid,
 * docid, product and the idx:val pairs.
 */
package com.evrovan.wisdsugg.feeds;

import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.wisdsugg.feeds.process.FeatureSparseProcess;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

// 将特征名转换为稀疏的 idx:val 形式，以label为key输出
public class FeatureSparse extends Configured implements Tool {
  private static String default_encoding = "utf-8";

  private static class FeatureMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    /**
     * Loaded once per map task in setup and then used by every map call of that task.
     */
    FeatureSparseProcess process = null;
    private static String encoding;
    private int start_idx;

    protected void setup(Context context) throws IOException,
        InterruptedException {
      encoding = context.getConfiguration().get("m_encoding", default_encoding);
      String feature_index_file = context.getConfiguration().get(
          "feature_index_file", "");
      String feature_index_file_encoding = context.getConfiguration().get(
          "feature_index_file_encoding", default_encoding);
      String feature_meta_file = context.getConfiguration().get(
          "feature_meta_file", "");
      start_idx = context.getConfiguration().getInt("start_idx", 4);

      process = new FeatureSparseProcess();
      process.load(feature_index_file_encoding, feature_index_file,
          feature_meta_file);
    }

    public void map(Object key, Text value, Context context) {
      try {
        String line = new String(value.getBytes(), 0, value.getLength(),
            encoding);
        // start_idx serves only as a minimum length: lines of start_idx characters or fewer (4 by
        // default) are skipped, while feature fields are always taken from the fifth field onward.
        if ((line == null) || ((line.length() <= start_idx))) {
          return;
        }
        StringBuffer sb = new StringBuffer();
        // A line with fewer than four fields throws on the reads below, and the empty catch drops
        // it.
        String[] tokens = line.split("\t");
        int i = 0;
        String label = tokens[i++];
        String mid = tokens[i++];
        String docid = tokens[i++];
        String product = tokens[i++];
        sb.append(mid).append("\t").append(docid).append("\t").append(product);

        // Names that yield null, or a value whose isOk() is false, are dropped, so an output line
        // may carry no pairs at all.
        while (i < tokens.length) {
          String feature_name = tokens[i++];
          FeatureSparseProcess.FeatureValue feature_value = process.index(feature_name);
          if (feature_value != null && feature_value.isOk()) {
            sb.append("\t").append(feature_value.getIdx()).append(":")
                .append(feature_value.getVal());
          }
        }
        keyText.set(label);
        valueText.set(sb.toString());

        context.write(keyText, valueText);
      } catch (Exception e) {
      }
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new FeatureSparse(), args);
    System.exit(ret);
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    int i = 0;
    // Arguments are the output directory followed by the input paths. Each setting is read and
    // printed here, and the mapper rereads it from the configuration itself.
    String outputDir = args[i++];

    String encode = conf.get("m_encoding", default_encoding);
    System.out.println("input encoding : " + encode);

    boolean lzo = conf.getBoolean("m_lzo", false);
    System.out.println("lzo:" + lzo);

    String feature_index_file = conf.get("feature_index_file", "");
    System.out.println("feature_index_file : " + feature_index_file);

    String feature_index_file_encoding = conf.get(
        "feature_index_file_encoding", default_encoding);
    System.out.println("feature_index_file_encoding : "
        + feature_index_file_encoding);

    String feature_meta_file = conf.get("feature_meta_file", "");
    System.out.println("feature_meta_file : " + feature_meta_file);

    int start_idx = conf.getInt("start_idx", 4);
    System.out.println("start_idx : " + start_idx);

    if (lzo) {
      conf.setBoolean("mapred.output.compress", true);
      conf.setClass("mapred.output.compression.codec", LzopCodec.class,
          CompressionCodec.class);
    }

    Job job = new Job(conf);
    job.setJobName("FeatureSparse");

    job.setJarByClass(FeatureSparse.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    // With no reducers, records are written as each map task reads them and are never grouped or
    // sorted by label.
    job.setNumReduceTasks(0);

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    for (; i < args.length; i++) {
      MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class,
          FeatureMapper.class);
    }

    Path outputPath = new Path(outputDir);
    TextOutputFormat.setOutputPath(job, outputPath);
    boolean succeed = job.waitForCompletion(true);

    System.err.println("output: " + outputDir);
    return succeed ? 0 : 2;
  }
}
