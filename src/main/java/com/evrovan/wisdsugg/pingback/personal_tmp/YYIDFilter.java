/*
 * Joins a list of 32-character ids against parsed pingback records and writes each listed id's
 * filtered records. The mapper marks lines that trim to 32 characters as "personal". It parses
 * every other line with PingbackItem and keeps it only when the version is listed, the abtestid is
 * 0 to 15, the type is 1, 2 or 6 and mw is 3 or -1. A kept line is emitted as (uppercased h,
 * abtestid<tab>type<tab>h). The reducer writes the three-field records of marked ids, which is the
 * shape AbtestStatPersonal's mapper reads after trimming.
 */
package com.evrovan.wisdsugg.pingback.personal_tmp;

import com.evrovan.wisdsugg.pingback.PingbackItem;

import java.io.IOException;
import java.util.Vector;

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

public class YYIDFilter extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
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
		};
		
		@Override
		public void map(Object key, Text value, Context context) {
			try{
				if(value.toString().trim().length() == 32){
					keyText.set(value.toString().trim().toUpperCase());
					valueText.set("personal");
					context.write(keyText, valueText);
					return;
				}else{
					/** 限制版本号，abtest分组号, 渠道, 有些pingback的字段是空或者反斜杠 **/
					PingbackItem item = new PingbackItem();
					item.formateFromString(value.toString().trim());
					
					// Prints every parsed type to standard output, so it ends up in the task logs.
					System.out.println(item.type);
					String type = item.type;
					String mw = item.mw;
					String version = item.v;
					for(String v : versions){
						// A null version matches nothing, and the abtestid must lie within 0 to
						// 15.
						if(v.equalsIgnoreCase(version) && item.getAbtestid() >= 0 && item.getAbtestid() <= 15){
							if((type.equals("1") || type.equals("2") || type.equals("6")) && (mw.equalsIgnoreCase("3") || mw.equalsIgnoreCase("-1"))){
								keyText.set(item.h.toUpperCase());
								// The key is upper-cased for the join, while the value keeps h as
								// it was logged.
								valueText.set(Integer.toString(item.getAbtestid()) + "\t" + item.type + "\t" + item.h);
								context.write(keyText, valueText);
							}
						}
					}
				}
			}catch(Exception e){
				// Parse failures and other exceptions are printed, and the line is dropped.
				e.printStackTrace(System.out);
			}
		}
	}
	

	public static class ComputeReducer extends
	Reducer<Text, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			
			Vector<String> vec = new Vector<String>();
			/** 加载用户的每一个pingback item **/
			boolean isPersonal = false;
			for (Text v : values) {
				String str = v.toString();
				String[] tokens = str.split("\t");
				// The marker is the only one-field value; values with field counts other than one
				// or three are ignored.
				if(tokens.length == 1 && tokens[0].equalsIgnoreCase("personal")){
					isPersonal = true;
				}
				if(tokens.length == 3){
					vec.add(str);
				}
			}
			
			if(isPersonal){
				for(String str : vec){
					keyText.set(str);
					// The whole record goes in the key and the value is left empty, so each output
					// line is the record followed by a tab separator.
					valueText.set("");
					context.write(keyText, valueText);
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new YYIDFilter(), args);
		System.exit(res);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = this.getConf();
		
		Job job = new Job(conf);
		job.setJobName("YYIDFilter jdoe");
		job.setJarByClass(YYIDFilter.class);

		/** Configure the Mapper and map's key and output types **/
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		/** Configure the Reducer and it's output key and value types **/
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// Expects three inputs in args[0] to args[2], all sharing the mapper, with output in
		// args[3] and the reducer count in args[4].
		int redNum = Integer.parseInt(args[4]);
		job.setNumReduceTasks(redNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		TextInputFormat.setInputPaths(job, new Path[]{new Path(args[0]), new Path(args[1]), new Path(args[2])});
		TextOutputFormat.setOutputPath(job, new Path(args[3])); 
		
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
