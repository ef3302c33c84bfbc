/*
 * Runs a MapReduce job that reads tab-separated lines of yyid, query and count, the shape
 * SogouRankParser writes, normalizes each query again and sums the counts per yyid and normalized
 * query. The sum is written as a double, and the output is compressed with LzopCodec.
 */
package com.evrovan.wisdsugg.sogourank;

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

public class SogouRankFormat extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, LongWritable> {
		Text keyText = new Text();
		LongWritable valueText = new LongWritable();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1) {
				return;
			}
			// The line is trimmed before splitting, and any line without exactly three fields is
			// skipped; a non-numeric third field makes Long.parseLong throw out of map.
			String tokens[] = line.trim().split("\t");
			if (tokens.length != 3) {
				return;
			}
			// Normalizing here lets raw queries that normalize to the same text share one key, so
			// their counts merge in the reducer.
			String query = QueryNormalizer.normalizeQuery(tokens[1]);
			String yyid_query = tokens[0] + "\t" + query;
			long freq = Long.parseLong(tokens[2]);

			try {
				keyText.set(yyid_query);
				valueText.set(freq);
				context.write(keyText, valueText);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static class ComputeReducer extends
			Reducer<Text, LongWritable, Text, DoubleWritable> {
		private static DoubleWritable valueText = new DoubleWritable();
		private final static double alpha = 0.1;
		private final static double base = 1.0;

		protected void reduce(Text key, Iterable<LongWritable> values,
				Context context) throws IOException, InterruptedException {
			String[] tokens = key.toString().split("\t");
			// Only a key made of nothing but tabs splits into an empty array and is skipped.
			if (tokens.length < 1)
				return;
			String yyid = tokens[0];
			int freq = 0;
			for (LongWritable v : values) {
				freq += v.get();
			}
			double finalScore = 0;
			// The score is the plain summed count, e.g. counts 2 and 3 for one key give 5.0.
			finalScore = freq;
			valueText.set(finalScore);
			context.write(key, valueText);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SogouRankFormat(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		// Compression settings go on conf before the Job is built from it, so the job's
		// configuration includes them.
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", LzopCodec.class,
				CompressionCodec.class);

		Job job = new Job(conf);
		job.setJobName("SogouRankFormat user_a");
		job.setJarByClass(SogouRankFormat.class);

		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(LongWritable.class);

		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(DoubleWritable.class);

		// Arguments are input path, output path and reducer count; returns 0 on success and 2
		// otherwise.
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		TextInputFormat.setInputPaths(job, new Path(args[0]));
		TextOutputFormat.setOutputPath(job, new Path(args[1]));

		boolean success = job.waitForCompletion(true);
		
		return success ? 0 : 2;
	}
}
