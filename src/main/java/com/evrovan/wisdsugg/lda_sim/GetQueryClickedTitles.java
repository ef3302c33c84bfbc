package com.evrovan.wisdsugg.lda_sim;

import java.io.IOException;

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
 * 用Map-Reduce把每个Query的类型和点击结果Titles合并:
 * 输入：
 *  query\u0001type
 *  query	title\u0001click_num	...
 * 
 * 输出：
 *  只保留点击数足够的Query
 *  query	types	titles
 */
public class GetQueryClickedTitles extends Configured implements Tool {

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
				String[] tokens = line.trim().split("\t");

				String query = null;
				// input query type
				if (tokens.length == 1) {
					String[] kv = tokens[0].split("\u0001");
					query = kv[0];
					String type = kv[1];

					keyText.set(query);
					valueText.set("TYPE:" + type);
					context.write(keyText, valueText);
				}
				// input query titles
				else if (tokens.length > 1) {
					query = tokens[0];
					String titles = line.substring(line.indexOf("\t"));
					keyText.set(query);
					valueText.set(titles);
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

		private static int MIN_CLICK_NUM = 3;

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			String types = "";
			String titles = "";
			for (Text val : values) {
				if (val.toString().startsWith("TYPE:")) {
					String[] pair = val.toString().split(":");
					if (types == null || types.length() < 1) {
						types = pair[1];
					} else {
						types += "\u0001" + pair[1];
					}
				} else {
					titles += val.toString();
				}
			}

			if (types == null || types.length() < 1) {
				return;
			}

			if (titles == null || titles.length() < 1) {
				return;
			}

			// compute total click num
			String[] tokens = titles.split("\t");
			String[] pair = null;
			int total_click_num = 0, total_url_num = 0;
			for (String token : tokens) {
				pair = token.split("\u0001");
				if (pair.length != 2) {
					continue;
				} else {
					try {
						if (Integer.parseInt(pair[1]) >= MIN_CLICK_NUM) {
							total_click_num += Integer.parseInt(pair[1]);
							total_url_num+=1;
						}
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}
			}
			System.out.println(key.toString() + "\t" + total_click_num);

			if (total_click_num < 10 || total_url_num < 3) {
				return;
			} else {
				valueText.set(types + "\t" + titles);
				context.write(key, valueText);
			}

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new GetQueryClickedTitles(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		Configuration conf = new Configuration();
		conf.set("mapred.child.java.opts", "-Xmx4G");
		Job job = new Job(conf);

		job.setJobName("GetQueryClickedTitles jdoe");
		job.setJarByClass(GetQueryClickedTitles.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		int reduceNum = Integer.parseInt(args[4]);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		TextInputFormat.setInputPaths(job, new Path(args[0]), new Path(
				args[1]), new Path(args[2]));
		TextOutputFormat.setOutputPath(job, new Path(args[3]));
		boolean success = job.waitForCompletion(true);

		return success ? 0 : 2;
	}
}
