package com.evrovan.wisdsugg.tmp;

import java.io.IOException;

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

public class GetSogourankTitles extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();


		public void map(Object key, Text value, Context context) {
			String line = value.toString().trim();
			if(line==null||line.length()<1){
				return;
			}
			try {
				String[] tokens = line.split("\t");
				if(tokens.length!=2){
					return;
				}
					
				String[] query_title=tokens[0].split("\u0001");
				if(query_title.length!=2){
					return;
				}
				keyText.set(query_title[1]);
				valueText.set("");
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		
	}
	
	
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		private static Text valueText = new Text();
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			valueText.set("");
			context.write(key, valueText);
		}

	}


	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new GetSogourankTitles(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf());
		job.setJobName("GetSogourankTitles builder");
		job.setJarByClass(GetSogourankTitles.class);

		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);	
		job.setReducerClass(ComputeReducer.class);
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
