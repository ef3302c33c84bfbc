/*
 * Extracts one user's page-visit records, picked by the yyid given on the command line, from
 * "tp=base" log lines and lists them by visit time. Each mapper parses a line with BaseItem and
 * keeps it only if its yyid matches. It then emits the visit time in milliseconds as key, with the
 * date, yyid, decoded current and referring URLs and the search term found in each as value. The
 * reducer writes every value unchanged under its key.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.sogourank.BaseItem;
import com.sohu.tools.search.CharSetUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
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

public class SogouRankTest extends Configured implements Tool   {

	  /**
	   * Map keys here are decimal timestamps with no tab, so the whole key is hashed; masking the
	   * sign bit keeps the result non-negative.
	   */
	  public static class YYIDHashPartitioner extends Partitioner<Text, Object> {
		    /**
		     * Use {@link Object#hashCode()} to partition.
		     */
		    public int getPartition(Text key, Object val, int numPartitions) {
		    	String strKey = key.toString();
		    	String[] splits = strKey.split("\t");
		    	String yyid = "";
		    	if(splits.length > 0)
		    		yyid = splits[0];
		        return (yyid.hashCode() & Integer.MAX_VALUE) % numPartitions;
		    }
		}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();
		private String goal_yyid;
		
		/**
		 * Returns the search term from a URL's query string, or "" when none is found or decoding
		 * fails. Parameters are split on "&" and at the first "=", so for "/s?wd=abc&x" the map
		 * holds wd to abc and skips "x"; a repeated name keeps its last value, and names are tried
		 * in the order query, wd, word, q.
		 */
		public String getQuery(String url){
			int pos1 = url.indexOf("?");
			if(pos1 < 0)
				return "";
			String url_para = url.substring(pos1+1);
			String res_para[] = url_para.split("&");
			HashMap<String, String> paramap = new HashMap<String, String>();
			for(String item : res_para){
				int pos2 = item.indexOf("=");
				if(pos2 < 0)
					continue;
				String paraName = item.substring(0, pos2);
				String paraValue = item.substring(pos2+1);
				paramap.put(paraName, paraValue);
			}
			
			String query = paramap.get("query");
			if(query == null)
				query = paramap.get("wd");
			if(query == null)
				query = paramap.get("word");
			if(query == null)
				query = paramap.get("q");
			if(query == null)
				return "";
			if(query.equals(""))
				return "";
			String oriQuery = null;
			try {
				String charset  = "GBK";
				// If charset probing throws, the "GBK" default stays and GBK decoding is used.
				try{
					charset = CharSetUtils.probeCharset(query);
				} catch(Exception e){
				}
				if(charset == null)
					oriQuery = java.net.URLDecoder.decode(query, "gb18030");
				else if(charset.contains("GBK")) 
			    	oriQuery = java.net.URLDecoder.decode(query, "gbk");
			    else if(charset.contains("UTF-8"))
			    	oriQuery = java.net.URLDecoder.decode(query, "utf8");
				oriQuery = QueryNormalizer.normalizeQuery(oriQuery);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return oriQuery;
		}
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// run puts the yyid into the configuration; a task without it stops in setup.
			goal_yyid = context.getConfiguration().get("yyid");
			if (goal_yyid == null) {
				throw new RuntimeException("no word specified!");
			}
		}
		
		@Override
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if(line == null)
				return;
			if(line.equals(""))
				return;
			if(!line.startsWith("tp=base"))
				return;
			
			String ur = "";
			String rf = "";
			String flag = "";
			String sessionid = "";
			String yyid = "";
			
			BaseItem baseitem = new BaseItem();
			baseitem.formatFromString(line);
			// A failed decode leaves that field, and any not yet decoded, as "".
			try {
				ur = URLDecoder.decode(baseitem.cur_url, "gbk");
				rf = URLDecoder.decode(baseitem.refer, "gbk");
			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}
			yyid = baseitem.yyid;
			if(!goal_yyid.equals(yyid))
				return;
			
			// visit_time is hexadecimal milliseconds; a record without a valid one is skipped.
			long timestamp;
			try {
				timestamp = Long.parseLong(baseitem.visit_time, 16);
			} catch (NumberFormatException e) {
				e.printStackTrace(System.out);
				return;
			}
			Date date = new Date(timestamp);
			
			String oriQuery = getQuery(ur);
			String referQuery = getQuery(rf);
			try {
				// Text keys sort bytewise, so within a reducer timestamps with the same number of
				// digits come out in time order.
				keyText.set(String.valueOf(timestamp));
				valueText.set(new StringBuilder(date.toString()).append("\t").append(yyid).append("\t").append(ur)
						.append("\t").append(rf).append("\t").append(oriQuery).append("\t").append(referQuery).toString());
				context.write(keyText, valueText);

			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

	}

	public static class ComputeReducer extends
			Reducer<Text, Text, Text, Text> {
		private static LongWritable valueText = new LongWritable(); 
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Writes each value unchanged, so records sharing a timestamp all appear.
			for(Text v : values){
				context.write(key, v);
			}
		}

	}

	public SogouRankTest() {

	}

	@Override
	public int run(String[] args) throws Exception {
		// Arguments are the output directory, the reducer count, the yyid to extract, then input
		// paths; MultipleInputs attaches ComputeMapper to each path.
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		String yyid = args[i++];

		Configuration conf = getConf();
		conf.set("yyid", yyid);

		Job job = new Job(conf);
		job.setJobName("SogouRankTest");

		job.setJarByClass(SogouRankTest.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setPartitionerClass(YYIDHashPartitioner.class);
		
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, ComputeMapper.class);
		}

		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}

	public static void main(String[] args) throws Exception {

		int ret = ToolRunner.run(new SogouRankTest(), args);
		System.exit(ret);
	}

}
