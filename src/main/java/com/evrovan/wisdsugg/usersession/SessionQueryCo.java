/*
 * Runs a MapReduce job that attaches a per-query value to each query pair record. Lines of two
 * fields (query, value) become single-query keys, and lines of three fields (query1, query2,
 * value) are emitted under both orders of the pair. Partitioning on the first key field sends a
 * query and all pairs starting with it to one reducer, where the single key sorts first. The
 * reducer holds that query's value in fields and appends it to the output of each following pair.
 */
package com.evrovan.wisdsugg.usersession;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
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

public class SessionQueryCo extends Configured implements Tool {

	public static class FirstHashPartitioner extends Partitioner<Text, Object> {
		/**
		 * Partitions by the hash code of the key's first tab-separated field.
		 */
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String first = "";
			if (splits.length > 0)
				first = splits[0];
			// Masking the sign bit keeps the index non-negative for negative hash codes before the
			// modulo.
			return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}

	}

	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		/**
		 * Lines with any other field count, or with an empty query, emit nothing.
		 */
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1)
				return;
			String[] tokens = line.trim().split("\t");
			try {
				if (tokens.length == 2) {
					String query = tokens[0].trim();
					if (query.length() < 1)
						return;
					keyText.set(query);
					valueText.set(tokens[1]);
					context.write(keyText, valueText);
				} else if (tokens.length == 3) {
					String query1 = tokens[0].trim();
					String query2 = tokens[1].trim();
					if (query1.length() < 1 || query2.length() < 1)
						return;
					keyText.set(query1 + "\t" + query2);
					valueText.set(tokens[2]);
					context.write(keyText, valueText);

					// The reversed pair lets each query of the pair be matched in the reducer with
					// its own single-query value.
					keyText.set(query2 + "\t" + query1);
					context.write(keyText, valueText);
				} else {
					return;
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
		 * This value, the count of query, is carried across reduce calls in one task. A pair key
		 * whose first query has no single key appends the string "null".
		 */
		private String count;
		/**
		 * Query whose value is held in count; compared with each pair's first query.
		 */
		private String query;

		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Starting at null means pairs that arrive before any single key in this task get
			// "null".
			count = null;
		}

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String strKey = key.toString();
			String[] keysplits = strKey.split("\t");
			// a single-query key sorts before its pair keys, so count holds the first query's value
			if (keysplits.length == 1) {
				for (Text v : values) {
					count = v.toString();
					query = keysplits[0];
					break;
				}

			} else if (keysplits.length == 2) {
				// Clears count when the pair's first query has no preceding single key in this
				// partition.
				if (!keysplits[0].equals(query))
					count = null;
				for (Text v : values) {
					// Output is the pair key, then the first value and the first query's count,
					// tab-separated: key "a\tb" with value 3 and count 40 gives the line
					// "a\tb\t3\t40".
					context.write(key, new Text(v.toString() + '\t' + count));
					break;
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SessionQueryCo(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UigsSession");

		int i = 0;
		String outputDir = args[i++];

		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SessionQueryCo.class);

		// The reducer's carried state depends on this; with default partitioning a pair could land
		// on a different reducer from its single key.
		job.setPartitionerClass(FirstHashPartitioner.class);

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
