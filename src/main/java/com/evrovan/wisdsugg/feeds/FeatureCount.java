/*
 * Counts labelled records per mid with a MapReduce job over tab-separated input. FeatureMapper
 * keys every GBK-decoded line by its second field and passes the whole line as the value. run
 * installs FeatureReducer, which emits the total, label-1 and other-label counts for each mid.
 * MultipleOutputsFeatureReducer instead keeps one record per mid, preferring a label-1 record,
 * writes it under a directory named by the record's fourth field, and totals labels per product
 * into counters in cleanup.
 */
package com.evrovan.wisdsugg.feeds;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FeatureCount extends Configured implements Tool {
  private static class FeatureMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    /**
     * Fixed charset with no configuration key.
     */
    private static String encoding = "GBK";

    public void map(Object key, Text value, Context context) {
      try {
        String line = new String(value.getBytes(), 0, value.getLength(), encoding);

        int milen = 4;
        // Lines under four characters are dropped; lines with fewer than four tab fields throw on
        // the token reads and are discarded silently by the empty catch.
        if (line == null || line.length() < milen) {
          return;
        }

        String[] tokens = line.split("\t");
        int i = 0;
        // Skips the label field; the label still reaches the reducer because the whole line is
        // emitted as the value.
        i++;
        String mid = tokens[i++];
        String docid = tokens[i++];
        String product = tokens[i++];

        String key_str = new StringBuilder(mid).toString();

        keyText.set(key_str);
        valueText.set(line);
        context.write(keyText, valueText);
      } catch (Exception e) {
      }
    }
  }


  public static class FeatureReducer extends Reducer<Text, Text, Text, Text> {
    private static String encoding = "GBK";

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
      int total_num = 0;
      int pos_num = 0;
      int neg_num = 0;

      for (Text v : values) {
        String line = v.toString();
        String[] tokens = line.split("\t");
        int i = 0;
        String label = tokens[i++];
        if (label.equals("1")) {
          pos_num++;
        }
        else {
          neg_num++;
        }
        total_num++;
      }

      StringBuffer val = new StringBuffer().append(total_num).append("\t").
          append(pos_num).append("\t").append(neg_num);

      context.write(key, new Text(val.toString()));
    }
  }

  /**
   * Per-product label totals accumulated by MultipleOutputsFeatureReducer.write.
   */
  static class CountItem {
    public int positive_num;
    public int negative_num;
  }

  public static class MultipleOutputsFeatureReducer
      extends Reducer<Text, Text, Text, Text> {
    private MultipleOutputs<Text, Text> multipleOutputs;
    private static String encoding = "GBK";
    private HashMap<String, CountItem> count_map;

    protected void setup(Context context) throws IOException, InterruptedException {
      multipleOutputs = new MultipleOutputs(context);
      count_map = new HashMap<String, CountItem>();
    }

    /**
     * Reads the label from field 0 and the product from field 3, skipping mid and docid; it writes
     * the line unchanged to product/part and counts it. Records with an empty product are neither
     * written nor counted.
     */
    private void write(Text val) throws IOException, InterruptedException {
      String line = val.toString();
      String[] tokens = line.split("\t");
      int i = 0;
      String label = tokens[i++];
      i++;
      i++;

      String product = tokens[i++];
      if (!product.equals("")) {
        multipleOutputs.write(val, new Text(), product + "/part");
        CountItem c_item = count_map.get(product);
        if (c_item == null) {
          c_item = new CountItem();
          c_item.positive_num = 0;
          c_item.negative_num = 0;
          count_map.put(product, c_item);
        }

        if (label.equals("1")) {
          c_item.positive_num++;
        }
        else {
          c_item.negative_num++;
        }
      }
    }

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      // Keeps the first label-1 record of a mid and ignores the rest; if none appears, the last
      // record iterated is written instead. The loop still drains the remaining values after a
      // match.
      boolean find_positive = false;
      Text last_text = null;
      for (Text v : values) {
        if (find_positive) {
          continue;
        }
        String line = v.toString();
        String[] tokens = line.split("\t");
        int i = 0;
        String label = tokens[i++];
        if (label.equals("1")) {
          write(v);
          find_positive = true;
        }
        // Hadoop may reuse one Text instance for all values, so last_text reflects the most recent
        // value read.
        last_text = v;
      }

      if (!find_positive) {
        write(last_text);
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      Iterator<Map.Entry<String, CountItem>> iterator = count_map.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, CountItem> entry = iterator.next();
        String key = entry.getKey();
        CountItem val = entry.getValue();
        // increment adds this task's totals, and the job-wide counter sums them over all tasks.
        Counter counter = context.getCounter("User Defined Counters", key + "_positive");
        counter.increment(val.positive_num);

        Counter counter_neg = context.getCounter("User Defined Counters", key + "_negative");
        counter_neg.increment(val.negative_num);
      }
      multipleOutputs.close();
    }
  }


  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new FeatureCount(), args);
    System.exit(ret);
  }

  /**
   * Arguments are the output directory, the reducer count, a compression flag where 1 turns on LZO
   * output, then the input paths. No partitioner is set, so mids are spread by the default hash
   * partitioning.
   */
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    int i = 0;
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);
    int is_commpress = Integer.parseInt(args[i++]);
    if (is_commpress == 1) {
      conf.setBoolean("mapred.output.compress", true);
      conf.setClass("mapred.output.compression.codec", LzopCodec.class, CompressionCodec.class);
    }

    Job job = new Job(conf);
    job.setJobName("FeatureCount");
    job.setJarByClass(FeatureCount.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setReducerClass(FeatureReducer.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setNumReduceTasks(reduceNum);

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    for (; i < args.length; i++) {
      MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, FeatureMapper.class);
    }

    Path outputPath = new Path(outputDir);
    TextOutputFormat.setOutputPath(job, outputPath);

    boolean succeed = job.waitForCompletion(true);

    System.err.println("output: " + outputDir);
    // Returns 0 on success and 2 on failure.
    return succeed ? 0 : 2;
  }
}
