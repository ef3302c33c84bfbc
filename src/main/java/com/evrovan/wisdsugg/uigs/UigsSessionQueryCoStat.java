/*
 * Counts distinct sessions for each query and for each unordered query pair. Each input line holds
 * an id, a query count, then that many queries. The mapper emits (query, id) for each non-empty
 * query and (sorted pair, id) for each later non-empty query in the same line. The reducer counts
 * distinct ids per key, up to a cap, and writes the key and count. These are the two- and
 * three-field lines that UigsSessionQueryCo reads.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.IOException;
import java.util.HashSet;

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

public class UigsSessionQueryCoStat extends Configured implements Tool {


  private static class UigsFormatSourceIdMapper
      extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();

    public void map(Object key, Text value, Context context) {
      String line = value.toString();
      if (line == null || line.length() < 1) return;

      String[] tokens = line.trim().split("\t");
      // A line needs at least an id, a count and one query.
      if (tokens.length < 3) return;
      int i = 0;
      String yyid_sessionid = tokens[i++];
      int count = 0;
      try {
          count = Integer.parseInt(tokens[i++]);
          // The declared count must match the remaining fields: "s1\t2\ta\tb" passes (2 + 2 = 4),
          // and a mismatch drops the line. Empty fields between consecutive tabs still count
          // toward this check.
          if (count + 2 != tokens.length) {
              return;
          }
          String last_query = null;
          String query = null;

          int j = i;
          valueText.set(yyid_sessionid);
          // Example "s1\t3\ta\tb\ta" emits singles a, b, a and pairs "a\tb", "a\ta", "a\tb", each
          // with id s1, and the reducer's dedup gives 1 for each key. n queries produce up to
          // n(n-1)/2 pair writes.
          for (; i < tokens.length; i++) {
              query = tokens[i];
              query = query.trim();
              if (query.length() >= 1) {
                  keyText.set(query);
                  context.write(keyText, valueText);

                  last_query = query;
                  for (j = i + 1; j < tokens.length; j++) {
                      query = tokens[j];
                      query = query.trim();
                      if (query.length() >= 1) {
                          keyText.set(ComputeKey(last_query, query));
                          context.write(keyText, valueText);
                      }
                  }
              }
          }
      } catch (Exception e) {
        // A non-numeric count or a failed write is printed and the rest of the line is skipped;
        // writes made before the failure stay.
        e.printStackTrace();
      }
    }

    private String ComputeKey(String last_query, String query) {
        if (last_query.compareTo(query) < 0) {
            return last_query + "\t" + query;
        }
        return query + "\t" + last_query;
    }
  }

  public static class UigsFormatSourceIdReducer
      extends Reducer<Text, Text, Text, Text> {
    private static Text valueText = new Text();

    protected void setup(Context context)
        throws IOException, InterruptedException {
    }

    protected void reduce(
        Text key,
        Iterable<Text> values,
        Context context
        )
        throws IOException, InterruptedException {
      // Deduplicates by the id text, so repeats of a query or pair within one session count once.
      HashSet<String> session_id_set = new HashSet<String>();
      String id = "";
      for (Text v : values) {
          id = v.toString();
          if (!session_id_set.contains(id)) {
              session_id_set.add(id);
          }
          // 过多就不要了
          if (session_id_set.size() > 10000) {
              break;
          }
      }

      context.write(key, new Text(String.valueOf(session_id_set.size())));
    }
  }

  public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UigsSessionQueryCoStat(), args);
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

    job.setJarByClass(UigsSessionQueryCoStat.class);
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
