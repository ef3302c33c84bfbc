/*
 * Joins each query pair's dot product with the square sum of each of its two queries, keyed by
 * query. The mapper reads two kinds of tab-separated lines. A pair line
 * "query\2type\3query\2type<TAB>score" is emitted once under each bare query, and a line without
 * \3 is emitted under its query tagged "square_sum". For each query, the reducer buffers that
 * query's pair records, picks up its square sum, and writes every pair again keyed by the pair
 * string with the dot product and this query's sum attached. A well-formed pair therefore yields
 * two output lines, one per side, and the second merge job combines them.
 */
package com.evrovan.wisdsugg.lda_sim;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class MergeFirstCosinDenominator extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
        /**
         * These Text objects are static and are refilled before every write, so they hold only the
         * most recent record.
         */
        private static Text keyText = new Text();
        private static Text valueText = new Text();

        public void map(Object key, Text value, Context context) {
            try {
                // A line that does not split into exactly two tab fields is dropped without
                // output.
                String[] tokens = value.toString().trim().split("\t");
                if (tokens.length != 2) {
                    return;
                }
                
                String score = tokens[1];
                
                String query = null;
                // a query pair is "query\2type\3query\2type"; otherwise the line holds a single query's square sum
                if (tokens[0].contains("\3")){
                	String query_pair = tokens[0];
                    String[] query_pair_tokens = query_pair.split("\3");
                    if (query_pair_tokens.length != 2) {
                        return;
                    }
                    
                    // The type after \2 is only checked for presence and then discarded, so the
                    // reduce key is the bare query text.
                    String[] query_type = query_pair_tokens[0].split("\2");
                    if (query_type.length != 2){
                    	return;
                    }
                    query = query_type[0];
                    
                    // The left side is written before the right side is validated, so a pair whose
                    // right half is malformed still produces this one record.
                    keyText.set(query);
                    valueText.set(query_pair + "\t" + score);
                    context.write(keyText, valueText);
                    
                    query_type = query_pair_tokens[1].split("\2");
                    if (query_type.length != 2){
                    	return;
                    }
                    query = query_type[0];
                    keyText.set(query);
                    valueText.set(query_pair + "\t" + score);
                    context.write(keyText, valueText);
                }else{
                	query = tokens[0];
                	keyText.set(query);
                    valueText.set("square_sum" + "\t" + score);
                    context.write(keyText, valueText);
                }
                
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
    	
    	private static Text keyText = new Text();
        private static Text valueText = new Text();

        protected void reduce(Text key, Iterable<Text> values, Context context) 
        		throws IOException, InterruptedException {
        	
        	String query = key.toString();
        	// Pair records are buffered because the square_sum record may arrive before, after or
        	// between them, and the sum must be known before anything is written.
        	List<String> list = new ArrayList<String>();
        	// This stays 0 if no square_sum record arrives or it fails to parse, and the second
        	// job then drops the pair because it skips zero sums. If several sum records arrive,
        	// the last one parsed wins.
        	double square_sum = 0;
            for (Text val : values) {
            	String[] tokens = val.toString().split("\t");
                if (tokens.length != 2) {
                    continue;
                }
                
                if (tokens[0].equalsIgnoreCase("square_sum")){
                	try{
                		square_sum = Double.parseDouble(tokens[1]);
                	}catch(Exception e){
                		e.printStackTrace(System.out);
                	}
                }else{
                	list.add(val.toString());	
                }
            }
            
            for (String str : list){
            	String[] tokens = str.split("\t");
                if (tokens.length != 2) {
                    continue;
                }
                
                String query_pair = tokens[0];
                String dot_product = tokens[1];
                keyText.set(query_pair);
				// For query "a", pair "a\2t\3b\2u", dot product 0.5 and sum 4.0, this writes key
				// "a\2t\3b\2u" with value "dp\1" "0.5<TAB>a\1" "4.0". The output line then has the
				// three tab fields that the second job's mapper requires.
				valueText.set("dp\1" + dot_product + "\t" + query + "\1" + square_sum);
				context.write(keyText, valueText);
            }
            
        }
    }

    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new MergeFirstCosinDenominator(), args);
        System.exit(res);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = new Configuration();
        conf.set("mapred.child.java.opts", "-Xmx4G");
        Job job = new Job(conf);
        job.setJobName("MergeFirstCosinDenominator jdoe");
        job.setJarByClass(MergeFirstCosinDenominator.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // Arguments are the first input, second input, output directory and reducer count. A
        // missing or non-numeric fourth argument throws before the job is submitted.
        int reduceNum = Integer.parseInt(args[3]);
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        // Both inputs go through the same mapper, which tells the record kinds apart by content
        // alone.
        TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0]), new Path(args[1])});
        TextOutputFormat.setOutputPath(job, new Path(args[2]));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
