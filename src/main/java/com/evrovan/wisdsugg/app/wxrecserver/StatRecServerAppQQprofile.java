/*
 * Runs a Hadoop job that pairs recommendation-server request and response log lines by their
 * fourth space-separated token and emits the mid of each paired response. The mapper keeps a map
 * from that token to the item built from the latest request line, and completes the item when a
 * response line for the same token arrives, so a request must be read before its response in the
 * same task. The reducer keeps one value per mid. run takes the output directory, reducer count
 * and input paths from the command line.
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

public class StatRecServerAppQQprofile extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
	    
		private static String encoding="GBK"; 
		/**
		 * Shared by every map call in this JVM; an entry is replaced only when its token sends a
		 * new request and is not otherwise removed, so a pair is matched only when both lines
		 * reach the same task.
		 */
		private static Map<String, WxrecserverLogItem> url_map = new HashMap<String, WxrecserverLogItem>();
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Lines are decoded with the "encoding" configuration value, falling back to GBK when
			// it is unset.
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "GBK" : encoding;
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			try {
				final String INFO_TAG = "getChannelRecData";
				final String RESP_TAG="Resp";
				final String REQ_TAG="Get Request";
				// Only the first getLength bytes are decoded, because the Text backing array can
				// be longer than the current record.
				String line = new String(value.getBytes(), 0, value.getLength(),encoding);
				
				if(!line.contains(INFO_TAG)) return;
				if(!line.contains(RESP_TAG) && !line.contains(REQ_TAG)) return;
				String[] splits = line.split(" ");
				if(splits.length < 5) return;
				// Index 3 is the fourth token; lines with fewer than five tokens were dropped
				// above, so it always exists here.
				String pid = splits[3];
				
				// A new request drops any earlier item for the token first; if the rebuilt item
				// has no request items it is not stored, so a later response for that token finds
				// nothing.
				if(line.contains(REQ_TAG)) {
					if(url_map.containsKey(pid))
						url_map.remove(pid);
					WxrecserverLogItem item = new WxrecserverLogItem();
					item.buildLogREQ(line);
					if(item.getRequest_items() == null) return;
					url_map.put(pid, item);
				}
				
				// A line carrying both tags falls through after its request is stored and is
				// handled as its own response.
				if(!line.contains(RESP_TAG)) return;
				WxrecserverLogItem item = url_map.get(pid);
				if(item == null) return;
				
				item.buildLogRESP(line);
				if(item.getResult_items() == null || item.getResult_items().length() == 0) return;
				
				StringBuffer reason_sb = new StringBuffer();
				for(int it = 0; it < item.getResult_items().length(); it++) {
					JSONObject jsonObj =  item.getResult_items().getJSONObject(it);
					// A result without an integer rec_reason makes getInt throw, and the catch
					// below drops the whole line.
					int reason = jsonObj.getInt("rec_reason");
					reason_sb.append(reason).append("|");
				}
				
				String key_str = item.getMid();
				// Mids shorter than four characters emit nothing; for mid "abcd1234" the value is
				// "1234", the mid minus its first four characters.
				if(key_str.length() >= 4){
					String val_str = key_str.substring(4);
					context.write(new Text(key_str), new Text(val_str));
				}
				
			} catch (Exception e) {
				// A failure on one line is printed to stdout and only that line is lost; the task
				// keeps running.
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
				// num_len is 0 on the first value, so it is written; on the second value the
				// post-increment sees 1 and the loop stops.
				if(num_len ++ > 0) break;
                context.write(key, val);
			}
		}

	}
	
	public static void main( final String[] args ) throws Exception {
		int ret = ToolRunner.run(new StatRecServerAppQQprofile(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		int i = 0;
		// Arguments are positional: output directory, reducer count, then any number of input
		// paths.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		
		Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("Stat RecServer mid");
        job.setJarByClass(StatRecServerAppQQprofile.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ComputeReducer.class);
 
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setOutputFormatClass(GBKOutputFormat.class);
        job.setNumReduceTasks(reduceNum);
	
        //计算输入路径
        for(;i<args.length;i++) {
            // Every input path uses TextInputFormat and this mapper, so each map call gets one log
            // line.
            MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
        }
        //计算结果输出路径
        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        // 0 means the job succeeded and 2 that it failed; main passes this to System.exit.
        return succeed?0:2;
	}

}
