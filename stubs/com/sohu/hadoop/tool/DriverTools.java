/*
 * Stand-in for the Sohu Hadoop tool kit's DriverTools, which no registry serves: only the members
 * the jobs call, written from its callers. It keeps settings and runs a chain of job stages.
 */
package com.sohu.hadoop.tool;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class DriverTools {
	private static Map<String, String> settings = new LinkedHashMap<String, String>();

	/** Keeps a setting for every job built later. */
	public static void set(String name, String value) {
		settings.put(name, value);
	}

	/**
	 * Runs the stages one after another as text-in, text-out Hadoop jobs named jobName: the first
	 * reads the inputs, each next one the output of the one before (kept in output + "_stage" + i
	 * and removed at the end), and the last writes output. A stage without a reducer is map-only;
	 * one with a reducer uses the job's reducer count. The group and date labels are not used.
	 * Returns whether every stage succeeded.
	 */
	public static boolean customDriver(String[] inputs, String group, String date,
			MapReduceConfigure[] stages, String jobName, String output) throws Exception {
		Configuration conf = new Configuration();
		for (Map.Entry<String, String> e : settings.entrySet())
			conf.set(e.getKey(), e.getValue());
		FileSystem fs = FileSystem.get(conf);
		Path[] in = new Path[inputs.length];
		for (int i = 0; i < inputs.length; i++)
			in[i] = new Path(inputs[i]);
		boolean succeed = true;
		for (int i = 0; i < stages.length && succeed; i++) {
			MapReduceConfigure stage = stages[i];
			Path out = new Path(i == stages.length - 1 ? output : output + "_stage" + i);
			Job job = Job.getInstance(conf, jobName);
			job.setJarByClass(stage.mapperClass);
			job.setMapperClass(stage.mapperClass);
			job.setMapOutputKeyClass(stage.mapOutputKeyClass);
			job.setMapOutputValueClass(stage.mapOutputValueClass);
			if (stage.reducerClass == null)
				job.setNumReduceTasks(0);
			else
				job.setReducerClass(stage.reducerClass);
			job.setOutputKeyClass(stage.outputKeyClass);
			job.setOutputValueClass(stage.outputValueClass);
			job.setInputFormatClass(TextInputFormat.class);
			job.setOutputFormatClass(TextOutputFormat.class);
			FileInputFormat.setInputPaths(job, in);
			FileOutputFormat.setOutputPath(job, out);
			succeed = job.waitForCompletion(true);
			in = new Path[] { out };
		}
		for (int i = 0; i < stages.length - 1; i++)
			fs.delete(new Path(output + "_stage" + i), true);
		return succeed;
	}
}
