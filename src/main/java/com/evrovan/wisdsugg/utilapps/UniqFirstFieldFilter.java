/*
 * Runs a Hadoop job that outputs the distinct first tab-separated fields of its input lines,
 * leaving out any field listed in a local whitelist file. run takes the output directory, the
 * reducer count and then any number of input paths, and each path is read by BaseMapper. Each
 * mapper's setup loads the whitelist before map filters the lines and emits first fields as keys
 * with empty values. The shuffle groups equal keys, and BaseReducer writes each one once, so the
 * output has one line per distinct field.
 */
package com.evrovan.wisdsugg.utilapps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UniqFirstFieldFilter extends Configured implements Tool {

	private static class BaseMapper extends Mapper<Object,Text,Text,Text>{
		/**
		 * Shared Text holders that are set again before every write, so no new object is made per
		 * record.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		/**
		 * Charset used to decode input bytes in map. setup replaces it with the job's "encoding"
		 * property and falls back to utf-8 when that property is unset.
		 */
		String encoding = "utf-8";

		/**
		 * Static, so it lives as long as the JVM and keeps entries from every setup call. A
		 * repeated line just overwrites its own entry, and only the keys are ever checked.
		 */
		@SuppressWarnings("deprecation")
		private static HashMap<String, Integer> whitelistMap = new  HashMap<String, Integer>();
		
		
		protected  void setup(Context context) throws IOException, InterruptedException {
			encoding = context.getConfiguration().get("encoding");
			encoding = (encoding == null) ? "utf-8" : encoding;
			// Reads a file named whitelist from the task's working directory as GBK, whatever the
			// input encoding is. If the file is missing, setup throws and the task fails.
			InputStreamReader  isr  =  new  InputStreamReader ( new  FileInputStream ( "whitelist" ),"gbk" );
			BufferedReader br =  new  BufferedReader(isr);
	        String  line  =  null ;
	        try {
	        	while ((line = br.readLine()) !=  null )
	        	{
					// Each whole line is a key without trimming, so a line with trailing spaces
					// only matches a field that ends in the same spaces.
					whitelistMap.put(line, Integer.parseInt("1"));
	        	}
	        } finally {
	        	br.close();
	        }
			System.out.println("Load pornQuery.txt OK!");
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void map(Object key, Text value, Context context) {
			String line = null;
			try {
				// Decodes only the first getLength bytes, because the Text backing array can be
				// longer than its content.
				line = new String(value.getBytes(), 0, value.getLength(), encoding);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (line == null || line.length() < 1) {
				return;
			}
			// split always returns at least one element, so tokens[0] exists. A line of only
			// whitespace trims to an empty first field, which is emitted unless an empty line is
			// whitelisted.
			String tokens[] = line.trim().split("\t");
			try {
				if (tokens.length > 0) {
					// first fields listed in the whitelist file are dropped
					if (!whitelistMap.containsKey(tokens[0])) {
						keyText.set(tokens[0]);
						valueText.set("");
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
	
	@SuppressWarnings("deprecation")
	public static  class BaseReducer extends Reducer<Text, Text,Text,Text> {
		@SuppressWarnings("deprecation")
		protected void setup(Context context) throws IOException,
		InterruptedException {	 
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// The values are ignored, and writing the key once per reduce call is what removes
			// duplicates. With an empty Text value, TextOutputFormat still writes the separator,
			// so each output line is the field followed by a tab.
			context.write(key, new Text());
		}

		@SuppressWarnings("deprecation")
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}

	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UniqFirstFieldFilter(), args);
		System.exit(ret);
	}
	
	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UniqFirstField");
		int i = 0;
		// Argument order is the output directory, the reducer count, then one or more input paths.
		// A non-numeric second argument throws NumberFormatException before the job is built.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		job.setJarByClass(UniqFirstFieldFilter.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(BaseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		for(; i < args.length; i++) {
			// MultipleInputs sets the mapper for each path it adds, which is why the job never
			// calls setMapperClass.
			MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, BaseMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}
}
