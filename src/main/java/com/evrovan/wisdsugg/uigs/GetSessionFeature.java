/*
 * Filters tab-separated lines from every input path down to those whose first field is one of the
 * queries listed in a local file, trims the fields that follow, and writes the result through a
 * pass-through reduce. The mapper loads the query list in setup from the file named by the "query"
 * setting, read as GBK. For each matching line it then builds a key of the first field plus up to
 * ten cleaned fields, paired with an empty value. The reducer writes each key once per value, so
 * identical lines stay duplicated, in the default Text key order; run() binds the mapper to each
 * input path through MultipleInputs.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Extracts session features of the queries listed in the "query" file
 */
public class GetSessionFeature extends Configured implements Tool {
  
  /**
   * Routes a key by the hash of its first tab-separated field, so all keys sharing that field
   * reach one reducer; masking with Integer.MAX_VALUE keeps the hash non-negative before the
   * modulo.
   */
  public static class FirstHashPartitioner extends Partitioner<Text, Object> {
    
    @Override
    public int getPartition(Text key, Object val, int numPartitions) {
      String strKey = key.toString();
      String[] splits = strKey.split("\t");
      String first = "";
      if (splits.length > 0) {
        first = splits[0];
      }
      return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }
  
  /**
   * Orders keys of exactly three tab-separated fields by the first field ascending, then by the
   * numeric third field descending, ignoring the second; e.g. "q\tx\t2.0" sorts before
   * "q\ty\t1.0".
   */
  public static class KeyDescComparator extends WritableComparator {
    protected KeyDescComparator() {
      // Passing true makes the comparator create Text instances, so compare receives deserialized
      // keys.
      super(Text.class, true);
    }
    
    public int compare(WritableComparable w1, WritableComparable w2) {
      Text t1 = (Text) w1;
      Text t2 = (Text) w2;
      String q1 = null;
      String q2 = null;
      double s1 = 0;
      double s2 = 0;
      
      String[] splits = t1.toString().split("\t");
      if (splits.length == 3) {
        q1 = splits[0];
        s1 = Double.parseDouble(splits[2]);
      }
      splits = t2.toString().split("\t");
      if (splits.length == 3) {
        q2 = splits[0];
        s2 = Double.parseDouble(splits[2]);
      }
      int compare = q1.compareTo(q2);
      if (compare == 0) {
        return Double.compare(s2, s1);
      }
      return compare;
    }
  }
  
  private static class UigsFormatSourceIdMapper extends
      Mapper<Object, Text, Text, Text> {
    
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    
    protected void setup(Context context) throws IOException,
        InterruptedException {
      
      // The "query" setting must name a file on each task's local file system, since it is opened
      // with FileInputStream rather than through Hadoop's FileSystem; each line is one query and
      // must match exactly.
      InputStreamReader isr = new InputStreamReader(new FileInputStream(
          context.getConfiguration().get("query")), Charset.forName("GBK"));
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        // Only membership is used; the stored 1 is never read.
        if (!query_map.containsKey(line)) {
          query_map.put(line, 1);
        }
      }
      br.close();
      isr.close();
    }
    
    public void map(Object key, Text value, Context context) {
      
      String line = value.toString();
      if (line == null || line.length() < 1) {
        return;
      }
      
      String[] tokens = line.trim().split("\t");
      try {
        // A line needs at least two fields, and its first field must equal a listed query exactly.
        if (tokens.length > 1 && query_map.containsKey(tokens[0])) {
          // The reformatted line becomes the key with an empty value, so sorting and grouping act
          // on the whole line; TextOutputFormat still writes a tab between the key and the empty
          // value.
          keyText.set(GeFeature(line));
          valueText.set("");
          context.write(keyText, valueText);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      
    }
    
    // 保留首字段，其后最多10个字段各去掉第一个空格及之前的部分
    private String GeFeature(String line) {
      // Example: "q\ta b\tc" becomes "q\tb\tc", because "a b" loses "a ", while "c" has no space,
      // so indexOf gives −1 and substring(0) keeps it whole; only fields 1 to 10 are kept.
      String[] tokens = line.trim().split("\t");
      StringBuffer sb = new StringBuffer();
      int i = 0;
      sb.append(tokens[i++]);
      for (; i < tokens.length; i++) {
        if (i >= 11) {
          break;
        }
        String token = tokens[i];
        int idx = token.indexOf(" ");
        sb.append("\t").append(token.substring(idx + 1));
      }
      return sb.toString();
    }
    
    /**
     * Filled once in setup and only read in map afterwards.
     */
    HashMap<String, Integer> query_map = new HashMap<String, Integer>();
  }
  
  public static class UigsFormatSourceIdReducer extends
      Reducer<Text, Text, Text, Text> {
    
    protected void setup(Context context) throws IOException,
        InterruptedException {
      
    }
    
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      
      // Writes the key once per value, so a line seen n times in the input appears n times in the
      // output.
      for (Text val : values) {
        context.write(key, val);
      }
      
    }
  }
  
  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new GetSessionFeature(), args);
    System.exit(ret);
  }
  
  /**
   * Expects args[0] as the output directory, args[1] as the number of reduce tasks and any further
   * arguments as input paths; returns 0 on success and 2 on failure.
   */
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    Job job = new Job(conf);
    job.setJobName("UigsSessionFeature");
    
    int i = 0;
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);
    
    job.setJarByClass(GetSessionFeature.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(UigsFormatSourceIdReducer.class);
    
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(reduceNum);
    
    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    
    // Each remaining argument becomes an input path with its own TextInputFormat and the filtering
    // mapper, so the mapper is bound here rather than through setMapperClass.
    for (; i < args.length; i++) {
      MultipleInputs.addInputPath(job, new Path(args[i]),
          TextInputFormat.class, UigsFormatSourceIdMapper.class);
    }
    
    TextOutputFormat.setOutputPath(job, new Path(outputDir));
    boolean succeed = job.waitForCompletion(true);
    System.err.println("output: " + outputDir);
    return succeed ? 0 : 2;
  }
}
