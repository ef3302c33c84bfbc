/*
 * Extracts distinct pairs of user id and query from raw observer log lines. ComputeMapper decodes
 * each line in the configured encoding, parses it with SilverLogItem and emits id and query as the
 * key with an empty value. YYIDHashPartitioner sends every key of one id to the same reducer, and
 * ComputeReducer writes each distinct key once. Output goes through GBKOutputFormat with LZO block
 * compression.
 */
package com.evrovan.wisdsugg.silverlog;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SilverLogParser extends Configured implements Tool {
	private static final String STATT_TAG = "Sogou-Observer";
		
	/**
	 * Partitions on the id alone, so all of one id's queries land in a single reducer's output.
	 */
	public static class YYIDHashPartitioner extends
	    Partitioner<Text, Object> {		  
	  	@Override public int getPartition(Text key, Object val, int numPartitions) {
	  		String strKey = key.toString();
	  		
	  		String[] splits = strKey.split("\t");
	  		String yyid = "";
	  		if (splits.length > 0) {
	  			yyid = splits[0];
	  		}
	  		// Masking clears the sign bit: a hash of -7 becomes 2147483641, which with 4
	  		// partitions gives 1.
	  		return (yyid.hashCode() & Integer.MAX_VALUE) % numPartitions;
	  	}
	}
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		private static String encoding = "GBK";
		
		@Override
		protected void setup(Context context) throws IOException,InterruptedException {
			// The encoding comes from the "encoding" job setting, which ToolRunner lets callers
			// pass with -D; when unset, GBK is used.
			encoding = context.getConfiguration().get("encoding");
			encoding = (encoding == null)? "GBK" : encoding;
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			try {
				String line = new String(value.getBytes(), 0, value.getLength(), encoding);
				
				// A cheap substring check skips lines that could never pass SilverLogItem's tag
				// test, before the costlier parse.
				if(!line.contains(STATT_TAG) ) return;
				
				SilverLogItem item = new SilverLogItem(line);
				// Pairs missing either the id or the query are dropped.
				if (item.yyid.length() > 0 && item.query.length() > 0) {
					keyText.set(item.yyid + '\t' + item.query);
					valueText.set("");
					context.write(keyText, valueText);
				}				
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	} 
	
	public static class ComputeReducer extends
		Reducer<Text, Text, Text, Text> {
		
		private static Text valueText = new Text();
		
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			
			// Values are ignored; writing the key once per group removes duplicate pairs.
			valueText.set("");
			context.write(key, valueText);		
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SilverLogParser(), args);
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
		
		Job job = new Job(conf);		
		job.setJobName("SilverLogParser");
        job.setJarByClass(SilverLogParser.class);
        // MultipleInputs.addInputPath below replaces this mapper and the input format with its
        // delegating classes, which route each path to ComputeMapper.
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
		job.setPartitionerClass(YYIDHashPartitioner.class);
        job.setReducerClass(ComputeReducer.class);        
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setOutputFormatClass(GBKOutputFormat.class);
        
        job.getConfiguration().set("mapred.output.compress", "true");
        job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
        job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");
        
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        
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
