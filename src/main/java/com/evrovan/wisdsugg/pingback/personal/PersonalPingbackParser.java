/*
 * Runs a MapReduce job that parses each raw input line into a PingbackItem and writes the item's
 * personal string form for records of type 1, 2 or 6, the same types the abtest statistics job
 * accepts. Lines that fail to parse are logged and dropped.
 */
package com.evrovan.wisdsugg.pingback.personal;

import com.evrovan.wisdsugg.pingback.PingbackItem;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PersonalPingbackParser extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		public void map(Object key, Text value, Context context) {
			try {
				PingbackItem item = new PingbackItem();
				item.formateFromString(value.toString().trim());
				
				if (item.type.equals("1") || item.type.equals("2") || item.type.equals("6")) {
				    // The formatted record is the key and the value is empty, so TextOutputFormat
				    // writes each record followed by a tab.
				    context.write(new Text(item.formateToStringPersonal()), new Text(""));
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new PersonalPingbackParser(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		org.apache.hadoop.conf.Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("PersonalPingbackParser analyst");
		job.setJarByClass(PersonalPingbackParser.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		// No reducer class is set, so with a positive count the default reducer passes every pair
		// through, sorting output and keeping duplicates; with 0 the map output is written
		// directly.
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
