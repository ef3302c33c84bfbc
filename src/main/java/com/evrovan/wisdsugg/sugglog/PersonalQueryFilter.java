/*
 * Reduces a tab-separated session log to the last accepted query of each session. The mapper keeps
 * only lines whose sixth field is 1 and groups them by session id and yyid, carrying the line
 * index, query and that flag. The reducer then writes, per group, the yyid and the query with the
 * highest line index. run wires both into one LZO-compressed MapReduce job started through
 * ToolRunner.
 */
package com.evrovan.wisdsugg.sugglog;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PersonalQueryFilter extends Configured implements Tool {
	
	/**
	 * The static Text fields are reused for every record, which works because context.write
	 * serializes the pair before it returns.
	 */
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		
		// key, value
		private static Text keyText  = new Text();
		private static Text valueText = new Text();
		
		@Override
		public void map(Object key, Text value, Context context) {
			String[] tokens = value.toString().split("\t");
			
			// Expects at least six tab fields: sessionid, yyid, integer iid, datetime, query and
			// integer assn; a short line or a non-integer field throws here and the line is
			// dropped with a printed trace.
			try {
				String sessionid = tokens[0];
				String yyid = tokens[1];
				int iid = Integer.parseInt(tokens[2]); // line.index
				String datetime = tokens[3];
				String query = tokens[4];
				int assn = Integer.parseInt(tokens[5]);
				
				// Example: "s1\tu7\t12\t...\tfoo\t1" emits key "s1\001u7" and value
				// "12\001foo\0011", while the same line with assn 0 emits nothing.
				if (assn == 1) {
					// sessionid+yyid-->(iid, query, assn)
					keyText.set(sessionid + "\001" + yyid);
					valueText.set(Integer.toString(iid) + "\001" + query + "\001" + assn);
	                context.write(keyText, valueText);
				}
			} catch(Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}
	
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		
		// key, value
		private static Text keyText  = new Text();
		private static Text valueText = new Text();
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// key
			String[] tokens = key.toString().split("\001");
			// A sessionid or yyid containing \001 splits into more than two parts, and the whole
			// group is skipped.
			if (tokens.length != 2) return;
			String yyid = tokens[1];
			
			// value
			int iid = -1;
			String query = null;
			String assn = null;
			// Keeps the value with the largest iid; the strict comparison keeps the first one seen
			// on a tie, and since iid starts at -1, a value with iid -1 or lower is never picked.
			for (Text val : values) {
				tokens = val.toString().split("\001");
				if (tokens.length != 3) continue;
				
				// 1. find max iid
				if (Integer.parseInt(tokens[0]) > iid) {
					query = tokens[1];
					assn = tokens[2];
					iid = Integer.parseInt(tokens[0]);
				}
			}
			
            // key, value
			if (query != null) {
				// The session id is not written, so one yyid can appear on one line per session.
				keyText.set(yyid);
				valueText.set(query);
				context.write(keyText, valueText);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new PersonalQueryFilter(), args);
		System.exit(ret);
	}

	/**
	 * Uses getConf, so -D options given through ToolRunner apply. Arguments are input, output and
	 * reducer count.
	 */
	@Override
	public int run(String[] args) throws Exception {
		// --------job conf--------
		Configuration conf = getConf();

		// job compress
		conf.setBoolean("mapred.output.compress", true);
		// These must be set on conf before the Job is built, because the Job takes its own copy of
		// the configuration.
		conf.setClass("mapred.output.compression.codec", LzopCodec.class, CompressionCodec.class);
		
		// --------job setting--------
		// job
		Job job = new Job(conf);
		job.setJobName("PersonalQueryFilter su");
		job.setJarByClass(PersonalQueryFilter.class);
		
		// mapper/combiner/reducer
		job.setMapperClass(ComputeMapper.class);
		
		// map output key/value class
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		// reducer
		job.setReducerClass(ComputeReducer.class);
		
		// reduce output key/value class
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		// set reduce task count
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		
		// set input/output format
		job.setInputFormatClass(TextInputFormat.class); 
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// set input/output path
		TextInputFormat.setInputPaths(job, new Path(args[0]));
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		
		// wait completion
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
