/*
 * Runs a Hadoop job that pulls yyid and suv pairs from the two kinds of conversion log lines and
 * writes each distinct pair as text. Each line is handled on its own with a fresh HamsterLogItem,
 * so no state is carried between lines. The mapper emits yyid as the key and suv as the value when
 * both are non-empty. The reducer writes each suv once per accepted key through GBKOutputFormat.
 * run takes the output directory, the reducer count, then the input paths.
 */
package com.evrovan.wisdsugg.hamsterlog;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

public class HamsterLogParserSUV2YYID extends Configured implements Tool {
	private static final String INFO_TAG = "[INFO]";
	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {
		private static String encoding = "GBK";
		

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "GBK" : encoding;
		}

		public void map(Object key, Text value, Context context) {
			try {
				String line = new String(value.getBytes(), 0,
						value.getLength(), encoding);
				if (!line.startsWith(INFO_TAG))
					return;
				String splits[] = line.split(" ");
				if (splits.length < 5)
					return;
				
				String suv="";
				String yyid = "";
				
				// A fresh item per line means only this line's parameters are read. A missing suv
				// or yyid comes back null, and the check below rejects it.
				if (line.contains("qq daohang, qqid=")) {
					HamsterLogItem item = new HamsterLogItem();
					item.buildDaohangSuv(line);
					Map<String,String> map = item.getDaohang_para_map();
					suv = map.get("suv");
					yyid = map.get("yyid");
				} else if (line.contains("empty yyid, use suid=")) {
					HamsterLogItem item = new HamsterLogItem();
					item.buildEmptyYYid(line);
					Map<String, String> map = item.getEmpty_para_map();
					suv = map.get("suv");
					yyid = map.get("yyid");
				} 
				// Lines matching neither tag keep both strings empty and emit nothing.
				if (yyid!=null && yyid.length()>0 && suv!=null && suv.length()>0) context.write(new Text(yyid), new Text(suv));
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends
			Reducer<Text, Text, Text, Text> {

		/**
		 * Both fields live across reduce calls within one task; map records the values already
		 * written for the current key.
		 */
		private String last_key;
		private Map<String, Integer> map;

		protected void setup(
				Reducer<Text, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {
			last_key = null;
			map = new HashMap<String, Integer>();
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			String key_str = key.toString();
			// Keys that are not exactly 32 characters, or that equal the constant below, produce
			// no output.
			if (key_str.length() != 32)
				return;
			if (key_str.equals("00000000000000000000000000000000"))
				return;

			// The seen-set is cleared when the key changes, so duplicates are removed per key.
			// Example: key K with values s1, s2, s1 writes "K s1" and "K s2".
			if (last_key != null && !last_key.equals(key_str))
				map.clear();
			last_key = key_str;

			for (Text val : values) {
				String val_str = val.toString();
				if(!map.containsKey(val_str)) {
					context.write(key, val);
					map.put(val_str, 1);
				}
					
			}
		}

	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new HamsterLogParserSUV2YYID(), args);
		System.exit(ret);
	}

	/**
	 * args[0] is the output directory and args[1] the reducer count; later arguments are input
	 * paths read by ComputeMapper. Returns 0 on success and 2 on failure.
	 */
	public int run(String[] args) throws Exception {
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("HamsterLogParserSUV2YYID");

		job.setJarByClass(HamsterLogParserSUV2YYID.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setOutputFormatClass(GBKOutputFormat.class);
		job.setNumReduceTasks(reduceNum);		

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, 
					ComputeMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: "+outputDir);
		return succeed ? 0 : 2;
	}
}
