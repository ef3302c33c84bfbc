/*
 * Hadoop job that, for requests whose abtest id is "1", joins the QQ profile and
 * collaborative-filtering recall log lines that follow them and outputs mid, profile info and
 * recall line. The mapper keeps a per-JVM map from the fourth space-separated token to the item
 * built from the request; profile lines enrich that item and a recall line completes it and emits
 * it, so request, profile and recall lines for one token must arrive in that order within one
 * task. The reducer keeps one value per mid, and run takes output directory, reducer count and
 * input paths from the arguments.
 */
package com.evrovan.wisdsugg.app.wxrecserver;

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

public class StatRecServerMidAbtestId extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
	    
		private static String encoding="GBK"; 
		/**
		 * Shared across map calls for the JVM's lifetime; only abtest "1" requests are stored, so
		 * profile and recall lines of other requests find no item and are dropped.
		 */
		private static Map<String, WxrecserverLogItem> url_map = new HashMap<String, WxrecserverLogItem>();
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// The "encoding" configuration key sets the decoding charset, GBK by default.
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "GBK" : encoding;
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			try {
				final String INFO_TAG = "getChannelRecData";
				final String RESP_TAG="Resp";
				final String CF_ARTICLES_TAG="cf articles for mid";
				final String RECALL_TAG="recall=";
				final String QQ_PROFILE_TAG="Get qq profile from kv for mid";
				final String REQ_TAG="Get Request";
				String line = new String(value.getBytes(), 0, value.getLength(),encoding);
				
				// Unlike the sibling jobs, there is no getChannelRecData check: any line with one
				// of the three markers is considered.
				if(!line.contains(CF_ARTICLES_TAG)&&!line.contains(REQ_TAG)&&!line.contains(QQ_PROFILE_TAG)) return;
				String[] splits = line.split(" ");
				if(splits.length < 5) return;
				// splits[3] is safe because lines with fewer than five tokens return above.
				String pid = splits[3];
				
				// Any earlier item for the token is dropped before the abtest check, so a newer
				// request from another abtest leaves no item for that token.
				if(line.contains(REQ_TAG)) {
					if(url_map.containsKey(pid))
						url_map.remove(pid);
					WxrecserverLogItem item = new WxrecserverLogItem();
					item.buildLogREQ(line);
					if(item.getRequest_items() == null) return;
					if(!item.getAbtest_id().equals("1"))return;//筛选的ID
					url_map.put(pid, item);
				}
				
				// A profile line updates the stored item in place, so its data rides along to the
				// recall line output.
				if(line.contains(QQ_PROFILE_TAG)) {
					WxrecserverLogItem item = url_map.get(pid);
					if(item == null) return;
					item.buildLogQQProfile(line);
				}
				
				if(!line.contains(CF_ARTICLES_TAG)){return;}
				// Only cf lines that also carry "recall=" go on to be parsed.
				if(line.contains(CF_ARTICLES_TAG)&&!line.contains(RECALL_TAG))return;
				WxrecserverLogItem item = url_map.get(pid);
				if(item == null) return;
				
				item.buildLogCfRecall(line);
				
				// An empty or missing recall line produces no output.
				if(item.getRecall_line() == null || item.getRecall_line().length() == 0) return;
				String key_str = item.getMid();
				if(key_str.length() >= 4){
					// Output value is the QQ profile info and the recall line joined by a tab; if
					// no profile line came before, getQq_info is whatever the item holds by
					// default.
					String val_str = item.getQq_info() + "\t" + item.getRecall_line();
					context.write(new Text(key_str), new Text(val_str));
				}
				
			} catch (Exception e) {
				// A failing line is printed to stdout and skipped; other lines continue.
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
				// Writes the value seen first (num_len 0) and breaks on the second (num_len 1).
				if(num_len ++ > 0) break;
                context.write(key, val);
			}
		}

	}
	
	public static void main( final String[] args ) throws Exception {
		int ret = ToolRunner.run(new StatRecServerMidAbtestId(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		int i = 0;
		// Positional arguments: output directory, reducer count, then input paths.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		
		Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("Stat RecServer mid");
        job.setJarByClass(StatRecServerMidAbtestId.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ComputeReducer.class);
 
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        // No output format is set, so Hadoop's default text output format is used rather than
        // GBKOutputFormat.
        job.setNumReduceTasks(reduceNum);
	
        //计算输入路径
        for(;i<args.length;i++) {
            // Each remaining argument is an input path read line by line by this mapper.
            MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
        }
        //计算结果输出路径
        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        // Exit code 0 on success, 2 on failure.
        return succeed?0:2;
	}

}
