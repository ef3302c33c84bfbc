/*
 * Counts, per reducer, the yyids that have a zero count in a first input and how many of those
 * also occur in a second input. ComputeMapper tags zero-count yyids of the first input with "1",
 * ComputeAllMapper tags every yyid of the second input with "2", and YYIDHashPartitioner routes
 * keys by their last hex digit. ComputeReducer writes each yyid seen under both tags and adds to
 * two counters named after its partition number.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class In extends Configured implements Tool {
	public static class YYIDHashPartitioner extends Partitioner<Text, Object> {

		/**
		 * The key's last character is read as a hex digit: a key ending in "b" gives 11, which
		 * with 4 reducers is partition 3; a non-hex last character throws inside the try, is
		 * printed, and leaves idx at 0, so partition 0.
		 */
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			int idx = 0;
			try {
				idx = Integer.parseInt(strKey.substring(strKey.length() - 1, strKey.length()), 16);
			}
			catch (Exception e) {
				System.out.println(strKey);
				e.printStackTrace();
			}
			return idx % numPartitions;
		}
	}

	private static String encoding = "GBK";

	/**
	 * Counter names carry the partition number, so each reducer's totals stay separate, e.g.
	 * have_count_3.
	 */
	private static String getKeyName(int partition) {
		return "have_count_" + partition;
	}

	private static String getAllKeyName(int partition) {
		return "all_count_" + partition;
	}

	private static String GROUP_NAME = "STAT";

	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			if (line == null) return;
			if (line.equals("")) return;
			String[] items = line.split("\t");
			String yyid = items[0].trim();	
			String num_str = items.length > 1 ? items[1].trim() : "";
			int num = 0;
			try {
				// A second field that is missing or not a number leaves num at 0, so such a line counts like
				// a 0.
				num = Integer.parseInt(num_str);
			}
			catch (Exception e) {}
			// A line such as "abc\t5" emits nothing; only yyids whose count is zero reach the
			// reducer under tag "1".
			if (yyid.length() > 0 && num == 0) {
				keyText.set(yyid);
				valueText.set("1");
				context.write(keyText, valueText);
			}
		}
	}

	private static class ComputeAllMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			if (line == null) return;
			if (line.equals("")) return;
			String[] items = line.split("\t");
			String yyid = items[0].trim();	
			// Every non-empty first field is tagged "2", whatever the rest of the line holds.
			if (yyid.length() > 0) {
				keyText.set(yyid);
				valueText.set("2");
				context.write(keyText, valueText);
			}
		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		String key_name;
		String all_key_name;

		protected void setup(Context context) throws IOException, InterruptedException {
			// When the configuration lacks the partition number, -1 is used, giving counter names
			// such as have_count_-1.
			int partitionNo = context.getConfiguration().getInt(
					"mapred.task.partition", -1);
			key_name = getKeyName(partitionNo);
			all_key_name = getAllKeyName(partitionNo);
			System.err.println("patation:" + partitionNo);
		}

		/**
		 * A yyid may repeat in either input; the two flags make it count at most once in each
		 * counter, however many values arrive.
		 */
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			boolean inFirst = false;
			boolean inSecond = false;
			Iterator<Text> iterator = values.iterator();
			while (iterator.hasNext()) {
				Text val = iterator.next();
				if (val.toString().equals("1")) {
					inFirst = true;
				}
				if (val.toString().equals("2")) {
					inSecond = true;
				}
			}
			// Found in both inputs: counted under have_count and written with an empty value.
			if (inFirst && inSecond) {
					Counter counter = context.getCounter(GROUP_NAME, key_name);
					counter.increment(1);
					context.write(key, new Text(""));
			}
			// all_count counts every zero-count yyid of the first input, whether or not it occurs
			// in the second.
			if (inFirst) {
				Counter counter = context.getCounter(GROUP_NAME, all_key_name);
				counter.increment(1);
			}
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new In(), args);
		System.exit(ret);
	}

	/**
	 * Writes the lines in GBK, overwriting the file; an IOException is printed and not passed on.
	 */
	void write(String out_file, List<String> strs) {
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
		}
	}

	/**
	 * Arguments are the output dir, the reducer count, the first input (zero counts) and the
	 * second input; any further arguments are ignored.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("In");

		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(In.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduceNum);

		job.setOutputFormatClass(GBKOutputFormat.class);

		job.setPartitionerClass(YYIDHashPartitioner.class);

		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, 
																ComputeMapper.class);

		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, 
																ComputeAllMapper.class);

		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);

		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}
}
