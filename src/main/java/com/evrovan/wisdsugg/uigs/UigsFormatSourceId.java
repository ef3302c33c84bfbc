/*
 * Maps each query to a sourceid taken from the referring URL of log records, keeping one sourceid
 * per distinct query. The mapper parses a line into a UigsItem, extracts the sourceid parameter
 * from its fromUrl, normalizes the original query and emits query and sourceid. The reducer writes
 * a single pair per query. run takes the output directory and reducer count first, then any number
 * of input paths.
 */
package com.evrovan.wisdsugg.uigs;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.logs_process.UigsItem;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsFormatSourceId extends Configured implements Tool {

	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			
			try {
				UigsItem uigs_item = new UigsItem(line);
				
				String url = uigs_item.fromUrl;
				// Decoding happens only when no literal "?" is present, which lets an encoded
				// query string be found; lines still lacking "?" are printed and skipped.
				if (! url.contains("?"))
					url = URLDecoder.decode(url);
				int pos1 = url.indexOf("?");
				if (pos1 < 0) {
					System.out.println("error line=" + url);
					return;
				}
				String url_para = url.substring(pos1 + 1);
				String[] res_para = url_para.split("&");
				HashMap<String, String> paramap = new HashMap<String, String>();
				// Items are split on the first "=": "a=1&sourceid=x=y" gives sourceid "x=y". Items
				// without "=" are dropped, and a later duplicate name replaces an earlier one.
				for (String item : res_para) {
					int pos2 = item.indexOf("=");
					if (pos2 >= 0) {
						String paraName = item.substring(0, pos2);
						String paraValue = item.substring(pos2 + 1);
						paramap.put(paraName, paraValue);
					}
				}
				
				// Without a sourceid parameter an empty string is emitted, and it can end up as
				// the value kept for that query.
				String source_id = paramap.get("sourceid");
				if (source_id == null)
					source_id = "";
				
				String query = uigs_item.ori_query;
			
				query = QueryNormalizer.normalizeQuery(query);
				
				keyText.set(query);
				valueText.set(source_id);
				
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(line);
			}
		}
	}
	
	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			// Values within one key are not sorted here, so which sourceid is kept depends on the
			// order in which they arrive from the shuffle.
			Iterator<Text> iter_texts = values.iterator();
			for (; iter_texts.hasNext();) {
				Text v = iter_texts.next();	
				context.write(key, v);
				//同一个query只取第一个sourceid
				return;
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new UigsFormatSourceId(), args);
        System.exit(ret);
    }
	
	public int run(String[] args) throws Exception {
    	Configuration conf = getConf();    	
    
    	Job job = new Job(conf);
    	job.setJobName("UigsFormatSourceId");
    	int i = 0;
    	// Argument order matters: output directory, reducer count, then input paths from index 2
    	// on.
    	String outputDir = args[i++];
    	int reduceNum = Integer.parseInt(args[i++]);

    	job.setJarByClass(UigsFormatSourceId.class);

    	job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(UigsFormatSourceIdReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(LongWritable.class);
        job.setNumReduceTasks(reduceNum);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
    	for (; i < args.length; i++) {
    		MultipleInputs.addInputPath(job, new Path(args[i]),
    				TextInputFormat.class, UigsFormatSourceIdMapper.class);
    	}
        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);

        // Gives 0 on success and 2 on failure.
        return succeed ? 0 : 2;
    }	
}
