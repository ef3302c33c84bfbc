/*
 * Counts page-view records per user-and-query pair from tab-separated log lines and writes a
 * smoothed score per pair as LZO-compressed text. The mapper keeps lines of at least 39 fields
 * whose field 7 is "pv", takes field 6 as the user id under the condition below, normalizes field
 * 36 as the query and emits the pair with a count of 1. The reducer sums those counts into 1 + 0.1
 * × count, and run wires both into one job.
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

public class UigsFormatSUV extends Configured implements Tool {

	private static class UigsFormatMapper extends
			Mapper<Object, Text, Text, LongWritable> {
		/**
		 * Shared Writable instances are reused for every record; each write serializes their
		 * current contents, so overwriting them on the next call does not change earlier output.
		 */
		private static Text keyText = new Text();
		private static LongWritable valueText = new LongWritable();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();

			if (line == null || line.length() < 1)
				return;

			String[] tokens = line.trim().split("\t");
			// A line with fewer than 39 tab-separated fields after trimming is logged to stderr
			// and skipped.
			if (tokens.length < 39) {
				System.err.println("Field num < 39 :" + line);
				return;
			}

			String log_type = tokens[7];
			if (! log_type.equalsIgnoreCase("pv")) {
				return;
			}

			String yyid = tokens[2];
			String suv = tokens[6];
			String is_sogou_browser = tokens[38];

			// fall back to suv when yyid is missing or the browser flag is "0"
			if ((yyid == null || yyid.equalsIgnoreCase("-") || yyid.equals("")
					|| is_sogou_browser.equals("0"))
					&& ! (suv == null || suv.equals("") || suv.equalsIgnoreCase("-"))) {
				yyid = suv;
			} else {
				// Every other record is skipped, including one with a usable field-2 id whose
				// field 38 is not "0", and any record whose field 6 is empty or "-".
				return;
			}
			
			// Any exception from normalization or writing is caught and ignored, so that record
			// simply produces no output.
			try {
				String query = tokens[36];
				
				query = QueryNormalizer.normalizeQuery(query);
				String yyid_query = yyid + "\t" + query;
				
				long freq = 1;
				keyText.set(yyid_query);
				valueText.set(freq);

				context.write(keyText, valueText);
			} catch (Exception e) {
			}
		}
	}

	public static class UigsFormatReducer extends
			Reducer<Text, LongWritable, Text, DoubleWritable> {
		private static DoubleWritable valueText = new DoubleWritable();

		private final static double alpha = 0.1;
		private final static double base = 1;
		
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values,
				Context context) throws IOException, InterruptedException {
			// Counts are summed into an int and the score grows linearly: three occurrences give 1
			// + 0.1 × 3 = 1.3, and a single one gives 1.1.
			int freq = 0;
			for (LongWritable v : values) {
				freq += v.get();
			}
			double finalScore = base + alpha * freq;
			valueText.set(finalScore);
			context.write(key, valueText);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UigsFormatSUV(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		
		//开启压缩
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", LzopCodec.class, CompressionCodec.class);
		
		Job job = new Job(conf);

		job.setJobName("UigsFormat suv jdoe");

		job.setJarByClass(UigsFormatSUV.class);

		job.setMapperClass(UigsFormatMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(LongWritable.class);

		job.setReducerClass(UigsFormatReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(DoubleWritable.class);
		
		// Arguments are positional: args[0] is the input path, args[1] the output path and args[2]
		// the reducer count; a missing or non-numeric third argument throws here, before the job
		// runs.
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		TextInputFormat.setInputPaths(job, new Path(args[0]));
		TextOutputFormat.setOutputPath(job, new Path(args[1]));

		boolean success = job.waitForCompletion(true);
		// Gives 0 on success and 2 on job failure, which main passes to System.exit.
		return success ? 0 : 2;
	}
}
