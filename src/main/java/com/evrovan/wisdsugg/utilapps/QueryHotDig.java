/*
 * Counts how often each query appears per day in tab-separated input, then summarizes each query's
 * daily series over a configured date range. The mapper takes the day from the input file's parent
 * directory name and emits one "query\tday" key per query field. The partitioner routes by query
 * alone, so all days of a query reach the same reducer, and key sorting makes them arrive
 * together. The reducer fills a per-day count array across consecutive reduce calls, and when the
 * query changes or the task ends it emits that query's statistics and clears the array.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class QueryHotDig extends Configured implements Tool {
	
	/**
	 * Hashes only the text before the first tab, so keys that differ only in later fields share a
	 * partition; masking with Integer.MAX_VALUE clears the sign bit so the modulo is never
	 * negative.
	 */
	public static class FirstHashPartitioner extends Partitioner<Text, Object> {
	    /**
	     * Use {@link Object#hashCode()} to partition.
	     */
	    public int getPartition(Text key, Object val, int numPartitions) {
	    	String strKey = key.toString();
	    	String[] splits = strKey.split("\t");
	    	String first = "";
	    	if(splits.length > 0)
	    		first = splits[0];
	        return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
	    }
	}
	
	private static class HotResult{
		private boolean isHot;
		private String info;
		
		public boolean isHot() {
			return isHot;
		}
		public void setHot(boolean isHot) {
			this.isHot = isHot;
		}
		public String getInfo() {
			return info;
		}
		public void setInfo(String info) {
			this.info = info;
		}
	}
	
	private static class UigsFormatSourceIdMapper extends Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();
		/**
		 * Name of the input file's parent directory, read once per split in setup and appended to
		 * every key.
		 */
		private String day;
		String encoding = "utf-8";

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			String file = null;
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> splitClass = inputSplit.getClass();
			FileSplit fileSplit = null;
			// Under MultipleInputs each split is wrapped in a TaggedInputSplit, which is not
			// public, so its getInputSplit method is called through reflection to reach the
			// underlying FileSplit and its path.
			if (!splitClass.equals(FileSplit.class) && splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				try {
					Method getInputSplitMethod = splitClass
							.getDeclaredMethod("getInputSplit");
					getInputSplitMethod.setAccessible(true);
					fileSplit = (FileSplit) getInputSplitMethod
							.invoke(inputSplit);
				} catch (SecurityException e) {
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
			if (file != null) {
				// For a path such as "/data/X/part-0" the split gives ["", "data", "X", "part-0"],
				// and the second-to-last element, "X", becomes the day.
				String[] arr = file.split("/");
				if (arr.length > 2)
					day = arr[arr.length - 2];
			}
			encoding = context.getConfiguration().get("encoding");
			encoding = (encoding == null) ? "utf-8" : encoding;
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			
			String line = null;
			try {
				line = new String(value.getBytes(), 0, value.getLength(),
						encoding);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			if (line == null || line.length() < 1)
				return;

			String[] tokens = line.trim().split("\t");
			
			// Starting at index 1 skips the first tab field, so a line with a single field emits
			// nothing.
			int i = 0;
			i++;
			try {
				if(tokens.length > 1){
					for(; i < tokens.length; i++){
						String query = tokens[i];
						
						keyText.set(query + "\t" + day);
						valueText.set("1");
						context.write(keyText, valueText);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		
	}

	/**
	 * Keys reach this reducer sorted, so each query's days come as one run; intervalCount and
	 * last_key carry that query's state between reduce calls.
	 */
	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {
		private static long DAY_MILL = 24 * 3600 * 1000;
		
		private String start_date;
		private String end_date;
		private String last_key;
		private int intervalCount[];
		private Map<String, Integer> intervalMap = new HashMap<String, Integer>();
		 
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// run does not set start_date and end_date, so they come from the configuration given
			// to the tool, for example -D options parsed by ToolRunner, in yyyyMMdd form.
			last_key = null;
			this.start_date = context.getConfiguration().get("start_date");
			this.end_date = context.getConfiguration().get("end_date");
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
			try {
				Date date1 = myFormatter.parse(this.start_date);
				Date date2 = myFormatter.parse(this.end_date);
				long t1 = date1.getTime();
				long t2 = date2.getTime();
				// The whole-day difference sets the array size: with end three days after start,
				// inter is 3 and the array has 4 slots, indexed 0 to 3.
				long inter = (t2 - t1) / DAY_MILL;
				int len = (int)inter;
				intervalCount = new int[len + 1];
				Calendar d = Calendar.getInstance();
				for(int i = 0; i <= len; i++){
					intervalCount[i] = 0;
					d.setTimeInMillis(t1 + i * DAY_MILL);
					intervalMap.put(myFormatter.format(d.getTime()), i);
					System.out.println(myFormatter.format(d.getTime()));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		private void reset(){
			for(int i = 0; i < intervalCount.length; i++){
				intervalCount[i] = 0;
			}
		}
		
		/**
		 * For counts [2, 4, 0] this gives ratios 2.0 and 0.0, max_ratio 2.0, max 4, mean 2.0,
		 * variance 8.0 (the sum of squared deviations, not divided by the count), last3_avg 2.0,
		 * last2_avg 2.0 and last_avg 0.0.
		 */
		private HotResult process(){
			HotResult result = new HotResult();
			double variance = 0;
			int max = 0;
			float mean = 0;
			float last3_avg = 0;
			float last2_avg = 0;
			float last_avg = 0;
			StringBuffer sb = new StringBuffer();
			float max_ratio = 0;
			for(int i = 0; i < intervalCount.length; i++){
				mean += intervalCount[i];
				sb.append("\t").append(intervalCount[i]);
				if(i > 0){
					float ratio = 0;
					// A day after a zero day takes its own count as the ratio, so no division by
					// zero occurs.
					if(intervalCount[i-1] > 0)
						ratio = (float)intervalCount[i] / intervalCount[i-1];
					else
						ratio = intervalCount[i];
					if(ratio > max_ratio)
						max_ratio = ratio;
					sb.append("/").append(ratio);
				}
				if(max < intervalCount[i])
					max = intervalCount[i];
				// The divisors 3 and 2 applied below are fixed, not the number of slots added
				// here.
				if(i >= intervalCount.length - 3)
					last3_avg += intervalCount[i];
				if(i >= intervalCount.length - 2)
					last2_avg += intervalCount[i];
				if(i >= intervalCount.length - 1)
					last_avg += intervalCount[i];
			}
			mean = mean / intervalCount.length;
			last3_avg = last3_avg / 3;
			last2_avg = last2_avg / 2;
			for(int i = 0; i < intervalCount.length; i++){
				variance += Math.pow(intervalCount[i] - mean, 2);
			}
			// Every result is marked hot, so every query seen gets an output line.
			result.setHot(true);
			// Fields in order: variance, max, max_ratio, mean, last3_avg, last3_avg/mean,
			// last2_avg, last_avg, then each day's count, with "/ratio" after every day but the
			// first; when mean is 0 the float division gives NaN.
			result.setInfo(variance + "\t" + max + "\t" + max_ratio + "\t" + mean + "\t" + last3_avg + "\t" + (last3_avg/mean) + "\t" + last2_avg + "\t" + last_avg + "" + sb.toString());
			reset();
			return result;
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Keys without exactly a query and a date, or with a date outside the configured
			// range, are dropped.
			String[] splits = key.toString().split("\t");
			if(splits.length != 2)
				return;
			String cur_key = splits[0];
			String cur_date = splits[1];
			int idx = -1;
			if(!intervalMap.containsKey(cur_date)) {
				return;
			}
			idx = intervalMap.get(cur_date);
			int count = 0;
			// Counts values instead of parsing them; each mapper value is "1", so the count is the
			// number of occurrences.
			for (@SuppressWarnings("unused")
			Text text : values) {
				count++;
			}
			
			if(last_key != null){
				if (!last_key.equals(cur_key)) {
					// The previous query's summary must be emitted and the array cleared before
					// the new count is stored, or the new query's first day would be mixed into
					// the old summary and then erased.
					HotResult result = process();
					if(result.isHot()){
						context.write(new Text(last_key), new Text(result.getInfo()));
					}
					intervalCount[idx] = count;
				} else {
					intervalCount[idx] = count;
				}
			} else {
				intervalCount[idx] = count;
			}
			last_key = cur_key;
		}
		
		@Override
		protected void cleanup(Context context){
			HotResult result = process();
			try {
				if(result.isHot()){
					context.write(new Text(last_key), new Text(result.getInfo()));
				}
			} catch (Exception e) {
				System.out.println(last_key);
				e.printStackTrace();
			}
		}

	}

	public QueryHotDig() {

	}

	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("QueryHotDig");

		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		
		job.setPartitionerClass(FirstHashPartitioner.class);
		job.setJarByClass(QueryHotDig.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// The second call replaces the first, so output is written through GBKOutputFormat.
		job.setOutputFormatClass(GBKOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, UigsFormatSourceIdMapper.class);
		}

		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}

	public static void main(String[] args) throws Exception {

		int ret = ToolRunner.run(new QueryHotDig(), args);
		System.exit(ret);
	}

}
