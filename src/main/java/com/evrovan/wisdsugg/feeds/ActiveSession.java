/*
 * Groups tab-separated click records into per-user sessions with a MapReduce job, and writes one
 * line per session under a directory named after the product. FeatureMapper rekeys each record by
 * product, mid and timestamp. FormatPartitioner hashes only product and mid, so one reducer
 * receives all keys of a pair. The reducer starts a new session when the pair changes or when the
 * gap since the previous timestamp exceeds session_time. Reducer state (the previous key and the
 * open session) carries across reduce calls and is flushed once more in cleanup, which also
 * publishes per-product maxima as counters; run then removes the default part-r files and copies
 * the counters into counter.txt.
 */
package com.evrovan.wisdsugg.feeds;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ActiveSession extends Configured implements Tool {
  private static String default_encoding = "utf-8";
  /**
   * Session gap in seconds when session_time is not configured; it is compared directly with
   * differences of the timestamp field, so both must use the same unit.
   */
  private static long default_session_time = 1800;  //30min

  private static class FeatureMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    private static String encoding;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      encoding = context.getConfiguration().get("m_encoding", default_encoding);
    }

    public void map(Object key, Text value, Context context) {
      try {
        // Decodes only the first getLength bytes, because the Text backing array can be longer
        // than the valid data.
        String line = new String(value.getBytes(), 0, value.getLength(), encoding);

        int milen = 5;
        // Lines under five characters are dropped; a line with fewer than five tab fields throws
        // on the token reads below, and the catch prints the trace and skips it.
        if (line == null || line.length() < milen) {
          return;
        }
        String[] tokens = line.split("\t");
        int i = 0;
        String label = tokens[i++];
        String mid = tokens[i++];
        String docid = tokens[i++];
        String timestamp = tokens[i++];
        String product = tokens[i++];

        // Example: label 1, mid u7, docid d9, timestamp 1000, product news gives key
        // "news\tu7\t1000" and value "1:d9".
        String key_str = new StringBuilder(product).append("\t").append(mid).append("\t").append(timestamp).toString();
        StringBuffer value_str = new StringBuffer();
        value_str.append(label).append(":").append(docid);

        keyText.set(key_str);
        valueText.set(value_str.toString());
        context.write(keyText, valueText);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static class FormatPartitioner extends
      Partitioner<Text, Object> {
    @Override
    public int
    getPartition(Text key, Object val, int numPartitions) {
      // Drops the last tab field, the timestamp, so "news\tu7\t1000" hashes as "news\tu7" and
      // every key of one product and mid pair lands in the same partition, which the reducer's
      // session tracking depends on.
      String line = key.toString();
      int idx = line.lastIndexOf("\t");
      String new_key = null;
      if (idx != -1) {
        new_key = line.substring(0, idx);
      }
      HashPartitioner<Text, Text> p = new HashPartitioner<Text, Text>();
      return p.getPartition(new Text(new_key), new Text(), numPartitions);

    }
  }

  /**
   * Per-product maxima over all sessions flushed by one reducer task: session length, label-0
   * count and label-1 count.
   */
  static class CountItem {
    public int session_all_num;
    public int session_neg_num;
    public int session_pos_num;
  }

  public static class MultipleOutputsFeatureReducer
      extends Reducer<Text, Text, Text, Text> {
    private MultipleOutputs<Text, Text> multipleOutputs;
    private static String encoding;
    /**
     * Maps product to its maxima; write fills it and cleanup turns it into counters.
     */
    private HashMap<String, CountItem> count_map;
    private static long session_time;
    /**
     * Key and timestamp from the previous reduce call, kept across calls to detect session
     * boundaries.
     */
    private LastItem last_item;
    /**
     * Entries of the session currently being built, emptied by write after each flush.
     */
    private SuffixItem suffix_item;

    class LastItem {
      long timestamp;
      String key = "";

      public LastItem() {
        timestamp = 0;
      }

      /**
       * Returns true when the incoming key closes the current session: false on the first call
       * (empty key, zero timestamp), true when product and mid differ, otherwise true only if the
       * gap exceeds session_time. With session_time 1800 and a stored 1000, a timestamp of 2801
       * starts a new session and 2800 does not. Because reduce stores every new timestamp, the gap
       * is measured from the previous record, not from the session start.
       */
      public boolean next(String key, long timestamp) {
        if (this.key.equals("") && this.timestamp == 0) {
          return false;
        }
        if (!this.key.equals(key)) {
          return true;
        }
        if (timestamp > (this.timestamp + session_time)) {
          return true;
        }
        else {
          return false;
        }
      }

      public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
      }

      public void setKey(String key) {
        this.key = key;
      }

      public long getTimestamp() {
        return this.timestamp;
      }

      public String getKey() {
        return this.key;
      }
    }

    class SuffixItem {
      private ArrayList<String> session_list = new ArrayList<String>();
      private int pos_num;
      private int neg_num = 0;

      public SuffixItem() {
        pos_num = 0;
      }

      public void clear() {
        session_list.clear();
        pos_num = 0;
        neg_num = 0;
      }

      /**
       * Raises each maximum in the product's CountItem to this session's value when larger, so the
       * three maxima may come from different sessions.
       */
      public void update(CountItem c_item) {

        if (session_list.size() > c_item.session_all_num) {
          c_item.session_all_num = session_list.size();
        }
        if (neg_num > c_item.session_neg_num) {
          c_item.session_neg_num = neg_num;
        }
        if (pos_num > c_item.session_pos_num) {
          c_item.session_pos_num = pos_num;
        }

      }

      /**
       * Produces "\t<size>\t<pos>\t<neg>" followed by every stored entry, each prefixed by a tab;
       * write puts mid in front.
       */
      public String getStr() {
        StringBuffer value_str = new StringBuffer();
        value_str.append("\t").append(session_list.size()).append("\t").append(pos_num).append("\t").append(neg_num);
        for (String val : session_list) {
          value_str.append("\t").append(val);
        }
        return value_str.toString();
      }

      public void add(String str) {
        session_list.add(str);
        // The first character is the label; entries starting with anything else are kept in the
        // list but counted in neither total.
        if (str.startsWith("1")) { //带标签
          pos_num++;
        }
        else if (str.startsWith("0")) { //不带标签
          neg_num++;
        }
      }
    }

    protected void setup(Context context) throws IOException, InterruptedException {
      encoding = context.getConfiguration().get("m_encoding", default_encoding);
      // Set once per task before any reduce call; LastItem.next reads session_time.
      session_time = context.getConfiguration().getLong("session_time", default_session_time);
      multipleOutputs = new MultipleOutputs(context);
      count_map = new HashMap<String, CountItem>();
      last_item = new LastItem();
      suffix_item = new SuffixItem();
    }

    /**
     * Flushes the open session under the previous key, so it must run before reduce overwrites
     * last_item. Example output line under news/part: "u7\t2\t1\t1\t1:d9:1000\t0:d4:1500".
     * Sessions whose product is empty are not written.
     */
    private void write() throws IOException, InterruptedException {
      String key = last_item.getKey();
      String product = key.split("\t")[0];
      String mid = key.split("\t")[1];

      if (!product.equals("")) {
        StringBuffer value_str = new StringBuffer();
        value_str.append(mid);
        CountItem c_item = count_map.get(product);
        if (c_item == null) {
          c_item = new CountItem();
          c_item.session_all_num = 0;
          c_item.session_neg_num = 0;
          c_item.session_pos_num = 0;
          count_map.put(product, c_item);
        }

        suffix_item.update(c_item);
        value_str.append(suffix_item.getStr());

        multipleOutputs.write(new Text(value_str.toString()), new Text(), product + "/part");
        suffix_item.clear();
      }
    }

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
      // Each call handles one product, mid and timestamp key. The boundary check and flush happen
      // before last_item is updated, because write reads the previous key.
      boolean isNext = false;
      String line = key.toString();
      String[] tokens = line.split("\t");
      int i = 0;
      String product = tokens[i++];
      String mid = tokens[i++];
      String l_key = product + "\t" + mid;
      long timestamp = 0;
      try {
        timestamp = Long.parseLong(tokens[i++]);
        isNext = last_item.next(l_key, timestamp);
        if (isNext) {
          write();
        }
        last_item.setKey(l_key);
        last_item.setTimestamp(timestamp);
        for (Text v : values) {
          // Appends the key's timestamp to each value, giving entries such as "1:d9:1000".
          suffix_item.add(v.toString() + ":" + timestamp);
        }

      } catch (Exception e) {
        // For example, a non-numeric timestamp: the key's values are dropped and last_item keeps
        // the previous key.
        e.printStackTrace();
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      // flush the last open session so it is included in the counters
      if (!last_item.getKey().equals("")) {
        write();
      }
      // Counter names are the product plus a suffix, e.g. news_session_all_max_num; setValue
      // stores this task's maximum.
      Iterator<Map.Entry<String, CountItem>> iterator = count_map.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, CountItem> entry = iterator.next();
        String key = entry.getKey();
        CountItem val = entry.getValue();
        //记录 session的最大个数
        Counter counter = context.getCounter("User Defined Counters", key + "_session_all_max_num");
        counter.setValue(val.session_all_num);

        Counter counter1 = context.getCounter("User Defined Counters", key + "_session_neg_max_num");
        counter1.setValue(val.session_neg_num);

        Counter counter2 = context.getCounter("User Defined Counters", key + "_session_pos_max_num");
        counter2.setValue(val.session_pos_num);
      }
      // Closing MultipleOutputs flushes the per-product files, so it must follow the final write
      // above.
      multipleOutputs.close();
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new ActiveSession(), args);
    System.exit(ret);
  }

  /**
   * Arguments are the output directory, the reducer count, then one or more input paths, each read
   * by FeatureMapper. The m_encoding, m_lzo and session_time settings come from the configuration,
   * for example through ToolRunner's -D options.
   */
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    int i = 0;
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);

    String encode = conf.get("m_encoding", default_encoding);
    System.out.println("input encoding : " + encode);

    boolean lzo = conf.getBoolean("m_lzo", false);
    System.out.println("lzo:" + lzo);

    long session_time = conf.getLong("session_time", default_session_time);
    System.out.println("session_time : " + session_time + "s");

    if (lzo) {
      // With m_lzo true, job output is compressed with LzopCodec.
      conf.setBoolean("mapred.output.compress", true);
      conf.setClass("mapred.output.compression.codec", LzopCodec.class, CompressionCodec.class);
    }

    Job job = new Job(conf);
    job.setJobName("ActiveSession");
    job.setJarByClass(ActiveSession.class);
    job.setPartitionerClass(FormatPartitioner.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(MultipleOutputsFeatureReducer.class);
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

    //删除 part-r 文件
    FileSystem fs = FileSystem.get(conf);
    // The reducer writes only through MultipleOutputs, so the standard part-r files hold no
    // records and are removed; this runs whether or not the job succeeded.
    FileStatus[] files = fs.listStatus(outputPath, new PathFilter() {
      public boolean accept(Path path) {
        return path.getName().startsWith("part-r-");
      }
    });
    for (FileStatus filestatus : files) {
      Path fpath = filestatus.getPath();

      fs.delete(fpath);
    }

    //写入 计数文件
    Iterator<Counter> it = job.getCounters().getGroup("User Defined Counters").iterator();
    FSDataOutputStream stream = fs.create(new Path(outputPath, "counter.txt"));
    while (it.hasNext()) {
      Counter cou = it.next();
      stream.write((cou.getName() + " " + cou.getValue() + "\n").getBytes("UTF-8"));
      System.out.println(cou.getName() + " " + cou.getValue());
    }
    stream.close();

    System.err.println("output: " + outputDir);
    // Exit status is 0 on success and 2 on job failure.
    return succeed ? 0 : 2;
  }
}
