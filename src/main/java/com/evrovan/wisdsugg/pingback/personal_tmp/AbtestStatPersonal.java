/*
 * Computes per-key click statistics in one Hadoop MapReduce job. The mapper keeps lines of exactly
 * three tab-separated fields, keys them by the first field and passes the other two on. The
 * reducer counts types 1, 2 and 6 for each key, and counts the distinct second fields among type-1
 * records. It then writes one tab-separated summary line per key.
 */
package com.evrovan.wisdsugg.pingback.personal_tmp;

import java.io.IOException;
import java.util.HashSet;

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

public class AbtestStatPersonal extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * Shared buffers that are set again before each write, because Hadoop serializes the pair
		 * at write time.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		private static String versions[] = new String[]{
			"7.0.0.9201", 
			"7.0.0.9162",
			"7.0.0.9420",
			"7.0.0.9455",
			"7.0.0.9501",
			"7.0.0.9503",
			"7.0.0.9524",
			"7.0.0.9543",
			"7.0.0.9535",
			"7.0.0.9553",
			"7.0.0.9556",
		};
		
		@Override
		public void map(Object key, Text value, Context context) {
			try{				
				// A trimmed line with fields 3, 1 and AB12 becomes key 3 and value 1<tab>AB12; any
				// other field count is dropped.
				String[] tokens = value.toString().trim().split("\t");
				if(tokens.length != 3){
					return;
				}
				keyText.set(tokens[0]);
				valueText.set(tokens[1] + "\t" + tokens[2]);
				context.write(keyText, valueText);
			}catch(Exception e){
				e.printStackTrace(System.out);
			}
		}
	}
	

	public static class ComputeReducer extends
	Reducer<Text, Text, Text, Text> {
		private static Text valueText = new Text();
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			
			long totalshow = 0;
			long totalclick = 0;
			long totalerror = 0;
			String[] tokens = null;
			// Distinct yyids seen with type 1, which gives the de-duplicated user count.
			HashSet<String> set = new HashSet<String>();
			
			/** 加载用户的每一个pingback item **/
			for (Text v : values) {
				try{
					// Values that don't split into exactly two fields are skipped. A non-numeric
					// type throws NumberFormatException, and the catch prints it, so only that
					// value is lost.
					tokens = v.toString().split("\t");
					if(tokens.length != 2){
						continue;
					}
					/** 输入格式为: type + yyid **/
					int type = Integer.parseInt(tokens[0]);
					String yyid = tokens[1];
					if(type == 1){
						totalshow++;
					}else if(type == 2){
						totalclick++;
					}else if(type == 6){
						totalerror++;
					}
					
					if(type == 1){
						if(!set.contains(yyid)) set.add(yyid);
					}					
				}catch(Exception e){
					e.printStackTrace(System.out);
				}
			}
			/** 输出abtestid, 点击次数, 展现次数, 错误次数, 点击率, 去重用户数 **/
			valueText.set(String.format("%d\t%d\t%d\t%f\t%d", totalclick, totalshow, totalerror, (double)totalclick/(double)totalshow, set.size()));
			// Fields are written as click, show, error, click rate and distinct users. For
			// example, 3 clicks over 120 shows gives a rate of 0.025000. With no type-1 records
			// the double division is by zero, so %f prints NaN or Infinity instead of throwing.
			context.write(key, valueText);
		}
	}
	
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new AbtestStatPersonal(), args);
		System.exit(res);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = this.getConf();
		
		Job job = new Job(conf);
		job.setJobName("AbtestStatPersonal jdoe");
		job.setJarByClass(AbtestStatPersonal.class);

		/** Configure the Mapper and map's key and output types **/
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		/** Configure the Reducer and it's output key and value types **/
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// Expects args[0] as the input path, args[1] as the output path and args[2] as the reducer
		// count; a missing or non-numeric count fails before submission.
		int redNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(redNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		TextInputFormat.setInputPaths(job, new Path(args[0]));
		TextOutputFormat.setOutputPath(job, new Path(args[1])); 
		
		boolean success = job.waitForCompletion(true);
		// Exit code 0 on success, 2 if the job failed.
		return success ? 0 : 2;
	}
}
