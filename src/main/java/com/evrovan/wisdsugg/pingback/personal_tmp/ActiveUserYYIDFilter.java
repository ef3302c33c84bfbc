/*
 * Joins a list of 32-character ids against request logs to find each listed id's abtestid. Both
 * inputs feed one mapper, which tells them apart by line shape. A line that trims to 32 characters
 * is marked "personal". A getPopupIni.php log line yields its h and v query values and emits
 * (uppercased h, abtestid) when v is listed and the abtestid is 0 to 15. Upper-casing both sides
 * makes the join ignore case. The reducer writes (abtestid, id) only for ids that also carried the
 * marker.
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

public class ActiveUserYYIDFilter extends Configured implements Tool {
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
				// Any line of exactly 32 characters after trimming takes this branch, even one
				// from the log input.
				if(value.toString().trim().length() == 32){
					keyText.set(value.toString().trim().toUpperCase());
					valueText.set("personal");
					context.write(keyText, valueText);
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
				return;
			}

			/** 输入格式为: 日志格式 **/
			String line = value.toString();
			if(!line.contains("getPopupIni.php")){
				return;
			}
			
			/** 解析出yyid和版本号 **/
			int start_pos = line.indexOf("?");
			// Without a '?', indexOf returns -1, so the whole line is split as if it were the
			// query string.
			String[] tokens = line.substring(start_pos + 1).split("&");
			String yyid = null;
			String version = null;
			for(String t : tokens){
				if(t.startsWith("h=")){
					// Only pairs with a single '=' count: "h=" splits to one token and "h=a=b" to
					// three, so both are skipped. A later h= overrides an earlier one.
					String[] pair = t.split("=");
					if(pair.length != 2){
						continue;
					}
					yyid = pair[1];
				}
				if(t.startsWith("v=")){
					String[] pair = t.split("=");
					if(pair.length == 2)version = pair[1];
				}
			}
			
			try{
				/** 输出 (yyid, abtestid) **/
				for(String v : versions){
					// A null or unlisted version never matches, so such lines emit nothing. The
					// listed versions are distinct, so each line gives at most one write.
					if(v.equalsIgnoreCase(version) && PingbackItem.getAbtestid(yyid) >= 0 && PingbackItem.getAbtestid(yyid) <= 15){
						keyText.set(yyid.toUpperCase());
						valueText.set(Integer.toString(PingbackItem.getAbtestid(yyid)));
						context.write(keyText, valueText);
					}
				}				
			}catch(Exception e){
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
			
			// Abtestids kept in arrival order with duplicates, so an id seen in several log lines
			// is written once per line.
			Vector<String> vec = new Vector<String>();
			/** 加载用户的每一个pingback item **/
			boolean isPersonal = false;
			for (Text v : values) {
				String str = v.toString();
				if(str.equalsIgnoreCase("personal")){
					isPersonal = true;
				}else{
					vec.add(str);
				}
			}
			
			// Ids that have log lines but no marker write nothing, and so do ids that have only
			// the marker.
			if(isPersonal){
				for(String str : vec){
					keyText.set(str);
					valueText.set(key.toString());
					context.write(keyText, valueText);
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new ActiveUserYYIDFilter(), args);
		System.exit(res);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = this.getConf();
		// Raises each task JVM's maximum heap to 4 GB.
		conf.set("mapred.child.java.opts", "-Xmx4G");
		
		Job job = new Job(conf);
		job.setJobName("ActiveUserYYIDFilter jdoe");
		job.setJarByClass(ActiveUserYYIDFilter.class);

		/** Configure the Mapper and map's key and output types **/
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		/** Configure the Reducer and it's output key and value types **/
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// Expects inputs in args[0] and args[1], output in args[2] and the reducer count in
		// args[3].
		int redNum = Integer.parseInt(args[3]);
		job.setNumReduceTasks(redNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		TextInputFormat.setInputPaths(job, new Path[]{new Path(args[0]), new Path(args[1])});
		TextOutputFormat.setOutputPath(job, new Path(args[2])); 
		
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
