/*
 * Turns clicked-title records into one bag-of-words document per query and type, used as LDA
 * training samples. The mapper splits every title '\1' count field into words and emits each word
 * with the title's count under the key query '\2' type. The reducer sums the counts per word and
 * keeps the 100 most frequent words. It writes each word repeated as many times as its count,
 * possibly rescaled, separated by spaces.
 */
package com.evrovan.wisdsugg.lda_inference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
Generate query-LDA train sample
 */

public class GenQueryLdaExample extends Configured implements Tool {
  //////  mapper  //////
  private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    public void map(Object key, Text value, Context context) {
      String line = value.toString().trim();
      if ( line==null || line.length()<1 )
        return;
      try {
        String[] tokens = line.split("\t");
        // A line needs a query, a type and at least one title field.
        if ( tokens.length<3 ) {
          return;
        }
        String query = tokens[0];
        String type = tokens[1];
        String[] kv = null;
        String seg_title = null;
        String[] words = null;
        String freq = null;
        for ( int i=2; i<tokens.length; i++ ) {
          kv = tokens[i].split("\1");
          // A field must be title '\1' count with an integer count, and the regex allows a minus
          // sign. Other fields are skipped without dropping the rest of the line.
          if ( kv.length!=2 || !kv[1].matches("-?\\d+") )
            continue;
          seg_title = kv[0];
          freq = kv[1];  // title's frequency
          // Words are split on single spaces, so consecutive spaces produce empty words, and these
          // are emitted too.
          words = seg_title.trim().split(" ");
          for (String word : words){
            keyText.set(query + String.valueOf('\2') + type);  //  separate query from type
            valueText.set(word + "\t" + freq );
            context.write(keyText, valueText);
          }
        }
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }
  }

  //////  reducer  //////
  public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
    private static Text valueText = new Text();
    protected void reduce(Text key, Iterable<Text> values, Context context)
          throws IOException, InterruptedException {
      HashMap<String, Long> map = new HashMap<String, Long>();
      String[] kv = null;
      String word = null;
      Long freq = 0L;
      for (Text val : values) {
        kv = val.toString().split("\t");
        word = kv[0];
        // Values are word, tab, count. The mapper drops titles whose count is not a whole number.
        freq = Long.parseLong(kv[1]);
        // Sums per word: a word seen in two titles with counts 3 and 5 ends at 8.
        if (map.containsKey(word)) {
          long sum = map.get(word);
          map.remove(word);
          map.put(word, sum+freq);
        } else {
          map.put(word, freq);
        }
      }
      ArrayList<Map.Entry<String, Long>> list = new ArrayList<Map.Entry<String, Long>>(map.entrySet());
      // Sorts the largest summed count first.
      Collections.sort(list, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          long a = Long.parseLong(((Map.Entry<String, Long>) o1).getValue().toString());
          long b = Long.parseLong(((Map.Entry<String, Long>) o2).getValue().toString());
          return a==b ? 0 : (a<b ? 1 : -1);
        }
      });

      // This is the index of the last word kept, so at most the first 100 entries are written.
      int last = list.size()>=100 ? 99 : list.size()-1;
      long maxFreq = list.get(0).getValue();
      StringBuffer sb = new StringBuffer();
      long newFreq = 0;
      for (int i=0; i<=last; i++) {
        // When the top count exceeds 100, every count is scaled to roughly 1..101. With maxFreq
        // 500, a word counted 250 gives (250/500)*100+1 = 51 copies, and the top word gives 101.
        // Otherwise raw counts are used, and a zero or negative count adds no copies.
        if (maxFreq>100) {
          newFreq = (long)( ((double)list.get(i).getValue()/maxFreq)*100.0 + 1 );
        }
        else {
          newFreq = list.get(i).getValue();
        }
        for (int j=0; j<newFreq; j++)
          sb.append(list.get(i).getKey()+" ");
      }
      valueText.set( sb.toString().trim() );
      context.write(key, valueText);
    }
  }

  //////  main  //////
  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new GenQueryLdaExample(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    // Builds a fresh Configuration instead of using getConf(), so generic options parsed by
    // ToolRunner do not reach this job; only the task JVM heap is set here.
    Configuration conf = new Configuration();
    conf.set("mapred.child.java.opts", "-Xmx4G");
    Job job = new Job(conf);
    job.setJobName("GenQueryLdaExample analyst");
    job.setJarByClass(GenQueryLdaExample.class);

    job.setMapperClass(ComputeMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ComputeReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    // args[2] is the number of reduce tasks; args[0] and args[1] are the input and output paths.
    int reduceNum = Integer.parseInt(args[2]);
    job.setNumReduceTasks( reduceNum );

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    TextInputFormat.setInputPaths(job, new Path(args[0]));
    TextOutputFormat.setOutputPath(job, new Path(args[1]));

    boolean success = job.waitForCompletion(true);
    return success ? 0 : 2;
  }
}
