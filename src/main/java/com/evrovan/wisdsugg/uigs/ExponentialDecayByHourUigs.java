package com.evrovan.wisdsugg.uigs;

import com.evrovan.wisdsugg.tools.DateUtil;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExponentialDecayByHourUigs extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
		
		private static Text keyText = new Text();
		private static DoubleWritable valueText = new DoubleWritable();

		public static String path_prefix="/user/web_nlp/analyst/changsou/inst/uigs/";
		
		private static double alpha=0.5D;

		@Override
		protected void setup(Context context) {
			path_prefix = context.getConfiguration().get("path_prefix", path_prefix);
		}

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1) {
				return;
			}
			
			FileSplit fs = (FileSplit) context.getInputSplit();
			Path input = fs.getPath();
			String path=input.toString();
			
			int pos = path.indexOf(path_prefix);
			String subpath = path.substring(pos + path_prefix.length());
			String tokens[] = subpath.split("/");
			String month=tokens[0];
			String day=tokens[1];
			String hour=tokens[2];
			
			int hours=DateUtil.hoursBeforeNow(hour)-1;
			tokens = line.trim().split("\t");
			
			if(tokens.length<12){
				return;
			}
			
			
			///判断log_type
			String log_type = tokens[7];
			if (!log_type.equalsIgnoreCase("pv")) {
				return;
			}
			
			String yyid=tokens[2];
			if(yyid==null||yyid.equalsIgnoreCase("-")){
				return;
			}
			

			try {
				String query=QueryNormalizer.normalizeQuery(tokens[36]);
				String yyid_query=yyid+"\u0001"+query;
				long freq=1;
				double freqDecayed = (100-hours)*10+freq;
				
				keyText.set(yyid_query);
				valueText.set(freqDecayed);
				context.write(keyText, valueText);
				
			} catch (Exception e) {	

			}
		}
	}

	private static class ComputeReducer extends Reducer<Text, DoubleWritable, Text, DoubleWritable> {
		private static Text keyText = new Text();
		private static DoubleWritable valueText = new DoubleWritable();
		protected void reduce(Text key, Iterable<DoubleWritable> values, Context context) throws IOException, InterruptedException {
			double freq_sum=0D;
			int count=0;
			double freq=0D;
			for (DoubleWritable v : values) {
				try {
					freq=v.get();
				} catch (Exception e) {
					
					e.printStackTrace(System.out);
					freq=0;
				}
				freq_sum=freq_sum>freq?freq_sum+1:freq+count;
				count++;
			}

			keyText.set(key.toString().replace("\u0001", "\t"));
			valueText.set(freq_sum);
			context.write(keyText, valueText);
		}

	}

	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new ExponentialDecayByHourUigs(), args);
		System.exit(ret);
	}

	// Collects the existing day directories of the last three days under inputdir
	private static Path[] getFileList(String inputdir,Configuration conf) {
		System.out.println("ok..............");
		List<Path> pathes = new ArrayList<Path>();
		try {
			FileSystem fs = FileSystem.get(conf);
			Date myDate=new Date();
			Calendar myCalendar=Calendar.getInstance();
			myCalendar.setTime(myDate);
			for (int i = 0; i < 3; i++) {
				 myCalendar.setTime(myDate);
				 myCalendar.add(Calendar.DAY_OF_MONTH, -i);
				 Date cur=myCalendar.getTime();
				 System.out.println(cur);
				 SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
				 String day = myFormatter.format(cur);
				 
				 myFormatter = new SimpleDateFormat("yyyyMM");
				 String month= myFormatter.format(cur);
				 
				 Path path = new Path(inputdir+"/"+month+"/"+ day);

				 if (fs.exists(path)) {
					 Path new_path = new Path(inputdir+"/"+month+"/"+ day+"/*/");
					 pathes.add(new_path);
					 System.out.println(path.toString());
				 }
				 else{
					 System.out.println(path.toString()+": doesn\'t exist:");
				 }
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return pathes.toArray(new Path[pathes.size()]);
	}
	public int run(String[] args) throws Exception {
		Configuration conf=getConf();
		conf.set("path_prefix", args[0]);
		Job job = new Job(conf);
		job.setJobName("ExponentialDecayByHourUigs analyst");
		job.setJarByClass(ExponentialDecayByHourUigs.class);
	
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(DoubleWritable.class);	
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(DoubleWritable.class);
	
		int reduceNum=Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		ComputeMapper.path_prefix = args[0];
		Path[] paths = getFileList(args[0], conf);
		
		TextInputFormat.setInputPaths(job, paths);
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
