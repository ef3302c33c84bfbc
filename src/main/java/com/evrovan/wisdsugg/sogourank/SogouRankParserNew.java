/*
 * Flattens base log records per yyid: ComputeMapper parses each line starting with tp=base through
 * BaseItem and emits the yyid with a tab-separated value of refer, fragment-free URL, full URL,
 * real refer, formatted visit time, stay time and session id. ComputeReducer writes the values
 * unchanged, so the default hash partitioning on the yyid key gathers each user's records in one
 * output file.
 */
package com.evrovan.wisdsugg.sogourank;

import com.sohu.sogourank.BaseItem;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SogouRankParserNew extends Configured implements Tool {

	/**
	 * Cuts the URL at its first '#', so "a/b?x=1#top" gives "a/b?x=1"; a URL without '#' comes
	 * back as is.
	 */
	public static String filterUrl(String url) {
		int idx = url.indexOf("#");
		if (idx != -1)
			url = url.substring(0, idx);
		return url;
	}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();

			// An empty line fails this prefix test and is skipped like any other non-base line.
			if (!line.startsWith("tp=base")) {
				return;
			}

			BaseItem item = new BaseItem();
			item.formatFromString(line);
			String yyid = item.yyid;
			String url = item.getDecodedUrl();
			String real_refer = item.getDecodedRealRefer();
			String refer = item.getDecodedRefer();
			String visit_time = BaseItem.formatTime(item.visit_time);
			String stay_time = item.stay_time;
			String sessionid = item.sessionId;
			// Any exception while building or writing the value, including one from filterUrl on a
			// null URL, is printed and the record dropped.
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(refer).append("\t");
				sb.append(filterUrl(url)).append("\t");
				// Both the trimmed and the full URL are kept, so the fragment is still available
				// downstream.
				sb.append(url).append("\t");
				sb.append(real_refer).append("\t");
				sb.append(visit_time).append("\t");
				sb.append(stay_time).append("\t");
				sb.append(sessionid);

				keyText.set(yyid);
				valueText.set(sb.toString());

				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			for (Text v : values) {
				context.write(key, v);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SogouRankParserNew(), args);
		System.exit(ret);
	}

	/**
	 * Arguments are output directory, reducer count, then input paths; each path gets
	 * TextInputFormat and ComputeMapper through MultipleInputs, so no job-wide input format is
	 * set. Returns 0 on success and 2 otherwise.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJobName("SogouRankParserNew");
		job.setJarByClass(SogouRankParserNew.class);

		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);

		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, ComputeMapper.class);
		}

		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);

		System.err.println("output: " + outputDir);

		return (succeed ? 0 : 2);
	}
}
