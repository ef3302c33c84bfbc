/*
 * Joins identifier records with query records so that each yyid is replaced by a global numeric
 * id. YYIDMapper reads "yyid, local number" lines, shifts each number by an offset taken from
 * prefix sums of per-file counts, and tags the key with 0. ComputeMapper reads "yyid, query,
 * count" lines and tags the key with 1. FormatPartitioner sends both tags of one yyid to the same
 * reducer, where "0" sorts before "1", so the reducer meets the id first and carries it across
 * reduce calls in its fields. Each output line holds the id, the query and the count.
 */
package com.evrovan.wisdsugg.utilapps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FormatYyidALS extends Configured implements Tool {
	/**
	 * The map key is yyid, SPLIT, tag; the partitioner and the reducer cut it at the first tab, so
	 * a yyid holding a tab would be cut short.
	 */
	private static String SPLIT = "\t";
	/**
	 * Counters in this group record query records whose yyid had no id record before them (no_id)
	 * and id records that follow another for the same yyid (dup).
	 */
	private static String GROUP_NAME = "NOTICE";
	private static String NO_ID_COUNT_NAME = "no_id_invalid_count";
	private static String DUP_ID_COUNT_NAME = "dup_id_invalid_count";

	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			if (line == null) return;
			if (line.equals("")) return;
			String[] items = line.split("\t");
			// A query that itself contains a tab makes four fields, so its line is dropped here.
			if (items.length != 3) return;
			String yyid = items[0].trim();
			String query = items[1].trim();
			String count = items[2].trim();
			// Tag 1 sorts after tag 0, e.g. "abc\t0" comes before "abc\t1", so the id record of a
			// yyid reaches the reducer ahead of its queries.
			keyText.set(yyid + SPLIT + "1");
			valueText.set(query + "\t" + count);
			context.write(keyText, valueText);
		}
	}

	public static class FormatPartitioner extends Partitioner<Text, Object> {
		/**
		 * Only the yyid before the first tab is hashed, so "abc\t0" and "abc\t1" land in the same
		 * partition; hashing the whole key could separate them.
		 */
		public int getPartition(Text key, Object val, int numPartitions) {
			String line = key.toString();
			int idx = line.indexOf(SPLIT);
			String new_key = null;
			if (idx != -1) {
				new_key = line.substring(0, idx);
			}
			HashPartitioner<Text, Text> p = new HashPartitioner<Text, Text>();
			return p.getPartition(new Text(new_key), new Text(), numPartitions);
		}
	}

	private static class YYIDMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		/**
		 * Offset added to every number this mapper emits; it is set once in setup, from the
		 * split's file name.
		 */
		private int base_count = 0;

		protected void setup(Context context) throws IOException, InterruptedException {
			// The path is read from the configuration key yyid_count and opened on the task's
			// local file system as GBK text, one integer per line.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("yyid_count")), Charset.forName("GBK"));
			BufferedReader br = new BufferedReader(isr);
			String line = null;	
			List<Integer> yyid_counts = new ArrayList<Integer>();
			int last_count = 0;
			while((line = br.readLine()) != null) {
				if (yyid_counts.size() == 0) {
					yyid_counts.add(0);
				}
				else {
					int count = yyid_counts.get(yyid_counts.size() - 1);
					count += last_count;
					System.out.println(count);
					yyid_counts.add(count);
				}
				last_count = Integer.parseInt(line.trim());
			}
			br.close();
			isr.close();

			String file = null;
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> splitClass = inputSplit.getClass();
			FileSplit fileSplit = null;
			// Paths added through MultipleInputs arrive as TaggedInputSplit, so its getInputSplit
			// is called reflectively, with setAccessible, to reach the underlying FileSplit and
			// its path.
			if (splitClass.equals(FileSplit.class)) {
			}
			else if (splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				try {
					Method getInputSplitMethod = splitClass
							.getDeclaredMethod("getInputSplit");

					getInputSplitMethod.setAccessible(true);
					fileSplit = (FileSplit) getInputSplitMethod
							.invoke(inputSplit);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();	
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			file = fileSplit.getPath().toString();
			if (file != null) {
				System.out.println("file:" + file);
				// The number after the last "-" of the path selects the offset: for a file ending
				// in part-r-00002 and counts 5, 3, 7, idx is 2 and base_count is 8.
				String[] arr = file.split("-");
				if (arr.length > 0) {
					int idx = Integer.parseInt(arr[arr.length - 1]);
					base_count = yyid_counts.get(idx);
					System.out.println(idx + "\t" + base_count);
				}
			}
		}

		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			if (line == null) return;
			if (line.equals("")) return;
			String[] items = line.split("\t");
			// Only two-field lines are used; the second field must parse as an integer, or map
			// throws.
			if (items.length == 2) {
				String yyid = items[0].trim();
				int count = Integer.parseInt(items[1].trim());
				count += base_count;
				keyText.set(yyid + SPLIT + "0");
				valueText.set(String.valueOf(count));
				context.write(keyText, valueText);
			}
		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		private static Text valueText = new Text();
		/**
		 * lastKey and id persist between reduce calls; this works because one yyid's keys all
		 * reach this reducer one after another, tag 0 first.
		 */
		private String lastKey;
		private String id;

		protected void setup(Context context) throws IOException, InterruptedException {
		}

		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			String keyStr = key.toString();	
			int idx = keyStr.indexOf(SPLIT);
			if (idx != -1) {
				String new_key = keyStr.substring(0, idx);				
				String tag = keyStr.substring(idx + 1);
				// The same yyid as the previous call: tag 0 means another id record and is only
				// counted, while tag 1 writes each query line after the remembered id.
				if (lastKey != null && lastKey.equals(new_key)) {
					if (tag.equals("0")) {
						Counter counter = context.getCounter(GROUP_NAME, DUP_ID_COUNT_NAME);
						counter.increment(1);
						System.err.println("error");
					}
					else if (id != null && !id.equals("")) {
						Iterator<Text> iterator = values.iterator();
						while (iterator.hasNext()) {
							Text val = iterator.next();
							context.write(new Text(id), val);
						}
					}
				}
				else {
					// A new yyid: tag 0 takes its first value as the id and ignores any further
					// values, while tag 1 means no id record came first, so its queries are
					// counted and dropped.
					if (tag.equals("0")) {
						Iterator<Text> iterator = values.iterator();
						if (iterator.hasNext()) {
							Text val = iterator.next();
							id = val.toString();
						}
					}
					else {
						System.err.println("error");
						Counter counter = context.getCounter(GROUP_NAME, NO_ID_COUNT_NAME);
						counter.increment(1);
					}
				}
				lastKey = new_key;
			}
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new FormatYyidALS(), args);
		System.exit(ret);
	}

	/**
	 * Arguments are the output dir, the reducer count, the id input path, then one or more query
	 * paths; yyid_count must also be set in the configuration, e.g. with -D, which ToolRunner
	 * parses before run is called.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("FormatYyidALS");

		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(FormatYyidALS.class);
		job.setPartitionerClass(FormatPartitioner.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, YYIDMapper.class);
		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);

		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}
}
