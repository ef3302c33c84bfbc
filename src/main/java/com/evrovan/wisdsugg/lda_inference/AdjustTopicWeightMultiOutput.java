/*
 * Rescales per-row topic weights and routes rows into per-type output directories in one MapReduce
 * job. The mapper reads a key column followed by feature:weight columns. It drops the smallest and
 * near-zero weights, renormalises the rest so they sum to one, and sorts them from largest to
 * smallest. The reducer splits each key on '\2' into a query and a '\1'-joined type list. It then
 * writes every value once per recognised type through MultipleOutputs and never writes through the
 * context.
 */
package com.evrovan.wisdsugg.lda_inference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class AdjustTopicWeightMultiOutput extends Configured implements Tool {
  //////  mapper  //////
  private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
    /**
     * Static Text holders are reused by every map call in the task instead of being allocated per
     * record; they are overwritten before each write.
     */
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    public void map(Object key, Text value, Context context) {
      try {
        String[] tokens = value.toString().trim().split("\t");
        if ( tokens.length<2 )
          return ;
        String[] kv = null;
        String feature = null;
        double weight = 0.0;
        double min = 100.0;
        // This check is only a diagnostic: rows with another column count are logged to stdout and
        // still processed.
        if ( tokens.length!=501 )
          System.out.println("tokens.length!=501 "+value.toString());
        HashMap<String, Double> map = new HashMap<String, Double>();
        // Column 0 is the row key. Columns without exactly one ':' are skipped, and a repeated
        // feature keeps its last weight. A weight that fails to parse aborts the whole row through
        // the outer catch.
        for ( int i=1; i<tokens.length; i++ ) {
          kv = tokens[i].split(":");
          if ( kv.length!=2 )
            continue;
          feature = kv[0];
          weight = Double.parseDouble( kv[1] );
          map.put(feature, weight);
          if ( weight<min ) min = weight;
        }
        HashMap<String, Double> filted_map = new HashMap<String, Double>();
        double sum = 0.0;
        for ( String str : map.keySet() ) {
          // Drops every entry equal to the minimum, ties included, and any entry below 0.001. For
          // a:0.5 b:0.3 c:0.2, c is removed, sum becomes 0.8 and the output is a:0.625 b:0.375. If
          // all weights are equal, nothing survives and an empty value is written.
          if ( (map.get(str)==min) || (map.get(str)<0.001) ) {
            continue;
          }
          filted_map.put(str, map.get(str));
          sum += map.get(str);
        }

        ArrayList<Map.Entry<String, Double>> list = new ArrayList<Map.Entry<String, Double>>(filted_map.entrySet());
        // Sorts largest weight first; the sort is stable, so equal weights keep their HashMap
        // iteration order.
        Collections.sort(list, new Comparator<Object>() {
          public int compare(Object o1, Object o2) {
            double a = Double.parseDouble( ((Map.Entry<String, Double>) o1).getValue().toString() );
            double b = Double.parseDouble( ((Map.Entry<String, Double>) o2).getValue().toString() );
            return a==b ? 0 : (a<b ? 1 : -1);
          }
        });
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<list.size(); i++ ) {
          sb.append( list.get(i).getKey()+":"+Double.toString(list.get(i).getValue()/sum)+"\t" );
        }
        keyText.set( tokens[0] );
        valueText.set( sb.toString().trim() );
        context.write(keyText, valueText);
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }
  }

  //////  reducer  //////
  private static class MultipleOutputsReducer extends Reducer<Text, Text, Text, Text> {
    private Text keyText = new Text();
    private MultipleOutputs<Text,Text> multipleOutputs;
    protected void setup(Context context) throws IOException, InterruptedException {
      multipleOutputs = new MultipleOutputs<Text,Text>(context);
    }
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
      // The key must contain '\2'. The part before it is the query and the part after it is the
      // '\1'-separated list of types.
      String query = key.toString().split(String.valueOf('\2'))[0]; //query
      String[] types = key.toString().split(String.valueOf('\2'))[1].split(String.valueOf('\1'));//all types which contain this query
      for (Text val : values){
        // Each value is written once for every matching type, compared case-insensitively; types
        // other than MONTH, HALF_YEAR and PERSONAL are ignored. The output key is query '\1' type,
        // and the base path puts each type under its own subdirectory of the job output path.
        for (String type : types){
          keyText.set(query + String.valueOf('\1') + type);
          if (type.equalsIgnoreCase("MONTH")){
            multipleOutputs.write(keyText, val, "MosMonth/part");
          }
          if (type.equalsIgnoreCase("HALF_YEAR")){
            multipleOutputs.write(keyText, val, "MosHalfYear/part");
          }
          if (type.equalsIgnoreCase("PERSONAL")){
            multipleOutputs.write(keyText, val, "MosPersonal/part");
          }
        }
      }
    }
    protected void cleanup(Context context) throws IOException, InterruptedException {
      // Closing MultipleOutputs closes all named writers; without it the per-type files may be
      // left incomplete.
      multipleOutputs.close();
    }
  }

  //////  main  //////
  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new AdjustTopicWeightMultiOutput(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    // Uses getConf(), so options parsed by ToolRunner apply to this job.
    Job job = new Job(getConf());
    job.setJobName("AdjustTopicWeightMultiOutput analyst");
    job.setJarByClass(AdjustTopicWeightMultiOutput.class);

    job.setMapperClass(ComputeMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(MultipleOutputsReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    TextInputFormat.setInputPaths(job, new Path(args[0]));
    TextOutputFormat.setOutputPath(job, new Path(args[1]));

    boolean success = job.waitForCompletion(true);
    // Returns 0 on success and 2 on failure, which main passes to System.exit.
    return success ? 0 : 2;
  }
}
