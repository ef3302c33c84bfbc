/*
 * Turns pair co-occurrence counts into a normalized score. It reads four-field lines shaped like
 * UigsSessionQueryCo output (q1, q2, pair count, count of q1) and keys them by the pair in sorted
 * order, so both orientations meet in one reduce call. The reducer takes co and n from the first
 * two well-formed values and drops pairs whose co values differ. It then writes co / sqrt(n1 * n2)
 * under both orientations.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsSessionQueryCoNormal extends Configured implements Tool {


  private static class UigsFormatSourceIdMapper
      extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();

    /**
     * Orders the pair by String.compareTo, so ("b","a") and ("a","b") both give "a\tb", and a
     * query paired with itself gives "q\tq".
     */
    private String ComputeKey(String last_query, String query) {
        if (last_query.compareTo(query) < 0) {
            return last_query + "\t" + query;
        }
        return query + "\t" + last_query;
    }

    public void map(Object key, Text value, Context context) {
      String line = value.toString();
      if (line == null || line.length() < 1) return;

      String[] tokens = line.trim().split("\t");
      try {
          // Other lines are dropped; the two values stay text until the reducer parses them.
          if (tokens.length == 4) {
              // key 为排序后的 query 对<br/>value 为 tokens[2] \t tokens[3]
              keyText.set(ComputeKey(tokens[0], tokens[1]));
              valueText.set(tokens[2] + "\t" + tokens[3]);
              context.write(keyText, valueText);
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

    protected void setup(Context context)
        throws IOException, InterruptedException {
    }

    protected void reduce(
        Text key,
        Iterable<Text> values,
        Context context
        )
        throws IOException, InterruptedException {
      int co1 = 0;
      int co2 = 0;
      int n1 = 0;
      int n2 = 0;
      // Counts accepted values: 1 means it is waiting for the first, 2 for the second, and 3 stops
      // reading.
      int i = 1;

      String[] keysplits = key.toString().split("\t");
      if (keysplits.length != 2) {
          return;
      }
      for (Text v : values) {
          String[] splits = v.toString().split("\t");
          if (splits.length != 2) {
              continue;
          }

          if (i == 1) {
              // Integer.parseInt throws NumberFormatException on a non-integer field, and nothing
              // here catches it.
              co1 = Integer.parseInt(splits[0]);
              n1 = Integer.parseInt(splits[1]);
              i++;
          } else if (i == 2) {
              co2 = Integer.parseInt(splits[0]);
              n2 = Integer.parseInt(splits[1]);
              i++;
          } else {
              break;
          }
      }

      // With only one value, co2 stays 0, so the pair is dropped unless co1 is also 0.
      if (co1 != co2) {
          // 如果两边的数量不一致，则pass掉
          return;
      }

      double score = 0.0;
      // Example: co1 = 6, n1 = 4, n2 = 9 gives 6 / sqrt(36) = 1.0, and co1 = 3 gives 0.5. The
      // product n1 * n2 is an int computed before the conversion to double.
      score = co1 / Math.sqrt(n1 * n2);
      // Both orientations get the same score, so the pair can be looked up from either query.
      context.write(
              new Text(keysplits[0] + "\t" + keysplits[1]),
              new Text(String.valueOf(score)));
      context.write(
              new Text(keysplits[1] + "\t" + keysplits[0]),
              new Text(String.valueOf(score)));
    }
  }

  public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UigsSessionQueryCoNormal(), args);
		System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    Configuration conf = getConf();

    Job job = new Job(conf);
    job.setJobName("UigsSession");

    int i = 0;
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);

    job.setJarByClass(UigsSessionQueryCoNormal.class);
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
