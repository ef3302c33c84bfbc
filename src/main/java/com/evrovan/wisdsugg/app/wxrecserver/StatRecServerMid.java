/*
 * Hadoop job that matches request and response log lines of the channel recommendation call by the
 * fourth space-separated token and outputs each matched response's mid with its first four
 * characters removed. The mapper stores the item built from a request line in a per-JVM map and
 * looks it up when a response line with the same token arrives, so a request must come before its
 * response within one task. The reducer writes a single value per mid, and run reads output
 * directory, reducer count and input paths from its arguments.
 */
package com.evrovan.wisdsugg.app.wxrecserver;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
import org.json.JSONObject;

public class StatRecServerMid extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
	    
		private static String encoding="GBK"; 
		/**
		 * Lives for the whole JVM and is shared across map calls; entries leave it only when a
		 * newer request with the same token replaces them.
		 */
		private static Map<String, WxrecserverLogItem> url_map = new HashMap<String, WxrecserverLogItem>();
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Taken from the "encoding" configuration key, GBK when absent.
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "GBK" : encoding;
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			try {
				final String INFO_TAG = "getChannelRecData";
				final String RESP_TAG="Resp";
				final String REQ_TAG="Get Request";
				// Decoding stops at getLength because the reused Text buffer may hold bytes from a
				// longer earlier record.
				String line = new String(value.getBytes(), 0, value.getLength(),encoding);
				
				if(!line.contains(INFO_TAG)) return;
				if(!line.contains(RESP_TAG) && !line.contains(REQ_TAG)) return;
				String[] splits = line.split(" ");
				// Fewer than five tokens means the line is skipped, which guarantees splits[3]
				// below.
				if(splits.length < 5) return;
				String pid = splits[3];
				
				// The old item for this token is removed even if the new request turns out to have
				// no request items, in which case no item remains for the token.
				if(line.contains(REQ_TAG)) {
					if(url_map.containsKey(pid))
						url_map.remove(pid);
					WxrecserverLogItem item = new WxrecserverLogItem();
					item.buildLogREQ(line);
					if(item.getRequest_items() == null) return;
					url_map.put(pid, item);
				}
				
				// Reached for response lines and for a request line that also contains "Resp".
				if(!line.contains(RESP_TAG)) return;
				WxrecserverLogItem item = url_map.get(pid);
				if(item == null) return;
				
				item.buildLogRESP(line);
				// A response with a null or empty result array produces no output.
				if(item.getResult_items() == null || item.getResult_items().length() == 0) return;
				
				StringBuffer reason_sb = new StringBuffer();
				for(int it = 0; it < item.getResult_items().length(); it++) {
					JSONObject jsonObj =  item.getResult_items().getJSONObject(it);
					// getInt throws when rec_reason is missing or not numeric; the exception is
					// caught below and the line yields nothing.
					int reason = jsonObj.getInt("rec_reason");
					reason_sb.append(reason).append("|");
				}
				
				String key_str = item.getMid();
				// Value is the mid after its first four characters: "wxyz0099" gives "0099"; mids
				// under four characters are skipped.
				if(key_str.length() >= 4){
					String val_str = key_str.substring(4);
					context.write(new Text(key_str), new Text(val_str));
				}
				
			} catch (Exception e) {
				// Exceptions stop only the current line and are printed to stdout.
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
			// only the first value per key is written
			int num_len = 0;
			for(Iterator<Text> it = values.iterator(); it.hasNext(); ) {
				Text val = it.next();
				// First pass: 0 > 0 is false and the value is written; second pass: 1 > 0 breaks,
				// so extra values are never read.
				if(num_len ++ > 0) break;
                context.write(key, val);
			}
		}

	}
	
	public static void main( final String[] args ) throws Exception {
		int ret = ToolRunner.run(new StatRecServerMid(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		int i = 0;
		// args[0] is the output directory and args[1] the reducer count; parseInt throws on a
		// non-numeric count.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		
		Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("Stat RecServer mid");
        job.setJarByClass(StatRecServerMid.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ComputeReducer.class);
 
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        // Reducer output goes through GBKOutputFormat.
        job.setOutputFormatClass(GBKOutputFormat.class);
        job.setNumReduceTasks(reduceNum);
	
        //计算输入路径
        for(;i<args.length;i++) {
            // All remaining arguments are input paths, each bound to TextInputFormat and this
            // mapper.
            MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
        }
        //计算结果输出路径
        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        // Returns 0 on success and 2 on failure.
        return succeed?0:2;
	}

}
