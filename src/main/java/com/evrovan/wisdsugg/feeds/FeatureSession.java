/*
 * Reduces feature lines to one record per (mid, docid, product) triple: the first record labelled
 * 1 if the triple has one, otherwise the last record seen. The mapper decodes GBK lines and keys
 * them by their second to fourth fields. MultipleOutputsFeatureReducer, the reducer that run
 * registers, picks the record and writes it into a per-product directory while tallying positives
 * and negatives. cleanup publishes the tallies as job counters. Afterwards, run deletes the
 * default part-r-* files, which hold no records, and dumps the counter group to counter.txt.
 */
package com.evrovan.wisdsugg.feeds;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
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

public class FeatureSession extends Configured implements Tool {
  private static class FeatureMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    /**
     * Input is always decoded as GBK, whatever the configuration says.
     */
    private static String encoding = "GBK";

    public void map(Object key, Text value, Context context) {
      try {
        String line = new String(value.getBytes(), 0, value.getLength(), encoding);
        int milen = 4;
        if ((line == null) || ((line.length() < milen) )) {
          return;
        }
        // Split without trim or limit: a line with fewer than four fields, or with an empty
        // trailing product, throws on these reads, and the catch drops it.
        String[] tokens = line.split("\t");
        int i = 0;
        i++; // label
        String mid = tokens[i++];
        String docid = tokens[i++];
        String product = tokens[i++];
        
        String key_str = new StringBuilder(mid).append("\t")
            .append(docid).append("\t")
            .append(product).toString();

        keyText.set(key_str);
        valueText.set(line);

        context.write(keyText, valueText);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Makes the same choice as MultipleOutputsFeatureReducer but emits through the job's normal
   * output with an empty value and keeps no counts; run does not register it.
   */
  public static class FeatureReducer extends Reducer<Text, Text, Text, Text> {
    private static String encoding = "GBK";

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      boolean find_positive = false;
      Text last_text = null;
      for (Text v : values) {
        if(find_positive){
          continue;
        }
        
        String line = v.toString();
        String[] tokens = line.split("\t");
        int i = 0;
        String label = tokens[i++];
        // Only the exact string 1 counts as positive. After the first one, find_positive makes the
        // loop skip every remaining value.
        if (label.equals("1")) {
          context.write(v, new Text());
          find_positive = true;
        }
        // last_text points at the framework's reused value object, which holds the last record
        // once the loop ends; the fallback write below emits that record.
        last_text = v;
      }
      if (!find_positive) {
        context.write(last_text, new Text());
      }
    }
  }

  static class CountItem {
    public int positive_num;
    public int negative_num;
  }

  public static class MultipleOutputsFeatureReducer
      extends Reducer<Text, Text, Text, Text> {
    private MultipleOutputs<Text, Text> multipleOutputs;
    private static String encoding = "GBK";
    private HashMap<String, CountItem> count_map;

    protected void setup(Context context) throws IOException,
        InterruptedException {
      multipleOutputs = new MultipleOutputs<Text, Text>(context);
      count_map = new HashMap<String, CountItem>();
    }

    /**
     * Reparses the chosen line itself for its label (field 1) and product (field 4); a line with
     * an empty product is neither written nor counted.
     */
    private void write(Text val) throws IOException, InterruptedException {
      String line = val.toString();
      String[] tokens = line.split("\t");
      int i = 0;
      String label = tokens[i++];
      i++; // mid
      i++; // docid
      String product = tokens[i++];

      if(!product.equals("")){
        // Base path product/part puts the record in a per-product directory, one file per reduce
        // task, such as product/part-r-00000.
        multipleOutputs.write(val, new Text(), product + "/" + "part");
        
        CountItem c_item = count_map.get(product);
        if(c_item == null){
          c_item = new CountItem();
          c_item.positive_num = 0;
          c_item.negative_num = 0;
          count_map.put(product, c_item);
        }
        if(label.equals("1")){
          c_item.positive_num ++;
        }else{
          c_item.negative_num ++;
        }        
      }
    }

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      // A reduce group always has at least one value, so when no positive is found the loop has
      // already set last_text.
      boolean find_positive = false;
      Text last_text = null;
      for (Text v : values) {
        if(find_positive){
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
        last_text = v;
      }
      if (!find_positive) {
        write(last_text);
      }
    }

    /**
     * Counters of the same name from all reduce tasks are summed by the job, giving run
     * per-product totals.
     */
    protected void cleanup(Context context) 
      throws IOException, InterruptedException {
      
      Iterator<Map.Entry<String, CountItem>> iterator = count_map.entrySet().iterator();
      while(iterator.hasNext()){
        Map.Entry<String, CountItem> entry = iterator.next();
        String key = entry.getKey();
        CountItem val = entry.getValue();
        
        Counter counter = context.getCounter("User Defined Counters", key + "_positive");
        counter.increment(val.positive_num);
        
        Counter counter_neg = context.getCounter("User Defined Counters", key + "_negative");
        counter_neg.increment(val.negative_num);    
      }
      
      
      // Closing MultipleOutputs closes the per-product writers; skipping it can leave those files
      // incomplete.
      multipleOutputs.close();
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new FeatureSession(), args);
    System.exit(ret);
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    int i = 0;
    // Arguments are the output directory, the reduce task count and a compression flag where 1
    // turns on LZO output, followed by the input paths.
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);
    int is_commpress = Integer.parseInt(args[i++]);
    if (is_commpress == 1) {
      conf.setBoolean("mapred.output.compress", true);
      conf.setClass("mapred.output.compression.codec", LzopCodec.class,
          CompressionCodec.class);
    }

    Job job = new Job(conf);
    job.setJobName("FeatureMerge");

    job.setJarByClass(FeatureSession.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(MultipleOutputsFeatureReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setNumReduceTasks(reduceNum);

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    for (; i < args.length; i++) {
      MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class,
          FeatureMapper.class);
    }

    Path outputPath = new Path(outputDir);
    TextOutputFormat.setOutputPath(job, outputPath);
    boolean succeed = job.waitForCompletion(true);

    // 删除part-r-00000
    FileSystem fs = FileSystem.get(conf);
    // Only MultipleOutputs writes records, so the part-r-* files hold none. They are deleted even
    // when the job failed.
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
    // Each counter in the group becomes a UTF-8 "name value" line in counter.txt and is echoed to
    // stdout.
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
