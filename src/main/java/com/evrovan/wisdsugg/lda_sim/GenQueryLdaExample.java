package com.evrovan.wisdsugg.lda_sim;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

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
 * 用Map-Reduce对每个Query生成LDA预测输入文本:
 * 输入：
 *  query	type	分词title\u0001freq	...
 * 
 * 输出：
 *  query\u0002type	按频次重复的词(最多取频次最高的100个词)
 */
public class GenQueryLdaExample extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {
			String line = value.toString().trim();
			if (line == null || line.length() < 1) {
				return;
			}

			try {
				String[] tokens = line.split("\t");

				if (tokens.length < 3) {
					return;
				}

				// get one query
				String query = tokens[0];
				String type = tokens[1];

				String[] kv = null;
				String[] words = null;
				for (int i = 2; i < tokens.length; ++i) {
					kv = tokens[i].split("\u0001");
					if (kv.length != 2 || !kv[1].matches("-?\\d+")) {
						continue;
					}

					String seg_title = kv[0];
					String freq = kv[1];

					words = seg_title.trim().split(" ");
					for (String word : words) {
						keyText.set(query + "\u0002" + type);
						valueText.set(word + "\t" + freq);
						context.write(keyText, valueText);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends
			Reducer<Text, Text, Text, Text> {

		private static Text valueText = new Text();

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			HashMap<String, Long> map = new HashMap<String, Long>();

			String[] kv = null;
			for (Text val : values) {
				kv = val.toString().split("\t");
				String word = kv[0];
				Long freq = Long.parseLong(kv[1]);

				if (map.containsKey(word)) {
					long sum = map.get(word);
					map.remove(word);
					map.put(word, sum + freq);
				} else {
					map.put(word, freq);
				}
			}

			ArrayList<Map.Entry<String, Long>> list = new ArrayList<Map.Entry<String, Long>>(
					map.entrySet());
			// sort by frequency, descending
			Collections.sort(list, new Comparator<Object>() {
				public int compare(Object e1, Object e2) {
					long v1 = Long.parseLong(((Map.Entry<String, Long>) e1)
							.getValue().toString());
					long v2 = Long.parseLong(((Map.Entry<String, Long>) e2)
							.getValue().toString());

					if (v1 == v2)
						return 0;
					else
						return v1 < v2 ? 1 : -1;
				}
			});

			int last = list.size() >= 100 ? 99 : list.size() - 1;

			long maxFreq = list.get(0).getValue();

			StringBuffer sb = new StringBuffer();
			long newFreq = 0;
			for (int i = 0; i <= last; ++i) {
				// scale frequencies into 1..101 when the maximum exceeds 100
				if (maxFreq > 100) {
					newFreq = (long) (1 + list.get(i).getValue().doubleValue()
							/ maxFreq * 100.0);
				} else {
					newFreq = list.get(i).getValue();
				}

				for (int j = 0; j < newFreq; j++) {
					sb.append(list.get(i).getKey() + " ");
				}
			}

			valueText.set(sb.toString().trim());
			context.write(key, valueText);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new GenQueryLdaExample(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		Configuration conf = new Configuration();
		conf.set("mapred.child.java.opts", "-Xmx4G");
		Job job = new Job(conf);

		job.setJobName("GenQueryLdaExample jdoe");
		job.setJarByClass(GenQueryLdaExample.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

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
