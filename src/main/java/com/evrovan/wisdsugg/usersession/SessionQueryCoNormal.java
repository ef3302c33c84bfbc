/*
 * Runs a MapReduce job that turns four-field pair records (query1, query2, co-count, count) into a
 * normalized score for each unordered query pair. The mapper puts the pair in sorted order so that
 * both directions of a pair meet in one reduce call, with co-count and count as the value. The
 * reducer takes the first two usable values and keeps the pair only when their co-counts agree and
 * reach minCo. It then writes co / sqrt(n1 * n2) under both orders of the pair.
 */
package com.evrovan.wisdsugg.usersession;

import java.io.IOException;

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

public class SessionQueryCoNormal extends Configured implements Tool {

	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		/**
		 * Orders the two queries by String.compareTo, so (b, a) and (a, b) give the same key
		 * "a\tb".
		 */
		private String ComputeKey(String last_query, String query) {
			if (last_query.compareTo(query) < 0)
				return last_query + "\t" + query;
			return query + "\t" + last_query;
		}

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1)
				return;
			String[] tokens = line.trim().split("\t");
			try {
				// Lines without exactly four fields are skipped.
				if (tokens.length == 4) {
					keyText.set(this.ComputeKey(tokens[0], tokens[1]));
					valueText.set(tokens[2] + "\t" + tokens[3]);
					context.write(keyText, valueText);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {
		/**
		 * Minimum shared co-count, from the minCo setting, default 5.
		 */
		private int minCo = 5;

		protected void setup(Context context) throws IOException,
				InterruptedException {
			minCo = context.getConfiguration().getInt("minCo", 5);
		}

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			int co1 = 0;
			int co2 = 0;
			int n1 = 0;
			int n2 = 0;
			// i is 1 while the first value is awaited and 2 for the second; values without two
			// fields are skipped.
			int i = 1;
			String[] keysplits = key.toString().split("\t");
			if (keysplits.length != 2)
				return;
			for (Text v : values) {
				String[] splits = v.toString().split("\t");
				if (splits.length != 2)
					continue;
				if (i == 2) {
					// A non-numeric field makes parseInt throw and fails the reduce call.
					co2 = Integer.parseInt(splits[0]);
					n2 = Integer.parseInt(splits[1]);
					break;
				}
				if (i == 1) {
					co1 = Integer.parseInt(splits[0]);
					n1 = Integer.parseInt(splits[1]);
					i++;
					continue;
				}
			}
			// With only one usable value co2 stays 0, so the pair passes only if co1 is also 0 and
			// minCo is at most 0.
			if(!(co1 == co2)) return;
			if(co1 < minCo) return;
			double score = 0;
			// co1 is divided by a double, so the result is fractional: co 20, n1 100, n2 400 gives
			// 20 / 200 = 0.1.
			score = co1 / Math.sqrt(n1 * n2);

			// Written in both orders so each query can be looked up as the first field.
			context.write(new Text(keysplits[0] + "\t" + keysplits[1]),new Text(String.valueOf(score)));
			context.write(new Text(keysplits[1] + "\t" + keysplits[0]),new Text(String.valueOf(score)));

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SessionQueryCoNormal(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UigsSession");

		int i = 0;
		String outputDir = args[i++];

		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SessionQueryCoNormal.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, UigsFormatSourceIdMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);

		return (succeed ? 0 : 2);
	}

}
