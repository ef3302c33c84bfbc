/*
 * Extracts the records of one user from log lines parsed by UigsItem, matching the configured yyid
 * against either the item's mid or its suv field. Matches are keyed by the item's seconds value
 * and carry its ori_query followed by getValueStr(). The reducer writes them unchanged, so output
 * is grouped and sorted by that key.
 */
package com.evrovan.wisdsugg.utilapps;

import com.sohu.logs_process.UigsItem;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsTest extends Configured implements Tool  {

	/**
	 * Hashes the text before the first tab with the sign bit masked, so the partition is never
	 * negative.
	 */
	public static class YYIDHashPartitioner extends Partitioner<Text, Object> {
		    /**
		     * Use {@link Object#hashCode()} to partition.
		     */
		    public int getPartition(Text key, Object val, int numPartitions) {
		    	String strKey = key.toString();
		    	String[] splits = strKey.split("\t");
		    	String yyid = "";
		    	if(splits.length > 0)
		    		yyid = splits[0];
		        return (yyid.hashCode() & Integer.MAX_VALUE) % numPartitions;
		    }
		}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();
		private String goal_yyid;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// run copies the third command-line argument into "yyid"; without it setup throws and
			// the task fails.
			goal_yyid = context.getConfiguration().get("yyid");
			if (goal_yyid == null) {
				throw new RuntimeException("no word specified!");
			}
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			// Any exception from parsing or writing is printed and the line skipped, so one bad
			// line does not fail the task.
			try{
			String line = value.toString();
			
			UigsItem item = new UigsItem(line);
			// A line is kept when either field equals the target, and is written once even if both
			// match.
			if(goal_yyid.equals(item.mid) || goal_yyid.equals(item.suv)){
				context.write(new Text(item.seconds), new Text(item.ori_query
								+ "\t" + item.getValueStr()));
			}
			} catch (IOException e){
				e.printStackTrace();
			} catch (InterruptedException e){
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}

	}

	public static class ComputeReducer extends
			Reducer<Text, Text, Text, Text> {
		private static LongWritable valueText = new LongWritable(); 
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Passes every value through; records with the same seconds value are written one
			// after another under that key.
			for(Text v : values){
				context.write(key, v);
			}
		}

	}

	public UigsTest() {

	}

	@Override
	public int run(String[] args) throws Exception {
		// Arguments are the output directory, the reducer count, the target yyid, then input
		// paths, each read by ComputeMapper through MultipleInputs.
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		String yyid = args[i++];

		Configuration conf = getConf();
		conf.set("yyid", yyid);

		Job job = new Job(conf);
		job.setJobName("UIGSTest");

		job.setJarByClass(UigsTest.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setPartitionerClass(YYIDHashPartitioner.class);
		
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, ComputeMapper.class);
		}

		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}

	public static void main(String[] args) throws Exception {

		int ret = ToolRunner.run(new UigsTest(), args);
		System.exit(ret);
	}

}
