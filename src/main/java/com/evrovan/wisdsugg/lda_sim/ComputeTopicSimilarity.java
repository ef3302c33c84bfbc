package com.evrovan.wisdsugg.lda_sim;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * 用Map-Reduce计算MONTH类型Query两两之间的主题相似度:
 * 输入：
 *  按主题倒排的Query列表
 *  topic	query\u0002type\u0003weight	...
 *  
 * 输出：
 *  对所有主题累加两两权重乘积
 *  query_type_i\u0003query_type_j	similarity
 */
public class ComputeTopicSimilarity extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, DoubleWritable> {

		private static Text keyText = new Text();
		private static DoubleWritable valueText = new DoubleWritable();
		private static long startTime = System.currentTimeMillis();
		private static double min_weight = 0.07;

		public class Pair {
			String query_type;
			double weight;

			public Pair(String query_type, double weight) {
				this.query_type = query_type;
				this.weight = weight;
			}
		}

		public void setup(Context context) {
			double min_weight = 0;
			try {
				Configuration conf = context.getConfiguration();
				min_weight = Double.parseDouble(conf
						.get("MinTopicWeight"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (min_weight > 0) {
				ComputeMapper.min_weight = min_weight;
			}
		}

		public void map(Object key, Text value, Context context) {
			try {
				String[] tokens = value.toString().trim().split("\t");
				if (tokens.length < 2) {
					return;
				}

				String query = tokens[0];

				ArrayList<Pair> list_month = new ArrayList<Pair>();
				ArrayList<Pair> list_other = new ArrayList<Pair>();

				String[] kv = null;
				for (int i = 1; i < tokens.length; ++i) {
					kv = tokens[i].split("\u0003");
					if (kv.length != 2) {
						continue;
					}

					String query_type = kv[0];
					double weight = Double.parseDouble(kv[1]);

					kv = query_type.split("\u0002");
					if (kv.length != 2) {
						continue;
					}

					query = kv[0];

					String types = kv[1];
					if (types.contains("MONTH")) {
						list_month.add(new Pair(query_type, weight));
					}

					long timeInteval = System.currentTimeMillis() - startTime;
					if (timeInteval > 1000 * 10) {
						context.progress();
						System.out.println("[" + timeInteval
								+ "]\tcontext.progress()");
						startTime = System.currentTimeMillis();
					}
				}

				long count = 0;

				// compute MONTH*MONTH
				for (int i = 0; i < list_month.size(); ++i) {
					Pair pair_i = list_month.get(i);
					if (pair_i.weight < min_weight) {
						continue;
					}

					for (int j = i + 1; j < list_month.size(); ++j) {
						Pair pair_j = list_month.get(j);

						long timeInteval = System.currentTimeMillis()
								- startTime;
						if (timeInteval > 1000 * 10) {
							context.progress();
							System.out.println("[" + timeInteval
									+ "]\tcontext.progress()");
							startTime = System.currentTimeMillis();
						}

						if (pair_j.weight < min_weight) {
							continue;
						}

						++count;
						if (count % 1000000 == 0) {
							System.out.println("computed " + count
									+ " pairs.");
						}

						// larger query_type goes first in the key
						if (pair_i.query_type.compareTo(pair_j.query_type) > 0) {
							keyText.set(pair_i.query_type + "\u0003"
									+ pair_j.query_type);
						} else {
							keyText.set(pair_j.query_type + "\u0003"
									+ pair_i.query_type);
						}

						valueText.set(pair_i.weight * pair_j.weight);
						context.write(keyText, valueText);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends
			Reducer<Text, DoubleWritable, Text, DoubleWritable> {

		private static DoubleWritable valueText = new DoubleWritable();

		@Override
		protected void reduce(Text key, Iterable<DoubleWritable> values,
				Context context) throws IOException, InterruptedException {

			double sum = 0;
			for (DoubleWritable val : values) {
				sum += val.get();
			}

			valueText.set(sum);
			context.write(key, valueText);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new ComputeTopicSimilarity(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		Configuration conf = new Configuration();
		conf.set("mapred.child.java.opts", "-Xmx5G");
		conf.set("maptasks.limit.pertracker", "1");
		conf.set("reducetasks.limit.pertracker", "1");
		conf.set("MinTopicWeight", args[3]);

		Job job = new Job(conf);

		job.setJobName("ComputeTopicSimilarity jdoe");
		job.setJarByClass(ComputeTopicSimilarity.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(DoubleWritable.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(DoubleWritable.class);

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
