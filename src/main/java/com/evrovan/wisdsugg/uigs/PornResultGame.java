/*
 * Runs a MapReduce job that groups tab-separated result lines by their query and keeps the queries
 * whose lines lean porn. The mapper reads the query from the third field, keeps only queries of 12
 * to 60 GBK bytes, and emits the query with the whole line. The reducer reads each grouped line's
 * first field as a probability. It counts lines above 0.1 as porn and the rest as ok, and averages
 * the probabilities. It writes the counts and all grouped lines when the porn count is above both
 * 1 and the ok count, or when the average is above 0.36.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.IOException;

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

public class PornResultGame extends Configured implements Tool {
	
	private static class UigsFormatSourceIdMapper extends
	Mapper<Object, Text, Text, Text> {
		/**
		 * Both Text objects are static and reused by every map call, which sets them just before
		 * writing.
		 */
		private static Text keyText = new Text();
	    private static Text valueText = new Text();
		@Override
		protected void setup(Mapper.Context context) throws IOException,
			InterruptedException {
		}
		@Override
		public void map(Object key, Text value, Context context) {
			String strCur = value.toString();
			if(strCur == null || strCur.length() < 1)
				return ;
			// Lines with 3 or fewer fields are dropped; the two increments of cur skip fields 0
			// and 1, so the query is field 2.
			String[] tmpStrings = strCur.trim().split("\t");
			try {
				if(tmpStrings.length <= 3) {
					return;
				}
				int cur = 0;
				cur++;
				cur++;
				String query = tmpStrings[cur++];
				// Length is counted in GBK bytes, where a Chinese character takes 2, so a
				// 6-character Chinese query (12 bytes) passes and a 5-character one (10 bytes) is
				// dropped.
				int qlen = query.getBytes("GBK").length;
				if(qlen < 12 || qlen > 60)
					return ;
				keyText.set(query);
				// The value is the whole untrimmed input line, not only the query.
				valueText.set(new Text(strCur));
				context.write(keyText, valueText);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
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
			StringBuffer sb = new StringBuffer();
      
      int porn_num = 0;
      int ok_num = 0;
      int all_num = 0;
      double all_pro = 0.0;
			
			for (Text val: values) {   		
				String strCur = val.toString();
				// An empty value returns from reduce at once, so nothing is written for this key.
				if(strCur == null || strCur.length() < 1)
			return ;
				String[] tmpStrings = strCur.trim().split("\t");
				if(tmpStrings.length <= 3) {
					continue;
				}
				int cur = 0;
				// The reducer reads field 0 as a double and field 1 as an int; a non-numeric field
				// throws NumberFormatException, which is not caught here.
				double pronProb = Double.parseDouble(tmpStrings[cur++]);
				int pornClass = Integer.parseInt(tmpStrings[cur++]);
        
        if (pronProb > 0.1) {
        	++porn_num;
        } else {
          	++ok_num;
        }
        
        all_pro += pronProb;
        ++all_num;

				sb.append(strCur).append("\t");
			}
      
      // This guard avoids dividing by zero when every line of the key had 3 or fewer fields.
      if (all_num > 0) {
        all_pro /= all_num;
      }

      // Example: probabilities 0.5, 0.3, 0.05 give porn 2 and ok 1, so the first branch writes. A
      // single 0.5 gives porn 1, which fails the first test, but its average of 0.5 passes the
      // second. The values 0.9, 0.05, 0.05 give an average of about 0.33 and are not written.
      if (porn_num > 1 && porn_num > ok_num) {
      	// Output is the key, the porn count, the ok count, then each kept line followed by a tab.
      	context.write(key, new Text(porn_num + "\t" + ok_num + "\t" + sb.toString()));
      } else if (all_pro > 0.36) {
      	context.write(key, new Text(porn_num + "\t" + ok_num + "\t" + sb.toString()));
      }
		}
	}
	
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new PornResultGame(), args);
		System.exit(res);
	}
	
	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UigsSessionFeature");
		
		int cur = 0;
		// args[0] is the output path, args[1] the reducer count, and every later argument an input
		// path.
		String outPath = args[cur++];
		int nReduceNum = Integer.parseInt(args[cur++]);
		
		job.setJarByClass(PornResultGame.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(nReduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		for(int i = cur; i < args.length; ++i)
		{
			// Each input path uses the same mapper through MultipleInputs, so no job-wide mapper
			// class is set.
			MultipleInputs.addInputPath(job,	new Path(args[i]), TextInputFormat.class, UigsFormatSourceIdMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outPath));
		boolean success = job.waitForCompletion(true);
		System.err.println("output: " +outPath);
		// main passes this to System.exit: 0 on success, 2 on failure.
		return success ? 0 : 2;
	}
}
