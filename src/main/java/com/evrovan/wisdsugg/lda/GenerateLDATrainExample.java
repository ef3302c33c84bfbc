/*
 * Builds LDA training lines from input lines of the form "query\ttitle\001freq\t...". The mapper
 * writes each segmented title under its query as many times as its frequency. The reducer joins
 * all titles of one query, separated by spaces, into the output key with an empty value, so the
 * query itself is not in the output. Arguments: input path, output path and number of reduce
 * tasks.
 */
package com.evrovan.wisdsugg.lda;

import java.io.IOException;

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

public class GenerateLDATrainExample extends Configured implements Tool {
	private static class ComputeMapper extends
	Mapper<Object, Text, Text, Text> {
		/**
		 * One reused Text per mapper class; this works because context.write serializes the pair
		 * before the next set call.
		 */
		private static Text keyText = new Text();
		
		private static Text valueText = new Text();

		
		public void map(Object key, Text value, Context context) {
			String line = value.toString().trim();
			if (line == null || line.length() < 1)
				return;
			try {
				String[] tokens = line.split("\t");
				if (tokens.length < 2)
					return;
				String query = tokens[0];
				String[] kv = null; 
				for(int i=1; i < tokens.length; ++i){
					// Each field after the query must split on \001 into exactly two parts,
					// otherwise it is skipped. For example, "q\ta b\0013" writes ("q", "a b")
					// three times. A frequency that is not a number throws, and the rest of that
					// line is abandoned.
					kv = tokens[i].split("\001");
					if ( kv.length != 2 )
						continue;
					String seg_title = kv[0];//分词后的title
					long freq = Long.parseLong(kv[1]);
					for( long j=0; j < freq; ++j ){
						keyText.set(query);
						valueText.set(seg_title);
						context.write(keyText, valueText);
					}
				}
			}catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text>{
		private static Text keyText = new Text();
		
		private static Text valText = new Text();

		protected void reduce(Text key, Iterable<Text> values, Context context)
		throws IOException, InterruptedException {
			// Values are joined with spaces and the trailing space is trimmed, so values "a b" and
			// "c" become "a b c". Repeated titles stay repeated, which keeps the frequency weight.
			StringBuffer sb = new StringBuffer();

			for (Text v : values) {
				sb.append(v.toString()+" ");
			}
			keyText.set(sb.toString().trim());
			valText.set("");
			context.write(keyText, valText);
			
		}
		
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new GenerateLDATrainExample(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("GenerateLDATrainExample lmiller");
		job.setJarByClass(GenerateLDATrainExample.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		TextInputFormat.setInputPaths(job, new Path(args[0]));
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}

}
