/*
 * Regroups lines of the form key, tab, query, tab, score into one line per key that lists its
 * queries from highest to lowest score. The partitioner sends every line with the same first field
 * to one reducer, and KeyDescComparator sorts them there, so a key's entries reach reduce as
 * consecutive calls. The reducer carries the current key and a growing output line across calls.
 * It writes that line when the first field changes and writes the last one in cleanup.
 */
package com.evrovan.wisdsugg.usersession;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SessionQueryTopK extends Configured implements Tool {

	public static class FirstHashPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String first = "";
			if (splits.length > 0) {
				first = splits[0];
			}
			// Only the first tab-separated field is hashed, so lines sharing a key land in one
			// partition whatever their query or score; masking with Integer.MAX_VALUE clears the
			// sign bit so the modulo is never negative.
			return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	/**
	 * Orders keys by first field ascending, then by the third field as a number, then by the second
	 * field. Every key must have exactly three fields, or q1 or q2 stays null and compareTo throws.
	 * For example, "a\tx\t0.9" < "a\ty\t0.5" < "a\tz\t0.5" < "b\tz\t1".
	 */
	public static class KeyDescComparator extends WritableComparator {
		protected KeyDescComparator() {
			// Passing true makes WritableComparator create Text instances and deserialize both
			// keys, so the object-level compare below is the one the sort uses.
			super(Text.class, true);
		}

		public int compare(WritableComparable w1, WritableComparable w2) {
			Text t1 = (Text) w1;
			Text t2 = (Text) w2;
			String[] splits;
			String q1 = null, q2 = null, r1 = null, r2 = null;
			double s1 = 0, s2 = 0;
			// 同一key内按分数降序
			splits = t1.toString().split("\t");
			if (splits.length == 3) {
				q1 = splits[0];
				r1 = splits[1];
				s1 = Double.parseDouble(splits[2]);
			}
			splits = t2.toString().split("\t");
			if (splits.length == 3) {
				q2 = splits[0];
				r2 = splits[1];
				s2 = Double.parseDouble(splits[2]);
			}
			int compare = q1.compareTo(q2);
			if (compare == 0) {
				compare = Double.compare(s2, s1);
			}
			if (compare == 0) {
				return r1.compareTo(r2);
			}
			return compare;
		}

	}

	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1)
				return;
			String[] tokens = line.trim().split("\t");
			try {

				// Only lines with exactly three tab-separated fields after trimming pass; the
				// whole line becomes the key and the value is empty, since all data travels in the
				// key.
				if (tokens.length == 3) {
					keyText.set(value);
					valueText.set("");
					context.write(keyText, valueText);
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
		 * These fields persist across reduce calls: last_key is the first field of the previous
		 * key, out is the line being built for it, and count is the number of entries appended
		 * after its first one.
		 */
		private String last_key;
		private int count;
		private StringBuffer out;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			last_key = null;
			count=0;
			out=new StringBuffer();
			
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String cur_key = null;
			String cur_query=null;
			String score=null;
			String[] splits = key.toString().split("\t");
			if (splits.length == 3) {
				cur_key = splits[0];
				cur_query=splits[1];
				score=splits[2];
			}else{
				return;
			}
			if (last_key != null) {
				if (!last_key.equals(cur_key)) {
					context.write(new Text(out.toString()), new Text());
					
					out.setLength(0);
					count = 0;
					// Starts the new key's line with its best-scored entry; keys a\tx\t0.9,
					// a\ty\t0.5, b\tz\t1 produce "a\t0.9 x\t0.5 y" and "b\t1 z", with each score
					// kept as its input text.
					out.append(cur_key).append("\t").append(score).append(" ").append(cur_query);
				}else if(count<100){
					out.append("\t").append(score).append(" ").append(cur_query);
					count++;
				}
			}else{
				out.append(cur_key).append("\t").append(score).append(" ").append(cur_query);
			}
			last_key=cur_key;

		}
		
		/**
		 * Needed because reduce writes a group only when the next one starts, so the final key's
		 * line would otherwise never be emitted.
		 */
		protected void cleanup(Context context) throws IOException, InterruptedException {
			context.write(new Text(out.toString()), new Text());
		}

	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SessionQueryTopK(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("UigsSession");
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SessionQueryTopK.class); // class is required

		job.setPartitionerClass(FirstHashPartitioner.class);
		job.setSortComparatorClass(KeyDescComparator.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		for (; i < args.length; ++i) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, UigsFormatSourceIdMapper.class);

		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}
}
