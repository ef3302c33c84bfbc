/*
 * Gives each distinct query a sequence number within its reducer and records how many queries each
 * reducer numbered. ComputeMapper emits the second field of each line as a key, the shuffle groups
 * duplicates, and ComputeReducer writes each query with a running number, adding one to a counter
 * named after its partition. After the job, run reads those counters in partition order and writes
 * them to a local file, one per line, the same layout FormatYyidALS reads from yyid_count.
 */
package com.evrovan.wisdsugg.utilapps;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Query2Id extends Configured implements Tool {
	private static String encoding = "GBK";

	private static String getKeyName(int partition) {
		return "max_count_" + partition;
	}

	private static String GROUP_NAME = "STAT_QUERY";

	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		private HashMap<String, Integer> filter_word = new HashMap<String, Integer>();

		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			if (line == null) return;
			if (line.equals("")) return;
			String[] items = line.split("\t");
			// At least three fields are required; only the second, the query, is used.
			if (items.length > 2) {
				String query = items[1].trim();
				if (query.length() > 0) {
					keyText.set(query);
					valueText.set("");
					context.write(keyText, valueText);
				}
			}	
		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		private static Text valueText = new Text();
		/**
		 * Reduce runs once per distinct query, so numbers go 1, 2, 3 in key order within a
		 * partition: keys "a", "a", "b" give a 1 and b 2, and the counter ends at 2.
		 */
		private int count;
		String key_name;

		protected void setup(Context context) throws IOException, InterruptedException {
			int partitionNo = context.getConfiguration().getInt(
					"mapred.task.partition", -1);
			// run looks up the counters max_count_0 to max_count_<n-1>, so it depends on this
			// partition number.
			key_name = getKeyName(partitionNo);
			System.err.println("patation:" + partitionNo);
			count = 0;
		}

		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			count++;
			valueText.set(String.valueOf(count));
			context.write(key, valueText);
			Counter counter = context.getCounter(GROUP_NAME, key_name);
			counter.increment(1);
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new Query2Id(), args);
		System.exit(ret);
	}

	/**
	 * Writes the lines in GBK, overwriting the file; an IOException is printed and rethrown, so
	 * run fails.
	 */
	void write(String out_file, List<String> strs) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file, false), encoding));
			for (String line : strs) {
				writer.write(line);
				writer.newLine();
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("Query2Id");

		int i = 0;
		// Arguments are the local counts file, the output dir, the reducer count, then one or more
		// input paths.
		String outputfile = args[i++];
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(Query2Id.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);

		System.err.println("output: " + outputDir);

		List<String> strs = new ArrayList<String>();
		// Line i holds partition i's distinct-query count, which is the highest number that
		// reducer wrote; the file is written even when the job failed.
		for (i = 0; i < reduceNum; i++) {
			String key_name = getKeyName(i);
			long value = job.getCounters().findCounter(GROUP_NAME, key_name).getValue();
			strs.add(String.valueOf(value));
		}
		write(outputfile, strs);
		return (succeed ? 0 : 2);
	}
}
