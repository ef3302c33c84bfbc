/*
 * Counts, for each normalized query, how many log records carry it and how many of those have an
 * id field ending in "-". The mapper keys each tab-separated record of at least 39 fields by
 * normalized field 36, with field 2 as the value. The reducer tallies both counts and keeps only
 * queries seen more than 1000 times. Output is written LZO-compressed.
 */
package com.evrovan.wisdsugg.uigs;

import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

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

public class CheckWord extends Configured implements Tool {
	private static class UigsFormatMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		
		

		
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1) {
				return;
			}
			String[] tokens = line.trim().split("\t");
			// Field 36 is the highest index read, so shorter lines are logged to stderr and
			// dropped before any indexing.
			if(tokens.length<39){
				System.err.println("Field num < 39 :"+line);
				return;
			}
			
			String log_type = tokens[7];
			String yyid=tokens[2];

			try {
				// Normalization can map distinct raw queries to the same key, so counts are per
				// normalized form; an empty field 36 becomes the key "".
				String query=QueryNormalizer.normalizeQuery(tokens[36]);
				keyText.set(query);
				valueText.set(yyid);
				context.write(keyText, valueText);
				
			} catch (Exception e) {	
				e.printStackTrace();

			}
		}
	}

	public static class UigsFormatReducer extends Reducer<Text, Text, Text, Text> {
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			int no_body_count=0;
			int all_count=0;
			for (Text v : values) {
				String val=v.toString();
				// A value of just "-" also counts here; all_count is at least 1 for every key, so
				// the division below never divides by zero.
				if(val.endsWith("-")){
					no_body_count++;
				}
				all_count++;
			}
			float ratio=(float)no_body_count/all_count;
			// The ratio is computed for every key but written only past the 1000 threshold; the
			// output value is the count, the dash count and the ratio joined by tabs.
			if(all_count>1000){
				context.write(key, new Text(String.valueOf(all_count)+"\t"+String.valueOf(no_body_count)+"\t"+String.valueOf(ratio)));
			}
			
		}

	}

	
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new CheckWord(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf=getConf();
		// Set before the Job is constructed from conf, since the Job works on its own copy of the
		// configuration.
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", LzopCodec.class, CompressionCodec.class);
		Job job = new Job(conf);
		job.setJobName("Uigs Check");
		job.setJarByClass(CheckWord.class);

		job.setMapperClass(UigsFormatMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		int reduceNum=Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		TextInputFormat.setInputPaths(job, new Path(args[0]));
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
