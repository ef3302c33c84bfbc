/*
 * Merges two logs into one score per id and query. SilverLogMapper reads the silver log, keeps ids
 * starting with "8" or "B" and emits a count of 1 per row. SogouRankLogMapper reads the rank log
 * and emits its third field as a count. MergeReducer keeps the largest count seen for each key
 * rather than the sum. Arguments are the output directory, the reduce task count, the silver log
 * path and the rank log path, in that order.
 */
package com.evrovan.wisdsugg.silverlog;

import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SilverLogFormatMerge extends Configured implements Tool{
	private static class SilverLogMapper extends Mapper<Object, Text, Text, LongWritable> {
		private static Text keyText = new Text();
		private static LongWritable valueText = new LongWritable();
		private static String encoding = "GBK";
		
		@Override
		public void map(Object key, Text value, Context context) {			
			// Any failure in this mapper, such as a decoding or normalization error, silently
			// drops the row.
			try {
				// Bytes are decoded as GBK directly instead of through Text.toString(), which
				// would read them as UTF-8.
				String line = new String(value.getBytes(), 0, value.getLength(), encoding);
				if (line == null || line.length() < 1) return;
				
				String[] tokens = line.trim().split("\t");
				if (tokens.length < 2) return;
				
				String yyid = tokens[0];
				// "-" marks a row without an id.
				if (yyid == null || yyid.equalsIgnoreCase("-")) return;
				// Only ids beginning with "8" or "B" are kept.
				if (!(yyid.startsWith("8") || yyid.startsWith("B"))) return;
				
				String query = QueryNormalizer.normalizeQuery(tokens[1]);
				String yyid_query  = yyid + "\t" + query;						
				// Each silver-log row counts as 1; repeats of the same pair do not add up, because
				// the reducer takes the maximum.
				long freq = 1;
				
				keyText.set(yyid_query);
				valueText.set(freq);
				context.write(keyText, valueText);
			} catch (Exception e) {
				
			}
		}
	} 
	
	private static class SogouRankLogMapper extends Mapper<Object, Text, Text, LongWritable> {
		private static Text keyText = new Text();
		private static LongWritable valueText = new LongWritable();
		
		@Override
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1) return;
			
			String[] tokens = line.trim().split("\t");
			if (tokens.length < 3) return;
			
			String yyid = tokens[0];
			if (yyid == null || yyid.equalsIgnoreCase("-")) return;
			
			try {
				String query = QueryNormalizer.normalizeQuery(tokens[1]);
				String yyid_query  = yyid + "\t" + query;	
				
				// The fraction is truncated, so "3.9" gives 3; an unparseable value is printed and
				// the row is skipped.
				int freq = (int) Double.parseDouble(tokens[2]);
				keyText.set(yyid_query);
				valueText.set(freq);
				context.write(keyText, valueText);
				
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	} 
	
	public static class MergeReducer extends
	Reducer<Text, LongWritable, Text, DoubleWritable> {
		private static DoubleWritable valueText = new DoubleWritable();
		private static final double alpha = 0.1;
		private static final double base = 1.0;
		
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values,
				Context context) throws IOException, InterruptedException {
			String[] tokens = key.toString().split("\t");
			if (tokens.length < 1) return;		
			
			String yyid = tokens[0];
			
			// Starting from 0 means a key whose values are all zero or negative scores 0.
			long max_freq = 0;
			for (LongWritable v : values) {
				long freq = v.get();
				// For one key with silver-log values 1 and 1 and a rank value of 5, the result is
				// 5; a key seen only in the silver log scores 1.
				if (max_freq < freq) {
					max_freq = freq;
				}
			}
			
			double finalScore = 0.0;
			finalScore = max_freq;
			
			valueText.set(finalScore);
			context.write(key, valueText);
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SilverLogFormatMerge(), args);
		System.exit(ret);
	}
	
	@Override
	public int run(String[] args) throws Exception {		
		String[] otherArgs = args;
		Configuration conf = getConf();
		int i = 0;
		// Arguments are the output directory and the reduce task count, followed by the two input
		// paths read below.
		String outputDir = otherArgs[i++];
		int reduceNum = Integer.parseInt(otherArgs[i++]);
		
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", 
				LzopCodec.class, CompressionCodec.class);
		
		Job job = new Job(conf);		
		job.setJobName("SilverLogFormatMerge");
        job.setJarByClass(SilverLogFormatMerge.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(LongWritable.class);        
        job.setReducerClass(MergeReducer.class);        
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(DoubleWritable.class);        
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        // MultipleInputs replaces this input format with its delegating one and pairs each path
        // with its own mapper; arguments past the fourth are ignored.
        job.setOutputFormatClass(TextOutputFormat.class);
        
        // SILVERLOG
        MultipleInputs.addInputPath(job, new Path(otherArgs[i++]), 
        		TextInputFormat.class, 
        		SilverLogMapper.class);
        
        // SOGOU RANK LOG
        MultipleInputs.addInputPath(job, new Path(otherArgs[i++]), 
        		TextInputFormat.class, 
        		SogouRankLogMapper.class);
        
        TextOutputFormat.setOutputPath(job, new Path(outputDir));
        boolean succeed = job.waitForCompletion(true);
        
        System.err.println("output: " + outputDir);
        // Exit code is 0 on success and 2 when the job fails.
        return succeed ? 0 : 2;
	}
}
