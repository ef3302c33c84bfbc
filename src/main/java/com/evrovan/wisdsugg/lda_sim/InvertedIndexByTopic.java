package com.evrovan.wisdsugg.lda_sim;

import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * 用Map-Reduce按主题建立Query倒排表:
 * 输入：
 *  query	topic:weight	topic:weight	...
 *  
 * 输出：
 *  每个主题保留权重不小于0.01且最高的Query
 *  topic	query\u0003weight	query\u0003weight	...
 */
public class InvertedIndexByTopic extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {

			try {
				String[] tokens = value.toString().trim().split("\t");
				if (tokens.length < 2) {
					return;
				}

				String query = tokens[0];

				String[] kv = null;
				for (int i = 1; i < tokens.length; ++i) {
					kv = tokens[i].split(":");
					if (kv.length != 2) {
						continue;
					}

					String feature = kv[0];
					String weight = kv[1];

					keyText.set(feature);
					valueText.set(query + "\u0003" + weight);

					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends
			Reducer<Text, Text, Text, Text> {

		private static Text valueText = new Text();

		public class Pair {
			String query;
			double weight;

			public Pair(String query, double weight) {
				this.query = query;
				this.weight = weight;
			}
		}

		// ascending by weight, so the queue head is the lightest pair
		private Comparator<Pair> comp = new Comparator<Pair>() {
			public int compare(Pair o1, Pair o2) {
				double value1 = o1.weight;
				double value2 = o2.weight;

				if (value1 > value2) {
					return 1;
				}
				if (value1 < value2) {
					return -1;
				}
				return 0;
			}
		};

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			int max_size = 100000;
			double min_weight = 0.01;
			PriorityQueue<Pair> queue = new PriorityQueue<Pair>(max_size, comp);

			int count = 0;

			for (Text val : values) {

				++count;

				String[] kv = val.toString().split("\u0003");
				if (kv.length != 2) {
					continue;
				}

				String query = kv[0];
				double weight = Double.parseDouble(kv[1]);
				if (weight < min_weight) {
					continue;
				}

				queue.add(new Pair(query, weight));

				if (queue.size() > max_size) {
					queue.poll();
				}
			}

			StringBuffer sb = new StringBuffer();
			for (Pair pair : queue) {
				sb.append(pair.query + "\u0003" + pair.weight + "\t");
			}

			valueText.set(sb.toString().trim());
			context.write(key, valueText);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new InvertedIndexByTopic(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		Configuration conf = new Configuration();
		conf.set("mapred.child.java.opts", "-Xmx8G");
		Job job = new Job(conf);

		job.setJobName("InvertedIndexByTopic jdoe");
		job.setJarByClass(InvertedIndexByTopic.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// set reduce num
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
