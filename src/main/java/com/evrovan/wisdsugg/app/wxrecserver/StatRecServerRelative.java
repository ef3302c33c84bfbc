/*
 * Hadoop job that counts, per input day directory, the related-article response lines for one
 * fixed MID marker and sums their result counts. Each mapper finds in setup the file it reads and
 * takes the name of that file's parent directory as its day. map then emits that day with each
 * matching line's result count, and the reducer outputs the number of lines and the total per day.
 */
package com.evrovan.wisdsugg.app.wxrecserver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class StatRecServerRelative extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
	    
		private static String encoding="GBK"; 
		private static Map<String, WxrecserverLogItem> url_map = new HashMap<String, WxrecserverLogItem>();
		/**
		 * Set once per mapper in setup and used as the output key for every line that mapper
		 * emits.
		 */
		private String file_day;
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Input lines are decoded with the "encoding" configuration value, or GBK when it is
			// unset.
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "GBK" : encoding;
			
			//hdfs
			String file = null;
						
			InputSplit inputSplit = context.getInputSplit();  
		
			Class<? extends InputSplit> splitClass = inputSplit.getClass();  
		
			FileSplit fileSplit = null;  
			// MultipleInputs wraps each split in a TaggedInputSplit whose getInputSplit is not
			// public, so it is looked up by name, made accessible and invoked to reach the
			// underlying FileSplit.
			if (!splitClass.equals(FileSplit.class) && splitClass.getName().equals(  
			"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {  
		 
				// begin reflection hackery...  
		 
				try {  
				    Method getInputSplitMethod = splitClass  
					    .getDeclaredMethod("getInputSplit");  
				    getInputSplitMethod.setAccessible(true);  
				    fileSplit = (FileSplit) getInputSplitMethod.invoke(inputSplit);  
				} catch (SecurityException e) {  
				    // Reflection failures are only printed; fileSplit then stays unset.
				    e.printStackTrace();
				} catch (NoSuchMethodException e) {  
				    e.printStackTrace();
				} catch (IllegalArgumentException e) {  
				    e.printStackTrace();  
				} catch (IllegalAccessException e) {  
				    e.printStackTrace();
				} catch (InvocationTargetException e) {  
				    e.printStackTrace();
				}  
			}  
		 
			file = fileSplit.getPath().toString();
		
			if(file!=null){
				System.out.println("file:"+file);
				// The second-to-last path component becomes file_day: for a path ending in
				// /logs/day7/part-00000 it is "day7", the name of the parent directory.
				String[] arr=file.split("/");
				if(arr.length>1){
					//抽取文件名中的天进行输出
					file_day=arr[arr.length-2];
					System.out.println("file_day:"+file_day);
				}
			}
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			try {
				final String INFO_TAG = "getRelativeArticle";
				final String RESP_TAG="Resp=";
				final String RESP_TAG_1="MID=297e185a35a464267bf89f670bf1dafa87ff12ddba6e";
				// getLength bounds the decode because the Text buffer can be longer than the
				// record.
				String line = new String(value.getBytes(), 0, value.getLength(),encoding);
				
				// A line must contain the getRelativeArticle marker, "Resp=" and the exact MID
				// marker; missing any one of them drops it.
				if(!line.contains(INFO_TAG)) return;
				if(!line.contains(RESP_TAG)) return;
				if(!line.contains(RESP_TAG_1)) return;
				String[] splits = line.split(" ");
				// Lines with fewer than five space-separated tokens are dropped.
				if(splits.length < 5) return;
				String pid = splits[3];
				
                WxrecserverLogItem item = new WxrecserverLogItem();
                // The item is built from this single line alone; no state is kept between lines
                // here.
                item.buildLogRelativeRes(line);
				
				String key_str = file_day;//以文件中的天作为key
				// The value is the line's related-result count as decimal text, which the reducer
				// parses back.
				String val_str = String.valueOf(item.getRelative_result_num());
				
				context.write(new Text(key_str), new Text(val_str));
			} catch (Exception e) {
				// Errors on a line are printed to stdout and the line is skipped.
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
            
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// count_num counts matching lines for the day and result_num adds their result counts.
			int count_num=0;
			int result_num=0;
			
			for(Text val : values) {
				count_num++;
				// Values are parsed as ints; a non-numeric value throws and is not caught here.
				result_num+=Integer.parseInt(val.toString());
			}
			
            // Output is the count and sum joined by a tab: values "3" and "5" give "2\t8".
            context.write(key, new Text(count_num+"\t"+result_num));
		}

	}
	
	public static void main( final String[] args ) throws Exception {
		int ret = ToolRunner.run(new StatRecServerRelative(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		int i = 0;
		// Arguments are positional: output directory, reducer count, then input paths.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		
		Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("Stat Relative");
        job.setJarByClass(StatRecServerRelative.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ComputeReducer.class);
 
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        // Each day key goes to one reducer, so every day's totals appear on a single output line.
        job.setNumReduceTasks(reduceNum);
	
        //计算输入路径
        for(;i<args.length;i++) {
            // Each input path gets TextInputFormat and this mapper, which is why splits arrive
            // wrapped as TaggedInputSplit.
            MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
        }
        //计算结果输出路径
        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        // Returns 0 when the job succeeds and 2 when it fails.
        return succeed?0:2;
	}

}
