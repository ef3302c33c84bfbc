/*
 * Runs a MapReduce job that lists each distinct query whose line's two leading scores pass a fixed
 * rule. The mapper parses fields 0 and 1 as numbers and takes field 4 as the query. It emits the
 * query when field 1 is above both field 0 and 0.6. The reducer writes each query once. Each
 * mapper's setup builds a ClassifyMain from the model_path setting (default "model") and prints
 * its category count.
 */
package com.evrovan.wisdsugg.uigs;

import com.evrovan.lingxi.classify.ClassifyMain;

import java.io.IOException;
import java.util.Iterator;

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

public class PornStrategy extends Configured implements Tool {
   	  
	/**
	 * Picks a partition from the text before the first tab, so keys such as "abc\t1" and "abc\t2"
	 * reach the same reducer.
	 */
	public static class FirstHashPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String first = "";
			if (splits.length > 0) {
				first = splits[0];
			}
			// Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still
			// gives a partition from 0 to numPartitions - 1.
			return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}
      
	private static class UigsFormatSourceIdMapper extends
	Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
	    private static Text valueText = new Text();
	    
	    /**
	     * Each mapper instance holds its own ClassifyMain, built in setup before any map call.
	     */
	    ClassifyMain classifyMain = null;
		@Override
		protected void setup(Mapper.Context context) throws IOException,
			InterruptedException {
			    String model_path = context.getConfiguration().get("model_path", "model");
			    classifyMain = new ClassifyMain(model_path);
				System.out.println("load model...."+classifyMain.getCategoryList().size());
		}
		@Override
		public void map(Object key, Text value, Context context) {                           
          	String strCur = value.toString();
			if (strCur== null || strCur.length() < 1)
				return ;  
			String[] tmpStrings = strCur.trim().split("\t");
			// At least 5 fields are needed because the query is field 4; fields 2 and 3 are
			// skipped.
			if (tmpStrings.length < 5) {
				return;
			}
			int cur = 0;
          	// These parses sit outside the try, so a non-numeric score throws
          	// NumberFormatException out of map and fails the task.
          	double pornProb = Double.parseDouble(tmpStrings[cur++]);  
			double pornClass = Double.parseDouble(tmpStrings[cur++]);
            cur++; 
			cur++;
			String query = tmpStrings[cur++];
			
			// Example: scores 0.3 and 0.8 give 1; 0.7 and 0.65 give 0 because the second is not
			// above the first; 0.2 and 0.5 give 0 because 0.5 is not above 0.6.
			int iporn = pornClass > pornProb & pornClass > 0.6 ? 1:0;			
            
			if (iporn == 1) {
               	try {
					keyText.set(query);
					// valueText is never set in this class, so each value is an empty Text and
					// only the key carries data.
					context.write(keyText, valueText);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static class UigsFormatSourceIdReducer extends
	Reducer<Text, Text, Text, Text> {
		protected void setup(Reducer.Context context) throws IOException,
		InterruptedException {

		}

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Only the first value is written, so each distinct query appears once however many
			// lines emitted it.
			Iterator it = values.iterator();
          	if (it.hasNext()) {
              Text val = (Text) it.next();
              context.write(key, val);
            }
		}
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new PornStrategy(), args);
		System.exit(res);
	}	
 
	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("Porn Strategy");

		int cur = 0;
		// Arguments are the output path, the reducer count, then the input paths.
		String outPath = args[cur++];
		int nReduceNum = Integer.parseInt(args[cur++]);

		job.setJarByClass(PornStrategy.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(nReduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		for (int i = cur; i < args.length; ++i) {
			MultipleInputs
					.addInputPath(job, new Path(args[i]),
							TextInputFormat.class,
							UigsFormatSourceIdMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outPath));
		boolean success = job.waitForCompletion(true);
		System.err.println("output: " + outPath);
		return success ? 0 : 2;
	}
}
