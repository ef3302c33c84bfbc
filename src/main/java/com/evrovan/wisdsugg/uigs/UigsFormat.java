/*
 * Counts how many pv log lines hold each pair of a user id and a normalized query. The counts are
 * written as text with LZO output compression. The mapper keeps lines with at least 39 tab fields,
 * a log type of "pv" in any case in field 7, and an id in field 2 other than "-". For each, it
 * emits the id and query joined by a tab, with a count of 1. The reducer sums those ones per pair.
 */
package com.evrovan.wisdsugg.uigs;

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
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsFormat extends Configured implements Tool {
	
	private static class UigsFormatMapper extends
			Mapper<Object, Text, Text, LongWritable> {
      	private static Text keyText = new Text();
		/**
		 * Despite its name this holds the count, always 1 when written.
		 */
		private static LongWritable valueText = new LongWritable();

		@Override
		public void map(Object key, Text value, Context context) {
			
			String strCur = value.toString();
			if(strCur == null || strCur.length() < 1)
				return ;
			String[] tmpStrings = strCur.trim().split("\t");
			if(tmpStrings.length < 39) {
				return;
			}
			
			String log_type = tmpStrings[7];
			if (!log_type.equalsIgnoreCase("pv")) {
				return;
			}
			
			String yyid = tmpStrings[2];
			if(yyid == null || yyid.equalsIgnoreCase("-"))
				return ;

			try {
              	// The query is field 36, normalized; any exception from normalizing or writing is
              	// swallowed and the line is silently dropped.
              	String query = QueryNormalizer.normalizeQuery(tmpStrings[36]);
				// Keying on id plus query counts the same query separately for each id.
				String yyid_query = yyid + "\t" + query;
              	long freq = 1L;
				keyText.set(yyid_query);
				valueText.set(freq);
              	context.write(keyText, valueText);
			} catch (Exception e) {}
		}
	}

	public static class UigsFormatReducer extends
			Reducer<Text, LongWritable, Text, DoubleWritable> {
		private static DoubleWritable valueText = new DoubleWritable();

      	private static final double alpha = 0.1;
      	private static final double base = 1.0;
		
		protected void reduce(Text key, Iterable<LongWritable> values, Context context)
		throws IOException, InterruptedException {
			String[] tmpStrings = key.toString().split("\t");
			if(tmpStrings.length < 1)
				return ;
			String yyid = tmpStrings[0];
			
          	int freq_sum = 0;
            for (LongWritable val: values) {
            	// The compound += narrows each long to int, so a total above Integer.MAX_VALUE
            	// would wrap.
            	freq_sum += val.get();
            }
            // The int total is written as a double, so 3 matching lines show as 3.0.
            valueText.set(freq_sum);
            context.write(key, valueText);
		}
	}
	
	public static void main(String[] args) throws Exception {
			int res = ToolRunner.run(new UigsFormat(), args);
			System.exit(res);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		// Compression is set on conf before new Job(conf), because the Job takes its own copy of
		// the configuration when built.
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", LzopCodec.class,
				CompressionCodec.class);		
		Job job = new Job(conf);
		job.setJobName("UigsFormat jdoe");
		job.setJarByClass(UigsFormat.class);
		job.setMapperClass(UigsFormatMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(LongWritable.class);
		job.setReducerClass(UigsFormatReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(DoubleWritable.class);
		// args[0] is the input path, args[1] the output path, args[2] the reducer count.
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0]) });
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		boolean success =  job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
