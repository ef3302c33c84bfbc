/*
 * Attaches to each query pair's value the value recorded for the pair's first query. The mapper
 * reads two-field lines (query, value) as single keys and three-field lines (query1, query2,
 * value) as pair keys in both orientations. FirstHashPartitioner routes keys by their first query,
 * so a single key and its pairs reach the same reducer. Because tab sorts below printable
 * characters, "q" arrives just before its "q\t..." keys. The reducer remembers the latest single
 * value in count and writes "q1\tq2\tpairvalue\tsinglevalue".
 */
package com.evrovan.wisdsugg.uigs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsSessionQueryCo extends Configured implements Tool {

  /**
   * 根据key的前部分计算partition, hash值相同的分到一个partition中
   */
  public static class FirstHashPartitioner extends Partitioner<Text, Object> {
    @Override
    public int getPartition(Text key, Object val, int numPartitions) {
      // key的格式为query或者query1\tquery2, 取第一部分
      String strKey = key.toString();
      // A key made only of tabs splits into an empty array, so first stays "" in that case.
      String[] splits = strKey.split("\t");

      String first = "";
      if (splits.length > 0) {
        first = splits[0];
      }
      // 根据hash值分到指定的partition中
      return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }

  private static class UigsFormatSourceIdMapper
      extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();

    public void map(Object key, Text value, Context context) {
      String line = value.toString();
      if (line == null || line.length() < 1) return;

      String[] tokens = line.trim().split("\t");
      try {
        // Lines with any other field count are dropped silently, and the value field is passed on
        // untrimmed.
        if (tokens.length == 2) {
          // key 为 query1<br/>value 为 score
          String query = tokens[0].trim();
          if (query.length() < 1) {
            return;
          }
          keyText.set(query);
          valueText.set(tokens[1]);
          context.write(keyText, valueText);
        } else if (tokens.length == 3) {
          // key 为 query1 \t query2 (两个方向各一次)<br/>value 为 score
          String query1 = tokens[0].trim();
          String query2 = tokens[1].trim();
          // A pair with an empty side is dropped in both orientations.
          if (query1.length() >= 1 &&
              query2.length() >= 1) {
            keyText.set(query1 + '\t' + query2);
            valueText.set(tokens[2]);
            context.write(keyText, valueText);
            keyText.set(query2 + '\t' + query1);
            context.write(keyText, valueText);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public static class UigsFormatSourceIdReducer
      extends Reducer<Text, Text, Text, Text> {

    /**
     * Carries state across reduce calls in one task and depends on the key order described above.
     * Only single keys set it. A pair whose first query had no single line gets the value of the
     * last single key seen, or null, written as "null", if none came earlier.
     */
    private String count;

    protected void setup(Context context)
        throws IOException, InterruptedException {
        count = null;
    }

    protected void reduce(
        Text key,
        Iterable<Text> values,
        Context context
        )
        throws IOException, InterruptedException {
      String strKey = key.toString();
      String[] keysplits = strKey.split("\t");
      // When a single query appears in several lines, only its first value is kept.
      if (keysplits.length == 1) {
          // 单query
          for (Text v : values) {
              count = v.toString();
              break;
          }
      } else if (keysplits.length == 2){
          for (Text v : values) {
              // Duplicate pair lines produce one output line, from the first value.
              context.write(key, new Text(v.toString() + '\t' + count));
              break;
          }
      }
    }
  }

  public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UigsSessionQueryCo(), args);
		System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    Configuration conf = getConf();

    Job job = new Job(conf);
    job.setJobName("UigsSession");

    int i = 0;
    // The arguments are the output directory, the reducer count, then one or more input paths.
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);

    job.setJarByClass(UigsSessionQueryCo.class);
    job.setPartitionerClass(FirstHashPartitioner.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setReducerClass(UigsFormatSourceIdReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setNumReduceTasks(reduceNum);
    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    while (i < args.length) {
      MultipleInputs.addInputPath(job, new Path(args[i++]),
                                  TextInputFormat.class,
                                  UigsFormatSourceIdMapper.class);
    }
    TextOutputFormat.setOutputPath(job, new Path(outputDir));

    boolean succeed = job.waitForCompletion(true);

    System.err.println("output: " + outputDir);

    return succeed ? 0 : 2;
  }
}
