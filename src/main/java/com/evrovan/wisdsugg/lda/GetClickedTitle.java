/*
 * Counts clicks per search query and clicked page title from '&'-separated records with rf
 * (referrer), ti (title) and ur (current URL) fields. A record is kept only if its referrer starts
 * with one of two search-site prefixes and carries a query parameter, while its current URL
 * carries none. The title loses encyclopedia suffixes, and the record is then emitted as
 * "query\001title" with a count of 1. The reducer sums the counts. Arguments: input path, output
 * path and number of reduce tasks.
 */
package com.evrovan.wisdsugg.lda;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.tools.search.CharSetUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GetClickedTitle extends Configured implements Tool {
	private static class ComputeMapper extends
	Mapper<Object, Text, Text, LongWritable> {
		private static Text keyText = new Text();
		
		private static LongWritable valueText = new LongWritable();
		
		/**
		 * Takes the part after the first '?' and splits it into name=value pairs; a later
		 * duplicate name overwrites an earlier one. The query is looked up under "query", then
		 * "wd", "word" and "q" in that order. The empty string means no query was found.
		 */
		public String getQuery(String url){
			int pos1 = url.indexOf("?");
			if ( pos1 < 0 ) 
				return "";
			String url_para = url.substring(pos1+1);
			String[] res_para = url_para.split("&");
			HashMap paramap = new HashMap<String, String>();
			for(String item : res_para){
				int pos2 = item.indexOf("=");
				if ( pos2 < 0 ) 
					continue;
				String paraName = item.substring(0, pos2);
				String paraValue = item.substring(pos2+1);
				paramap.put(paraName, paraValue);
			}
			String query = (String) paramap.get("query");
			if ( query == null )
				query = (String) paramap.get("wd");
			if ( query == null )
				query = (String) paramap.get("word");
			if ( query == null )
				query = (String) paramap.get("q");
			if (query == null)
				return "";
			if (query.equals("") )
				return "";
			
			try {
				String oriQuery = null;
				String charset = "GBK";
				try{
					// If probing throws, charset stays "GBK". If probing returns null, the value
					// is decoded as gb18030.
					charset = CharSetUtils.probeCharset(query);
				}catch(Exception e){}
				if (charset == null) {
					oriQuery = URLDecoder.decode(query, "gb18030");
				} else if (charset.contains("GBK")) {
					oriQuery = URLDecoder.decode(query, "gbk");
				} else if (charset.contains("UTF-8")) {
					oriQuery = URLDecoder.decode(query, "utf8");
				} else {
					oriQuery = URLDecoder.decode(query, charset);
				}
				oriQuery = QueryNormalizer.normalizeQuery(oriQuery);
				return oriQuery.trim();
			}catch(Exception e){
				e.printStackTrace();
				// This marker is non-empty, so it passes the length checks in map: a current URL
				// that fails to decode drops the record, and a referrer that fails to decode emits
				// the marker as its query.
				return "|||ERROR|||";
			}
		}
		
		public String getDecodedTitle(String title){
			try {
				return URLDecoder.decode(title, "utf8");
			} catch(Exception e){
				e.printStackTrace(System.out);
				return "";
			}
		}
		
		public String getDecodedRefer(String refer){
			try {
				return URLDecoder.decode(refer, "utf8");
			} catch(Exception e){
				e.printStackTrace(System.out);
				return "";
			}
		}
		
		public String getDecodedUrl(String cur_url){
			try {
				return URLDecoder.decode(cur_url, "utf8");
			} catch(Exception e){
				return "";
			}
		}
		
		public void map(Object key, Text value, Context context) {
			String title = "";
			String refer_url = "";
			String cur_url = "";
			String line = value.toString();
			if ( line == null )
				return;
			
			if (line.equals(""))
				return;
			
			// The raw line is split on '&' before any decoding. Each field must split on '=' into
			// exactly two parts, so a field with an empty value such as "rf=", or with a second
			// raw '=', is ignored.
			String[] items = line.split("&");
			for(String item : items){
				if ( item.startsWith("rf=") ){
					String[] tokens = item.split("=");
					if ( tokens.length == 2 ){
						refer_url = getDecodedRefer(tokens[1]);
					}
				}
				else if ( item.startsWith("ti=") ){
					String[] tokens = item.split("=");
					if ( tokens.length == 2 ){
						title = getDecodedTitle(tokens[1]);
					}
				}
				else if ( item.startsWith("ur=") ){
					String[] tokens = item.split("=");
					if ( tokens.length == 2 ){
						cur_url = getDecodedUrl(tokens[1]);
					}
				}
			}
			if ( !refer_url.startsWith("http://www.evrovan.com") 
					&& !refer_url.startsWith("http://www.baidu.com") )
				return;
			if ( title.endsWith("百度搜索") || title.endsWith("搜狗搜索") )
				return;
			// Each of these suffixes is 5 characters, so "北京_百度百科" becomes "北京".
			if ( title.endsWith("_百度百科") || title.endsWith("_搜搜百科") || title.endsWith("_互动百科") )
				title = title.substring(0, title.length()-5);
			// Removes a 4-character encyclopedia name at the end, but not when the title also
			// starts with it; this keeps a title such as "百度百科" from becoming empty.
			if( (title.endsWith("百度百科")&&!title.startsWith("百度百科"))
					|| (title.endsWith("搜搜百科")&&!title.startsWith("搜搜百科")) 
					|| (title.endsWith("互动百科")&&!title.startsWith("互动百科")) )
				title = title.substring(0, title.length()-4);
			String cur_query = getQuery(cur_url);
			String refer_query = getQuery(refer_url);
			// Records whose current URL carries its own query parameter are dropped; only
			// referrers with a query produce output.
			if ( cur_query.length() > 0 )
				return;
			if ( refer_query.length() < 1 )
				return;
			try {
				if ( title.length() > 0 && refer_url.length() > 0 ) {
					keyText.set(refer_query + "\001" + title);//query \001 title
					valueText.set(1L);
					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends Reducer<Text, LongWritable, Text, LongWritable> {
		private static LongWritable valueText = new LongWritable();
		/**
		 * Adds up the 1s from the mapper, so the output is the number of clicks for each
		 * "query\001title" pair.
		 */
		protected void reduce(Text key, Iterable<LongWritable> values, Context context)
		throws IOException, InterruptedException {
			long total_click = 0;

			for (LongWritable v : values) {
				total_click += v.get();
			}
			valueText.set(total_click);
			context.write(key, valueText);
		}
		
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new GetClickedTitle(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("GetClickedTitle lmiller");
		job.setJarByClass(GetClickedTitle.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(LongWritable.class);
		job.setReducerClass(ComputeReducer.class);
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
