/*
 * Collects the distinct queries of each user session. The mapper reads tab-separated log lines
 * with a user id in field 0, a session id in field 2 and a query in field 3, and emits
 * "id_session" with the trimmed query. The reducer writes each session key with its distinct query
 * count and the queries joined by tabs.
 */
package com.evrovan.wisdsugg.usersession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SessionStr extends Configured implements Tool {
	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1)
				return;
			String[] tokens = line.trim().split("\t");
			// Field 1 is skipped. Lines with fewer than four fields, ids under five characters,
			// and queries that are empty or longer than 15 characters after trimming are dropped.
			if(tokens.length<4) return;
			String yyid = null, session_id = null, query = null;
			int i = 0;
			yyid = tokens[i++];
			i++;
			session_id = tokens[i++];
			query = tokens[i++];
			
			if (yyid.length() < 5)
				return;
			query = query.trim();
			if (query.length() < 1)
				return;
			if(query.length()>15) return;
			try {
				keyText.set(yyid + "_" + session_id);
				valueText.set(query);
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(line);
			}

		}
	}
	
	/**
	 * Joins the map's keys with tabs, with no leading or trailing separator, in HashMap iteration
	 * order rather than insertion order; an empty map gives an empty string.
	 */
	public static String Map2Str(HashMap<String, Integer> map) {

		StringBuffer sb = new StringBuffer();
		int count = 0;
		Set<String> key = map.keySet();
		for (Iterator<String> it = key.iterator(); it.hasNext();) {
			if (count == 0)
				sb.append(it.next());
			else
				sb.append("\t").append(it.next());
			count++;
		}
		return sb.toString();
	}

	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
		

		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			HashMap<String, Integer> querys=new HashMap<String, Integer>();
			int count=0;
			for(Text v:values){
				String query=v.toString();
				// Repeats of a query are skipped. The loop stops once count passes 200, so at most
				// 201 distinct queries are kept and the written count is then 201.
				if(!querys.containsKey(query)){
					querys.put(query, 1);
					count++;
				}
				if(count>200) break;
			}
			
			context.write(key,new Text(count+"\t"+Map2Str(querys)));
		

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SessionStr(), args);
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

		job.setJarByClass(SessionStr.class); // class is required

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// Each argument after the output directory and reducer count is an input path.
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
