/*
 * Lists what each map task sees in its local working directory and prints the result on the
 * console. BaseMapper ignores its input records and, in setup, walks "." recursively, writing one
 * line per file or directory under a running number. BaseReducer copies every line through to a
 * single output. After the job, run reads the output files back from the job's file system and
 * prints each line to standard output.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.LineReader;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HadoopLocal extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new HadoopLocal(), args);
		System.exit(status);
	}

	public static class BaseMapper extends Mapper<LongWritable, Text, LongWritable, Text> {
		/**
		 * Numbers the entries of one mapper from 0, so entries from different mappers share keys;
		 * the reducer writes every value of a key, so none are lost.
		 */
		private int count;
		/**
		 * Depth first: a directory's own line, with its entry count, comes before the lines of its
		 * children.
		 */
		private void printFile(File file, Context context) throws IOException, InterruptedException {
			if (file.isFile()) {
				String info = "file:" + file + ":size=" + file.length() + " " + file.getAbsolutePath();
				context.write(new LongWritable(count++), new Text(info));
			}
			else {
				File[] dir = file.listFiles();
				String info = "dir:" + file.getName() + ":len=" + dir.length + " " + file.getAbsolutePath();
				context.write(new LongWritable(count++), new Text(info));

				for (int i = 0; i < dir.length; i++) {
					printFile(dir[i], context);
				}
			}
		}

		protected void setup(Context context) throws IOException, InterruptedException {
			count = 0;

			printFile(new File("."), context);
		}

		/**
		 * Input records only start the task; the listing is done once per task in setup, however
		 * many records the split holds.
		 */
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}

	public static class BaseReducer extends Reducer<LongWritable, Text, LongWritable, Text> {
		protected void setup(Context context) throws IOException, InterruptedException {
		}

		protected void reduce(LongWritable key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			Iterator<Text> iterator = values.iterator();
			while (iterator.hasNext()) {
				Text val = iterator.next();
				context.write(key, val);
			}
		}
	}

	public int run(String[] args) throws Exception {
		try {
			if(args.length < 3) {
				System.out.println("<output> <reduce=1> <input>");
				return 1;
			}


			int i = 0;
			String outputDir = args[i++];
			int reduceCount = Integer.parseInt(args[i++]);
			// The parsed value is overridden with 1, so the whole listing goes to one output file,
			// but the argument must still be an integer.
			reduceCount = 1;

			Configuration conf = getConf();
			Job job = new Job(conf, "HadoopLocal");
			job.setJarByClass(HadoopLocal.class);

			job.setReducerClass(BaseReducer.class);
			job.setMapOutputKeyClass(LongWritable.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(LongWritable.class);
			job.setOutputValueClass(Text.class);
			job.setNumReduceTasks(reduceCount);

			MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, BaseMapper.class);
			Path outputPath = new Path(outputDir);
			FileOutputFormat.setOutputPath(job, outputPath);
			job.setOutputFormatClass(GBKOutputFormat.class);

			boolean flag = false;
			flag = job.waitForCompletion(true);

			FileSystem fs = FileSystem.get(conf);
			// Names starting with "_" are skipped, so marker and log entries are not printed as
			// output.
			FileStatus[] files = fs.listStatus(outputPath, new PathFilter() { 
				public boolean accept(Path path) { 
					return !path.getName().startsWith("_"); 
				} 
			});
			InputStream in = null;
			LineReader lineReader = null;
			for (FileStatus filestatus : files) {
				Path f_path = filestatus.getPath();
				long end = filestatus.getLen();
				in = fs.open(f_path); 
				lineReader = new LineReader(in, 4096);
				Text value = new Text();
				int remain = 0;
				// readLine returns the bytes it consumed, newline included, and the loop ends once
				// their sum reaches the file length; an empty file still prints one blank line.
				while(true) {
					remain += lineReader.readLine(value, Integer.MAX_VALUE, Integer.MAX_VALUE);
					System.out.println(value.toString());
					if (remain >= end) break;
				}
				lineReader.close();
				in.close();
			}

			System.err.println("output: " + outputDir);
			// The output is printed even when the job failed; the result is then 2, with 3 for any
			// exception and 1 for too few arguments.
			if (!flag || !job.isSuccessful()) {
				return 2;
			}
			return 0;
		} catch(Exception e) {
			e.printStackTrace();
			return 3;
		}
	}
}
