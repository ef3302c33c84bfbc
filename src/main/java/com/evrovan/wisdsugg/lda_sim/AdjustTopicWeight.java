/*
 * A map-only Hadoop job that rewrites each "query, tab-separated topic:weight" line, removing the
 * lowest-weight topics and any below 0.001, then rescaling the remaining weights to sum to 1. run
 * wires the mapper with no reducers, so each output line is exactly one mapper write.
 */
package com.evrovan.wisdsugg.lda_sim;

import java.util.HashMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * 用Map-Reduce调整每个Query的主题权重:
 * 输入：
 *  query	topic:weight	topic:weight	...
 * 
 * 输出：
 *  去掉权重最小的主题和权重小于0.001的主题, 剩余权重归一化
 *  query	topic:weight	topic:weight	...
 */
public class AdjustTopicWeight extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {

		/**
		 * Shared Text buffers reused across every map call and reset before each write.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {

			try {
				String[] tokens = value.toString().trim().split("\t");
				if (tokens.length < 2) {
					return;
				}

				// A full line is the query plus 500 topic entries; other counts are only logged
				// and still processed.
				if (tokens.length != 501) {
					System.out.println("tokens.length!=501 "
							+ value.toString());
				}

				HashMap<String, Double> map = new HashMap<String, Double>();
				String[] kv = null;
				String feature = null;
				double min = 100;
				for (int i = 1; i < tokens.length; ++i) {
					kv = tokens[i].split(":");
					if (kv.length != 2) {
						continue;
					}

					feature = kv[0];
					double weight = Double.parseDouble(kv[1]);

					map.put(feature, weight);

					if (weight < min) {
						min = weight;
					}
				}

				HashMap<String, Double> filted_map = new HashMap<String, Double>();
				double sum = 0;
				for (String f : map.keySet()) {
					// Every topic tied with the minimum is dropped. Example: a:0.5 b:0.3 c:0.2
					// gives min 0.2, keeps a and b with sum 0.8, and writes a:0.625 b:0.375.
					if (map.get(f) == min || map.get(f) < 0.001) {
						continue;
					} else {
						filted_map.put(f, map.get(f));
						sum += map.get(f);
					}
				}

				StringBuffer sb = new StringBuffer();
				// Output order follows HashMap iteration, not input order; if every weight was
				// filtered out, the value is empty.
				for (String f : filted_map.keySet()) {
					sb.append(f
							+ ":"
							+ Double.toString(filted_map.get(f)
									/ sum) + "\t");
				}

				keyText.set(tokens[0]);
				valueText.set(sb.toString().trim());
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new AdjustTopicWeight(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		Job job = new Job(getConf());

		job.setJobName("AdjustTopicWeight jdoe");
		job.setJarByClass(AdjustTopicWeight.class);
		job.setMapperClass(ComputeMapper.class);

		// map only job
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		// With zero reducers, map output goes straight to the text output as query, tab, value.
		job.setNumReduceTasks(0);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		TextInputFormat.setInputPaths(job, new Path(args[0]));

		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
