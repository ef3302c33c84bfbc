/*
 * Sums per-id query frequencies from tab-separated rows and turns each total into a score. Each
 * input path given after the output directory and reducer count is read by ComputeMapper, which
 * keys rows by id and normalized query. ComputeReducer adds the counts for a key and writes the
 * key with 1.0 plus a tenth of the total. Output is LZO-compressed text.
 */
package com.evrovan.wisdsugg.silverlog;

import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SilverLogFormat extends Configured implements Tool {	
	private static class ComputeMapper extends Mapper<Object, Text, Text, LongWritable> {
		Text keyText = new Text();
		LongWritable valueText = new LongWritable();
		
		@Override
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1) return;
			
			String[] tokens = line.trim().split("\t");
			// Rows must have exactly three tab fields (id, raw query, frequency); any other shape
			// is dropped.
			if (tokens.length != 3) return;
			
			// Keys use the normalized query, so rows whose queries normalize to the same text are
			// summed together.
			String query = QueryNormalizer.normalizeQuery(tokens[1]);
			String yyid_query  = tokens[0] + "\t" + query;			
			
			// The frequency is parsed as a float and truncated toward zero, so "4.7" becomes 4.
			long freq = (long)Float.parseFloat(tokens[2]);
			try {
				keyText.set(yyid_query);
				valueText.set(freq);
				
				context.write(keyText, valueText);
			}  catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	} 
	
	public static class ComputeReducer extends
	Reducer<Text, LongWritable, Text, DoubleWritable> {
		private static DoubleWritable valueText = new DoubleWritable();
		private static final double alpha = 0.1;
		private static final double base = 1.0;
		
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values,
				Context context) throws IOException, InterruptedException {
			String[] tokens = key.toString().split("\t");
			// A key made only of tabs, such as an empty id with an empty query ("\t"), splits to
			// an empty array and is skipped.
			if (tokens.length < 1) return;		
			
			int freq = 0;
			for (LongWritable v : values) {
				freq += v.get();
			}
			
			double finalScore = 0.0;
			
			// Score grows linearly with the total: values 3 and 7 give freq 10 and a score of 1.0
			// + 10 * 0.1 = 2.0.
			finalScore = base + freq * alpha; //silverbar 权重函数
			
			valueText.set(finalScore);
			context.write(key, valueText);
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SilverLogFormat(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		String[] otherArgs = args;
		int i = 0;
		// Arguments are the output directory, the reduce task count, then one or more input paths.
		String outputDir = otherArgs[i++];
		int reduceNum = Integer.parseInt(otherArgs[i++]);
		
		Configuration conf = getConf();
		// Job output is LZO-compressed through the old mapred property names.
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", 
				LzopCodec.class, CompressionCodec.class);
		Job job = new Job(conf);
		
		job.setJobName("SilverLogFormat");
        job.setJarByClass(SilverLogFormat.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(LongWritable.class);
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(DoubleWritable.class);
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        
        // MultipleInputs installs its own delegating input format and mapper, so this loop must
        // come after setInputFormatClass; every path is mapped by ComputeMapper.
        for (; i < otherArgs.length; i++) {
        	// SILVERLOG
            MultipleInputs.addInputPath(job, new Path(otherArgs[i]), 
            		TextInputFormat.class, 
            		ComputeMapper.class);
        }
        
        TextOutputFormat.setOutputPath(job, new Path(outputDir));
        boolean succeed = job.waitForCompletion(true);
        
        System.err.println("output: " + outputDir);
        // Exit code is 0 on success and 2 when the job fails.
        return succeed ? 0 : 2;
	}
}
