/*
 * Turns the joined records from the first merge job into a cosine similarity per query pair. The
 * mapper keys each three-field line by its pair string. The reducer therefore receives both halves
 * of a pair: each carries the dot product, one carries the left query's square sum and the other
 * carries the right query's. It writes dot / sqrt(leftSum * rightSum) and drops any pair where one
 * of those three values is missing or zero.
 */
package com.evrovan.wisdsugg.lda_sim;

import java.io.IOException;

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

public class MergeSecondCosinDenominator extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
        private static Text keyText = new Text();
        private static Text valueText = new Text();

        public void map(Object key, Text value, Context context) {
            try {
                String[] tokens = value.toString().trim().split("\t");
                // Only lines with exactly three tab fields (pair, dp token, query-sum token) are
                // used.
                if (tokens.length != 3) {
                    return;
                }
                
                keyText.set(tokens[0]);
                valueText.set(tokens[1] + "\t" + tokens[2]);
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
    	
    	private static Text valueText = new Text();
    	
        protected void reduce(Text key, Iterable<Text> values, Context context) 
        		throws IOException, InterruptedException {
        	
        	// The pair key is parsed again so that each \1-tagged sum can be assigned to the left
        	// or right query by name.
        	String[] tokens = key.toString().split("\3");
        	if (tokens.length != 2){
        		return;
        	}
        	String[] pair = tokens[0].split("\2");
        	if (pair.length != 2){
        		return;
        	}
        	String first_query = pair[0];
        	
        	pair = tokens[1].split("\2");
        	if (pair.length != 2){
        		return;
        	}
        	String second_query = pair[0];
        	
        	double dot_product = 0;
            double first_query_square_sum = 0;
            double second_query_square_sum = 0;
            
            for (Text val : values) {
            	tokens = val.toString().split("\t");
            	for (String str: tokens){
            		// Both halves carry the same "dp" value, so overwriting it is harmless. If
            		// both queries match case-insensitively, only the first-query branch fires,
            		// the second sum stays 0, and the pair is dropped. A number that fails to
            		// parse is not caught here and propagates out of reduce.
            		pair = str.split("\1");
                	if (pair.length == 2){
                		if (pair[0].equalsIgnoreCase("dp")){
                			dot_product = Double.parseDouble(pair[1]);
                		}else if (pair[0].equalsIgnoreCase(first_query)){
                			first_query_square_sum = Double.parseDouble(pair[1]);
                		}else if (pair[0].equalsIgnoreCase(second_query)){
                			second_query_square_sum = Double.parseDouble(pair[1]);
                		}
                	}
            	}
            }
            // A zero means a value never arrived or a vector had no weight. Skipping it avoids
            // division by zero and also removes pairs with zero dot product.
            if (dot_product == 0 || first_query_square_sum == 0 || second_query_square_sum == 0){
            	return;
            }
            
            // For example, a dot product of 6 with sums 4 and 9 gives 6 / sqrt(36) = 1.0.
            double cosin_similarity = dot_product / Math.sqrt(first_query_square_sum * second_query_square_sum);
            valueText.set(Double.toString(cosin_similarity));
            context.write(key, valueText);
        }
    }

    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new MergeSecondCosinDenominator(), args);
        System.exit(res);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = new Configuration();
        conf.set("mapred.child.java.opts", "-Xmx4G");
        Job job = new Job(conf);
        job.setJobName("MergeSecondCosinDenominator jdoe");
        job.setJarByClass(MergeSecondCosinDenominator.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // Arguments are the input, the output directory and the reducer count.
        int reduceNum = Integer.parseInt(args[2]);
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0])});
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
