/*
 * Finds normalized queries from pv log lines whose vr field (field 31) shows one of two fixed ids
 * among its first three entries. The mapper applies the length, pv and id filters of UigsFormat,
 * then checkVr. It emits the normalized query from field 36 with the raw vr field. The reducer
 * keeps one vr field per query. Output compression is set on the configuration, and output goes
 * through GBKOutputFormat. The arguments are the input path, the output path and the reducer
 * count.
 */
package com.evrovan.wisdsugg.uigs;

import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsFormatNews extends Configured implements Tool {
	
	private static class UigsFormatMapper extends
			Mapper<Object, Text, Text, Text> {
      	private static Text keyText = new Text();
		private static Text valueText = new Text();

      	/**
      	 * The list must split on "-" into more than 3 entries, and only the first three are
      	 * checked. Each entry must split on "_" into exactly 2 parts, and the part before "_" is
      	 * compared with the two ids. Example: "70030901_x-a_b-c_d-e_f" has 4 entries and its first
      	 * matches, so it returns true. "70030901_x-a_b-c_d" has only 3 entries, so it returns
      	 * false although it matches.
      	 */
      	private boolean checkVr(String vr_list) {
        	boolean is_news = false;
          	
          	String[] vr_arr = vr_list.split("-");
          	if (vr_arr.length > 3) {
              	for (int i=0; i<3; ++i) {
                  	String[] splits = vr_arr[i].split("_");
                  	if (splits.length == 2) {
                      	String vr_id = splits[0];
                      	if (new String("70030901").equals(vr_id) || new String("30000501").equals(vr_id)) {
                          	return true;
                        }
                    }
                }
            }
            
          	return is_news;
        }
      
		@Override
		public void map(Object key, Text value, Context context) {
			
			String strCur = value.toString();
			if(strCur == null || strCur.length() < 1)
				return ;
			String[] tmpStrings = strCur.trim().split("\t");
			if(tmpStrings.length < 39) {
				return;
			}
			
			String log_type = tmpStrings[7];
			if (!log_type.equalsIgnoreCase("pv")) {
				return;
			}
			String yyid = tmpStrings[2];
			if(yyid == null || yyid.equalsIgnoreCase("-"))
				return ;

			// Any exception from checkVr, normalizing or writing is swallowed and the line is
			// dropped.
			try {
              	String vr_list = tmpStrings[31];
              	if (!checkVr(vr_list)) {
                	return ;
                }
              
              	String query = QueryNormalizer.normalizeQuery(tmpStrings[36]);
                
                keyText.set(query);
				// The value is the whole raw vr field, not only the matching entry.
				valueText.set(vr_list);
              	context.write(keyText, valueText);
			} catch (Exception e) {}
		}
	}

	public static class UigsFormatReducer extends
			Reducer<Text, Text, Text, Text> {
      	protected void reduce(Text key, Iterable<Text> values, Context context)
		throws IOException, InterruptedException {
          	// Only the first value is kept; this job sets no order among a key's values, so which
          	// vr field wins is not fixed.
          	Iterator it = values.iterator();
          	if (it.hasNext()) {
              Text v = (Text) it.next();
              context.write(key, v);
            }
		}
	}
	
	public static void main(String[] args) throws Exception {
			int res = ToolRunner.run(new UigsFormatNews(), args);
			System.exit(res);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", LzopCodec.class,
				CompressionCodec.class);		
		Job job = new Job(conf);
		job.setJobName("UigsFormatNews");
		job.setJarByClass(UigsFormatNews.class);
		job.setMapperClass(UigsFormatMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		// args[2] is the reducer count; args[0] and args[1] are the input and output paths.
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(GBKOutputFormat.class);
		
		TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0]) });
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		boolean success =  job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
