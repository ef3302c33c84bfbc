/*
 * Gathers the distinct queries of each user session. The mapper reads tab-separated lines laid out
 * as UigsFormatSession writes them (user id, time, session number, query, and more), filters them,
 * and keys each query by user id and session number joined with "_". The reducer collects up to
 * 201 distinct queries per key and writes their count followed by the queries, joined by Map2Str.
 */
package com.evrovan.wisdsugg.uigs;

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

public class UigsSession extends Configured implements Tool {

	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();

			if (line == null || line.length() < 1)
				return;

			String[] tokens = line.trim().split("\t");
			if (tokens.length < 4) {
				return;
			}

			int i = 0;
			// Field 1, the time, is skipped; only fields 0, 2 and 3 are used.
			String yyid = tokens[i++];
			i++;
			String session_id = tokens[i++];
			String query = tokens[i++];

			// Ids shorter than 5 characters are dropped, as are queries that are empty or longer
			// than 15 characters after trimming; length counts Java chars.
			if (yyid.length() < 5) {
				return;
			}

			query = query.trim();
			if (query.length() < 1) {
				return;
			}

			if (query.length() > 15) {
				return;
			}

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
	 * Joins the map's keys with tabs and ignores the values; the order follows HashMap iteration
	 * and is not sorted, and an empty map gives an empty string.
	 */
	public static String Map2Str(HashMap<String, Integer> map)
	{
		StringBuffer sb = new StringBuffer();
		int count = 0;
		Set<String> key = map.keySet();
		for(Iterator<String> it = key.iterator(); it.hasNext();)
		{
			if(count == 0)
				sb.append(it.next());
			
			else
				sb.append("\t").append(it.next());
			count ++;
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
			// The map serves as a set, and its values are always 1.
			HashMap<String, Integer> querys = new HashMap<String, Integer>();
			
			int count = 0;
			
			for (Text v : values) {
				String query = v.toString();
				
				if (! querys.containsKey(query)) {
					querys.put(query, 1);
					++ count;					
				}	
				
				// The check runs after insertion, so the loop stops once the 201st distinct query
				// is added: count ends at most at 201, and later values are not read.
				if (count > 200) {
					break;
				}
			}
			
			// For example, values "a", "b", "a" give count 2 and the output "2\ta\tb", with the
			// queries in HashMap order.
			context.write(key, new Text(count + "\t" + UigsSession.Map2Str(querys)));
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UigsSession(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UigsSession");
		int i = 0;
		// Arguments are the output directory, the reducer count, then input paths, each bound to
		// the mapper.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(UigsSession.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);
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

		return succeed ? 0 : 2;
	}
}
