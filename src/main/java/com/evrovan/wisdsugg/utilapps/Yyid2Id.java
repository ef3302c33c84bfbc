/*
 * Gives a sequence number to each distinct 32-character id found as the first tab field of the
 * input, using a Hadoop job. ComputeMapper filters the ids and emits them as keys. Each
 * ComputeReducer numbers the keys of its own partition from 1 in sorted order and counts them in a
 * job counter named after the partition. After the job finishes, run reads those per-partition
 * counters and writes them to a local file, one per line in partition order.
 */
package com.evrovan.wisdsugg.utilapps;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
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

public class Yyid2Id extends Configured implements Tool {
	/**
	 * Charset of the local counts file written by write.
	 */
	private static String encoding = "GBK";
	private static String GROUP_NAME = "STAT_YYID";
	/**
	 * Both the reducer and the driver build counter names here, so run finds exactly what each
	 * reducer incremented. For example, partition 3 gives max_count_3.
	 */
	private static String getKeyName(int partition) {
		return "max_count_" + partition;
	}
	
	private static class ComputeMapper extends Mapper<Object,Text,Text,Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		@SuppressWarnings("deprecation")
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			if(line == null) return;
			if (line.equals("")) return;
			{
				// Only the trimmed first field is used, and an id whose length is not exactly 32
				// is dropped. A line with no tabs counts as a single field.
				String[] items = line.split("\t");
				String yyid = items[0].trim();
				if (yyid.length() == 32) {
					keyText.set(yyid);
					valueText.set("");
					context.write(keyText, valueText);
				}
			}
		}
	}
	
	public static class ComputeReducer extends Reducer<Text, Text,Text,Text> {
		private static Text valueText = new Text();
		/**
		 * Running number for one reducer, reset in setup. Hadoop calls reduce in key order, so the
		 * numbers follow sorted id order within a partition.
		 */
		private int count;
		String key_name;
		@SuppressWarnings("deprecation")
		protected void setup(Context context) throws IOException,
												InterruptedException {
			// Partition index of this reduce task, read from the configuration. If the property is
			// absent, the index is -1 and counts go under max_count_-1, which run never reads.
			int partitionNo = context.getConfiguration().getInt("mapred.task.partition", -1);
			key_name = getKeyName(partitionNo);
			System.err.println("patation:" + partitionNo);
			count = 0;
		}

		// numbers keys within the partition and counts them per partition
		@SuppressWarnings("deprecation")
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Numbers restart at 1 in every reducer, so a number is unique only together with its
			// partition. For example, with counts 5 and 3 for partitions 0 and 1, adding partition
			// 0's total of 5 would turn partition 1's numbers 1..3 into 6..8.
			count++;
			valueText.set(String.valueOf(count));
			context.write(key, valueText);
			Counter counter = context.getCounter(GROUP_NAME, key_name);
			// One increment per distinct key, so the counter ends equal to count, the last number
			// this reducer assigned.
			counter.increment(1);
		}
		
		@SuppressWarnings("deprecation")
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
		}
	}

	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new Yyid2Id(), args);
		System.exit(ret);
	}
	
	void write(String out_file, List<String> strs) throws IOException {
		BufferedWriter writer = null;  
        try {  
            // Overwrites the file in GBK, one string per line. An IOException is printed and
            // rethrown, so run fails.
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
	
	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("Yyid2Id");
		int i = 0;
		// Argument order is the local counts file, the output directory, the reducer count, then
		// the input paths.
		String outputfile = args[i++];
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		job.setJarByClass(Yyid2Id.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		for(; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		List<String> strs = new ArrayList<String>();
		// Counters are read after waitForCompletion whether or not the job succeeded. reduceNum
		// must match the partition numbers the reducers saw, which gives one line per reducer.
		for(i = 0; i < reduceNum; i++) {
			String key_name = getKeyName(i);
			long value = job.getCounters().findCounter(GROUP_NAME, key_name).getValue();
			strs.add(String.valueOf(value));
		}
		write(outputfile, strs);
		// The counts file is written before the status is returned, so a failed job still leaves
		// one behind.
		return (succeed ? 0 : 2);
	}
}
