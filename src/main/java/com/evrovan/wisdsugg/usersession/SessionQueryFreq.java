/*
 * Runs a MapReduce job that counts, for each query and each unordered pair of queries, how many
 * distinct sessions contain it. Each input line is a session id, a query count and that many
 * queries. The mapper emits every non-empty query and its pair with each later query, valued with
 * the input's parent directory name followed by the session id. The reducer counts distinct values
 * per key, capped a little above 10000, and writes the keys that reach minFreq with their count.
 */
package com.evrovan.wisdsugg.usersession;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SessionQueryFreq extends Configured implements Tool {


	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private Text keyText = new Text();
		private Text valueText = new Text();
		private String input_path;

		/**
		 * MultipleInputs wraps each split in a TaggedInputSplit whose getInputSplit is not public,
		 * so reflection is used to reach the FileSplit and its path.
		 */
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			String file = null;
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> splitClass = inputSplit.getClass();
			FileSplit fileSplit = null;
			if (!splitClass.equals(FileSplit.class)
					&& splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				// begin reflection hackery...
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
			// The second-to-last path segment is the file's parent directory, e.g. a path ending
			// /logs/day1/part-00000 gives "day1"; the path needs more than two segments.
			file = fileSplit.getPath().toString();
			if (file != null) {
				String[] arr = file.split("/");
				if (arr.length > 2) {
					input_path = arr[arr.length - 2];
				}
			}
		}

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1)
				return;
			String[] tokens = line.trim().split("\t");
			if (tokens.length < 3)
				return;
			int i = 0;
			String yyid_sessionid = tokens[i++];
			int count = 0;
			try {
				count = Integer.parseInt(tokens[i++]);
				// The count must match the fields after the first two, e.g. "s1\t3\ta\tb\tc" has
				// five fields and passes.
				if (count + 2 != tokens.length)
					return;

				String last_query = null;
				String query = null;
				int j = i;

				// Directory name and session id are joined with no separator, so the same id under
				// different input directories counts as a different session.
				valueText.set(input_path + "" + yyid_sessionid);
				for (; i < tokens.length; i++) {
					query = tokens[i];
					query = query.trim();
					if (query.length() < 1)
						continue;
					keyText.set(query);
					context.write(keyText, valueText);
					last_query = query;
					// Pairs each query with every later non-empty one, so queries a, b, c emit a,
					// a\tb, a\tc, b, b\tc, c; a repeated query yields a key made of itself twice.
					for (j = i + 1; j < tokens.length; j++) {
						query = tokens[j];

						query = query.trim();
						if (query.length() < 1)
							continue;
						keyText.set(this.ComputeKey(last_query, query));
						context.write(keyText, valueText);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sorts the pair by String.compareTo so both orders of two queries share one key.
		 */
		private String ComputeKey(String last_query, String query) {
			if (last_query.compareTo(query) < 0)
				return last_query + "\t" + query;
			return query + "\t" + last_query;
		}

	}



	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {
		private  Text valueText = new Text();
		/**
		 * Minimum distinct-session count, from the minFreq setting, default 15.
		 */
		private int minFreq=15;

		protected void setup(Context context) throws IOException,
				InterruptedException {
			minFreq=context.getConfiguration().getInt("minFreq", 15);
		}

		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			HashSet<String> session_id_set = new HashSet<String>();
			String id="";
			for (Text v : values) {
				id = v.toString();
				if (!session_id_set.contains(id)) {
					session_id_set.add(id);
				}
				// Stops reading once more than 10000 distinct ids are seen, so the largest count
				// written is 10001.
				if(session_id_set.size()>10000)
					break;
			}
			// Keys seen in fewer than minFreq sessions are dropped.
			if(session_id_set.size()<minFreq) return;
			context.write( key,new Text(String.valueOf(session_id_set.size())));
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SessionQueryFreq(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UigsSession");

		// Arguments are the output directory, the reducer count, then input paths; the mapper's
		// setup depends on these being added through MultipleInputs.
		int i = 0;
		String outputDir = args[i++];

		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SessionQueryFreq.class);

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
