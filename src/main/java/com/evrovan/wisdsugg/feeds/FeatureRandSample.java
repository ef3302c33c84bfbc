/*
 * Keeps every positive record and randomly thins negatives within each (mid, product) group so
 * that positives reach a target share, splitting the output into one directory per product. The
 * mapper keys each tab-separated line by its second and fourth fields. The reducer buffers each
 * group up to a cap, shuffles it when negatives exceed the target, and writes through
 * MultipleOutputs while tallying per-product counts. cleanup turns those tallies into job
 * counters. After the job, run deletes the default part-r-* files and dumps the counter group to
 * counter.txt in the output directory.
 */
package com.evrovan.wisdsugg.feeds;

import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

// 对数据做抽样，按正负样本比例做采样
public class FeatureRandSample extends Configured implements Tool {
  private static String default_encoding = "utf-8";
  
  private static class FeatureMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    private String encoding;
    
    protected void setup(Context context) throws IOException,
        InterruptedException {
      encoding = context.getConfiguration().get("m_encoding", default_encoding);
    }

    public void map(Object key, Text value, Context context) {
      try {
        // Only the first getLength() bytes of the Text buffer are valid, so the line is decoded
        // from that range with the m_encoding setting.
        String line = new String(value.getBytes(), 0, value.getLength(), encoding);
        int milen = 4;
        if ((line == null) || ((line.length() < milen) )) {
          return;
        }
        // Fields are label, mid, docid, product and so on; a line with fewer than four fields
        // throws on these reads, and the empty catch drops it silently.
        String[] tokens = line.trim().split("\t");
        int i = 0;
        i++; // label
        String mid = tokens[i++];
        i++; // docid
        String product = tokens[i++];
        
        StringBuffer key_str = new StringBuffer();
        key_str.append(mid).append("\t").append(product);
        keyText.set(key_str.toString());
        valueText.set(line);

        context.write(keyText, valueText);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Per-product tallies that live for the whole reduce task and are published as counters in
   * cleanup; error_max_sample_per_user counts records dropped by the per-group cap.
   */
  static class CountItem {
    public int positive_num;
    public int negative_num;
    public int error_max_sample_per_user;
  }

  /**
   * One buffered record of a group: its parsed label, the product taken from the key, and a copy
   * of the full line.
   */
  static class DataItem {
    public int label;
    public String product;
    public Text val;
  }

  public static class MultipleOutputsFeatureReducer
      extends Reducer<Text, Text, Text, Text> {
    private MultipleOutputs<Text, Text> multipleOutputs;
    private HashMap<String, CountItem> count_map;
    private ArrayList<DataItem> data;
    /**
     * Target share of positives among all records of a group; the default of 0 turns negative
     * sampling off.
     */
    private float sample_ratio;
    private int max_sample_per_user;

    protected void setup(Context context) throws IOException,
        InterruptedException {
      sample_ratio = context.getConfiguration().getFloat("rand_sample_ratio", 0.0f);
      max_sample_per_user = context.getConfiguration().getInt("max_sample_per_user", 10000);
      multipleOutputs = new MultipleOutputs<Text, Text>(context);
      count_map = new HashMap<String, CountItem>();
      data = new ArrayList<DataItem>();
    }

    /**
     * Sends the line with an empty value to base path product/part, which MultipleOutputs turns
     * into files such as product/part-r-00000. It counts the line as positive only when the label
     * is exactly 1; any other label counts as negative.
     */
    private void write(DataItem data) throws IOException, InterruptedException {
      String product = data.product;
      int label = data.label;
      Text val = data.val;

      if (!product.equals("")) {
        multipleOutputs.write(val, new Text(), product + "/" + "part");

        CountItem c_item = count_map.get(product);
        if (c_item == null) {
          c_item = new CountItem();
          c_item.positive_num = 0;
          c_item.negative_num = 0;
          c_item.error_max_sample_per_user = 0;
          count_map.put(product, c_item);
        }
        if (label == 1) {
          c_item.positive_num++;
        } else {
          c_item.negative_num++;
        }
      }
    }

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      // mid product as key
      int pos_num = 0; // 真实的pos_num
      // Product is the key's second field.
      String line_key = key.toString();
      // Limit -1 keeps trailing empty strings, so a key ending in a tab yields an empty product
      // rather than an index error.
      String[] tokens_key = line_key.split("\t", -1);
      int i = 0;
      i++; // mid
      String product = tokens_key[i++];
      
      // Groups with an empty product are skipped entirely and never counted.
      if(product.equals("")){
       return; 
      }
      
      CountItem c_item = count_map.get(product);
      if (c_item == null) {
        c_item = new CountItem();
        c_item.positive_num = 0;
        c_item.negative_num = 0;
        c_item.error_max_sample_per_user = 0;
        count_map.put(product, c_item);
      }

      // data is a field reused across groups, so it must be emptied before each group is buffered.
      data.clear();
      for (Text v : values) {
        // Past the cap, values are still iterated but only counted: with a cap of 10000, a group
        // of 10003 keeps the first 10000 and adds 3 to the error counter.
        if(data.size() >= max_sample_per_user){
          c_item.error_max_sample_per_user++;
          continue;
        }
        
        String line = v.toString();
        String[] tokens = line.trim().split("\t");
        i = 0;
        // The label is the first field; a non-numeric label throws NumberFormatException, and
        // because reduce has no catch the task fails.
        int label = Integer.parseInt(tokens[i++]);
        DataItem di = new DataItem();
        di.label = label;
        di.product = product;
        // Hadoop reuses one Text instance for every value, so the line must be copied rather than
        // referenced.
        di.val = new Text(v);
        data.add(di);

        if (label == 1) {
          pos_num++;
        }
      }

      // 做负样本采样
      float need_neg_num = 0f;
      if(sample_ratio != 0){
      int total_num = data.size();
      int neg_num = total_num - pos_num;
      // Solving pos/(pos+neg) = ratio for neg gives pos/ratio - pos. With 10 positives and a ratio
      // of 0.2, 40 negatives are wanted; if the group has 100, need_neg_num becomes 40 and the
      // shuffle makes the kept 40 random.
      float should_neg_num = pos_num / sample_ratio - pos_num;
      if(  should_neg_num < neg_num){
        need_neg_num = should_neg_num;
        
        // 随机化数据
        Collections.shuffle(data);
      }
      }
      
      i = 0;// 已经选中的负样本个数
      // With need_neg_num above 0, every positive is kept and negatives are kept while i is below
      // it, so a fractional target such as 40.5 keeps 41. A group with no positives gets a target
      // of 0 and is written in full.
      for (DataItem di : data) {
        if (need_neg_num > 0) {
          // 仅仅保留need_neg_num条负样本
          if (di.label == 1) {
            write(di);
          } else {
            if (i < need_neg_num) {
              write(di);
              i++;
            }
          }

        } else {
          write(di);
        }
      }
    }

    /**
     * Counters with the same name from different reduce tasks are summed by the job, so run sees
     * per-product totals.
     */
    protected void cleanup(Context context) throws IOException,
        InterruptedException {

      Iterator<Map.Entry<String, CountItem>> iterator = count_map.entrySet()
          .iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, CountItem> entry = iterator.next();
        String key = entry.getKey();
        CountItem val = entry.getValue();

        Counter counter = context.getCounter("User Defined Counters", key
            + "_positive");
        counter.increment(val.positive_num);

        Counter counter_neg = context.getCounter("User Defined Counters", key
            + "_negative");
        counter_neg.increment(val.negative_num);    
        
        Counter counter_error = context.getCounter("User Defined Counters", key
            + "_error_max_sample_per_user");
        counter_error.increment(val.error_max_sample_per_user);           
      }

      // Closing MultipleOutputs closes its per-product writers; skipping it can leave those files
      // incomplete.
      multipleOutputs.close();
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new FeatureRandSample(), args);
    System.exit(ret);
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    int i = 0;
    // Arguments are the output directory, the number of reduce tasks, then one or more input
    // paths, each read by FeatureMapper.
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);
    
    String encode = conf.get("m_encoding", default_encoding);
    String output_encode = conf.get("output_encoding", default_encoding);
    float rand_sample_ratio = conf.getFloat("rand_sample_ratio", 0.0f);
    int max_sample_per_user = conf.getInt("max_sample_per_user", 10000);
    
    System.out.println("input encoding : " + encode);
    System.out.println("output encoding : " + output_encode);
    System.out.println("rand_sample_ratio(pos_num/all_num) : " + rand_sample_ratio);
    System.out.println("max_sample_per_user : " + max_sample_per_user);
    
    boolean lzo = conf.getBoolean("m_lzo", false);
    System.out.println("lzo:" + lzo);
    if (lzo) {
      conf.setBoolean("mapred.output.compress", true);
      conf.setClass("mapred.output.compression.codec", LzopCodec.class,
          CompressionCodec.class);
    }

    Job job = new Job(conf);
    job.setJobName("FeatureRandSample");

    job.setJarByClass(FeatureRandSample.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(MultipleOutputsFeatureReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setNumReduceTasks(reduceNum);

    job.setInputFormatClass(TextInputFormat.class);
    
    // GBKOutputFormat is used only when output_encoding equals gbk, ignoring case; any other value
    // uses TextOutputFormat.
    if(output_encode.equalsIgnoreCase("gbk")){
      job.setOutputFormatClass(GBKOutputFormat.class);
    }else{
      job.setOutputFormatClass(TextOutputFormat.class);
    }

    for (; i < args.length; i++) {
      MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class,
          FeatureMapper.class);
    }

    Path outputPath = new Path(outputDir);
    TextOutputFormat.setOutputPath(job, outputPath);
    boolean succeed = job.waitForCompletion(true);

    // 删除part-r-00000
    FileSystem fs = FileSystem.get(conf);
    // The reducer never calls context.write, so the default part-r-* files hold no records. They
    // are removed even when the job failed, leaving only the product directories.
    FileStatus[] files = fs.listStatus(outputPath, new PathFilter() {
      public boolean accept(Path path) {
        return path.getName().startsWith("part-r-");
      }
    });
    for (FileStatus filestatus : files) {
      Path f_path = filestatus.getPath();
      fs.delete(f_path);
    }
    // 添加计数
    Iterator<Counter> it = job.getCounters()
        .getGroup("User Defined Counters").iterator();
    // Each counter in the group is written to counter.txt as a UTF-8 "name value" line next to the
    // product directories, and is also echoed to stdout.
    FSDataOutputStream stream = fs.create(new Path(outputPath, "counter.txt"));
    while (it.hasNext()) {
      Counter cou = it.next();
      stream.write((cou.getName() + " " + cou.getValue() + "\n").getBytes("UTF-8"));
      System.out.println(cou.getName() + " " + cou.getValue());
    }
    stream.close();

    System.err.println("output: " + outputDir);
    return succeed ? 0 : 2;
  }
}
