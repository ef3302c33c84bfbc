/*
 * Turns raw log lines into per-user records grouped into sessions, as a Hadoop MapReduce job. The
 * mapper pulls the user id, a time and several fields from each log line, and writes them under a
 * "yyid\ttime" key. The partitioner hashes only the yyid part of the key, so one reducer sees all
 * of a user's records in key order. The reducer keeps the previous key's yyid and timestamp in
 * fields between calls and counts sessions from them. run wires these together, with each input
 * path bound to the mapper.
 */
package com.evrovan.wisdsugg.usersession;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.logs_process.UigsItem;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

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

public class UigsFormatSession extends Configured implements Tool{
	public static class YYIDHashPartitioner extends Partitioner<Text, Object>{
    	/**
    	 * Hashing the first tab-separated field alone sends every time of one yyid to the same
    	 * reduce task; masking with 0x7fffffff clears the sign bit so the modulo result is never
    	 * negative.
    	 */
    	public int getPartition(Text key, Object val, int numPartitions){
    		String strKey = key.toString();
    		String[] splits = strKey.split("\t");
    		String yyid = "";
    		if(splits.length>0){
    			yyid = splits[0];
    		}
    		return (yyid.hashCode() & 0x7fffffff) % numPartitions;
    	}
    }
	
	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {
		/**
		 * Both Text objects are shared by all map calls and reset before each write.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		public void map(Object key, Text value,
				Context context) {
			String line = value.toString();
			try {
				UigsItem uigs_item = new UigsItem(line);
				String url = uigs_item.fromUrl;
				// A URL with no literal '?' is decoded first, so an encoded query separator
				// becomes visible to indexOf below.
				if(!url.contains("?")){
					url = URLDecoder.decode(url);
				}
				
				int pos1 = url.indexOf("?");
				if(pos1<0){
					System.out.println("error line="+url);
					return;
				}
				String url_para = url.substring(pos1+1);
				String [] res_para = url_para.split("&");
				HashMap<String, String> paramap = new HashMap<String, String>();
				// Pairs without '=' are skipped; for a repeated name the last value wins.
				for(String item : res_para){
					int pos2 = item.indexOf("=");
					if(pos2<0)
						continue;
					String paraName = item.substring(0,pos2);
					String paraValue = item.substring(pos2+1);
					paramap.put(paraName, paraValue);
				}
				
				String source_id = paramap.get("sourceid");
				if(source_id==null)
					source_id = "";
				
				String query = QueryNormalizer.normalizeQuery(uigs_item.ori_query);
				String yyid = uigs_item.mid;
				String passportid = uigs_item.puid;
				String time = uigs_item.uigs_t;
				String time_str = uigs_item.timeStr;
				String log_type = uigs_item.log_type;
				String pid = uigs_item.pid;

				// The mid field falls back to suv, and the record is dropped only when both are
				// "-".
				if(yyid.equals("-"))
					yyid = uigs_item.suv;
				if(yyid.equals("-"))
					return;

				keyText.set(yyid+"\t"+time);
				valueText.set(query+"\t"+time_str+"\t"+passportid+"\t"+log_type+"\t"+source_id+"\t"+pid);
				context.write(keyText, valueText);

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(line);
			}
		}
	}
	
	public static class UigsFormatSourceIdReducer extends Reducer<Text, Text, Text, Text>{
		/**
		 * These fields carry state from one reduce call to the next within a task, which relies on
		 * keys arriving sorted so one yyid's times are adjacent.
		 */
		private String last_yyid;
		private int session_id = 0;
		private long last_timestamp = 0;
		
		protected void setup(Context context) throws IOException, InterruptedException{
			session_id = 0;
			last_yyid = null;
		}
		
		protected void reduce(Text key, Iterable<Text> values, Context context){
			String strKey = key.toString();
			String[] keysplits = strKey.split("\t");
			String yyid = "";
			String time = "";
			long timestamp = 0;
			if(keysplits.length>1){
				yyid = keysplits[0];
				time = keysplits[1];
				if(time.length()>=10){
					try{
						// Only the first ten characters of the time are parsed; on failure the
						// timestamp stays 0.
						timestamp = Long.parseLong(time.substring(0,10));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			// A gap over 600 starts a new session, e.g. last 1000 and now 1700 gives 700, so
			// session_id goes up by one. This test runs before the yyid check, so a new user is
			// still reset to 0 below.
			if(timestamp-last_timestamp>600){
				session_id ++;
			}
			// The first yyid of the task (last_yyid null) is reset too, so every yyid starts at 0.
			if((last_yyid==null)||(!last_yyid.equals(yyid))){
				session_id = 0;
				last_timestamp = 0;
			}
			for(Text v : values){
				try {
					// The last column is the gap to the previous key; for a user's first key
					// last_timestamp is 0, so it equals the timestamp itself.
					context.write(key, new Text(session_id+"\t"+v.toString()+"\t"+(timestamp-last_timestamp)));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			last_yyid = yyid;
			last_timestamp = timestamp;
		}
	}

	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UigsFormatSession(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf(); 
		Job job = new Job(conf);
		job.setJobName("UigsFormatSession");
		int i = 0;
		// Arguments are the output dir, the reduce count, then one or more input paths.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		 
		job.setJarByClass(UigsFormatSession.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setPartitionerClass(YYIDHashPartitioner.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);


		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		for(; i<args.length; ++i) {
			MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class,
					UigsFormatSourceIdMapper.class);
		}
		
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		// Exit code 0 on success, 2 on failure.
		return (succeed) ? 0 : 2;
		
	}

}
