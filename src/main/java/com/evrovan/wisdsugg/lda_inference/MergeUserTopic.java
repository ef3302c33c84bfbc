/*
 * Merges topic weights per user id across input records and keeps each user's strongest topics.
 * The mapper reads tab-separated lines with an id, a query and one or more "topic:weight" fields.
 * It keys each line by the uppercased id and passes the topic fields on unchanged. The reducer
 * takes the square root of each weight, drops tiny values, sums the roots per topic across all of
 * that id's records, and writes up to MAX_TOPIC_NUM topics in descending order, rounded to four
 * decimals. run takes the input path, output path and reducer count from args[0..2].
 */
package com.evrovan.wisdsugg.lda_inference;

import java.io.IOException;
import java.math.BigDecimal;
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

public class MergeUserTopic extends Configured implements Tool {

  /**
   * Caps how many topics the reducer writes per id.
   */
  private static final long MAX_TOPIC_NUM = 30; // 输出topic最大个数
  
	// Mapper
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * These Text objects are reused on every call, so set must run before each write.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		@Override
		public void map(Object key, Text value, Context context) {
		  String line = value.toString().trim();
		  if( line == null || line.length() < 1 ){ return; }
		  
			try {
        String[] tokens = line.split("\t");
        System.out.println("tokens.length:"+tokens.length);
        // Lines with only an id and a query carry no topic fields and are skipped.
        if( tokens.length < 3 ){ return; }

        String yyid = tokens[0]; 
        String query = tokens[1]; // 仅用于日志输出
        
        StringBuffer sb = new StringBuffer();
        for(int i=2;i<tokens.length;i++) { sb.append(tokens[i]+"\t"); }   
        
        System.out.println("yyid:"+yyid);
        System.out.println("query:"+query);
        System.out.println("val:"+sb.toString());
        
        // Uppercasing makes ids that differ only in case land in the same reduce group.
        keyText.set(yyid.toUpperCase());  
        valueText.set(sb.toString().trim());  
        context.write(keyText, valueText);  
			} catch (Exception e) {
              e.printStackTrace(System.out);
            }
		}
	}
	
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text>  {
      private static Text keyText = new Text();
      private static Text valueText = new Text();
        
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {

          HashMap<String,Double> map = new HashMap<String, Double>();
          String topic = null;
          double weight = 0.0;
          String[] tokens = null;
          String[] pair = null;
          
          for (Text val : values) {
            tokens = val.toString().trim().split("\t");
            for( String tmp : tokens ){
              pair = tmp.split(":");
              if( pair.length != 2 ){ continue; }
              topic = pair[0];
              try {
                // Example: 0.25 becomes 0.5. A pair whose weight fails to parse is skipped without
                // affecting the other pairs.
                weight = Math.sqrt( Double.parseDouble(pair[1]) );
            } catch (Exception e) {
               e.printStackTrace(System.out);
               continue;
            } 
              
              // The cutoff is applied after the square root, so raw weights below 0.000001 are
              // dropped.
              if( weight < 0.001 ){ continue; }
              // Sums per topic across all of the id's records, e.g. t1 with raw weights 0.25 and
              // 0.04 gives 0.5 + 0.2 = 0.7.
              if( map.containsKey(topic) ) {
                weight += map.get(topic);
                map.put(topic, weight);
              }
              else{ map.put(topic, weight); }
            }
          }

          // 按从大到小排序
          ArrayList<Map.Entry<String,Double>> list = new ArrayList<Map.Entry<String,Double>>(map.entrySet());
          // Orders by weight from largest to smallest. Equal weights compare as 0, so their
          // relative order follows the HashMap's iteration order.
          Collections.sort(list, new Comparator<Object>() {
            @SuppressWarnings("unchecked")
              public int compare(Object e1, Object e2) {
                Map.Entry<String, Double> v1 = (Map.Entry<String, Double>) e1;
                Map.Entry<String, Double> v2 = (Map.Entry<String, Double>) e2;
                
                double value1 = Double.parseDouble(v1.getValue().toString());
                double value2 = Double.parseDouble(v2.getValue().toString());
                if( value1 == value2 ){ return 0; }
                return (value1 < value2) ? 1 : -1;
              }
          });

          StringBuffer sb = new StringBuffer();
          BigDecimal bg = null;
          // Stops at the end of the list or at MAX_TOPIC_NUM, whichever comes first.
          for( int i=0;i<list.size() && i<MAX_TOPIC_NUM;i++ ){
            Map.Entry<String, Double> entry = list.get(i);
            bg = new BigDecimal( entry.getValue().doubleValue() );
            // Rounds half up to four places, e.g. 0.70710678 becomes 0.7071.
            double round_value= bg.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
            sb.append( entry.getKey() + ":" + round_value + "\t");
            
          }

          // If no pair survived, the value is an empty string, but the key is still written.
          valueText.set(sb.toString().trim());  
          context.write(key, valueText);    
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new MergeUserTopic(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {
      Configuration conf = new Configuration(); 
      // Gives each map and reduce child JVM a 3 GB maximum heap.
      conf.set("mapred.child.java.opts", "-Xmx3G");
      Job job = new Job(conf);

      job.setJobName("MergeUserTopic devuser");
      job.setJarByClass(MergeUserTopic.class);
      job.setMapperClass(ComputeMapper.class);
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(Text.class);
      job.setReducerClass(ComputeReducer.class);
      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);
      // args[2] must be an integer. A missing or non-numeric value throws before the job is
      // submitted.
      int reduceNum = Integer.parseInt(args[2]);
      job.setNumReduceTasks(reduceNum);

      job.setInputFormatClass(TextInputFormat.class);
      job.setOutputFormatClass(TextOutputFormat.class);

      TextInputFormat.setInputPaths(job, new Path(args[0]));
      TextOutputFormat.setOutputPath(job, new Path(args[1]));

      boolean success = job.waitForCompletion(true);
      // main passes this to System.exit, so 0 means success and 2 means the job failed.
      return  (success ? 0 : 2);
    }
}
