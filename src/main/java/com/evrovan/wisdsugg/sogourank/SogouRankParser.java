package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.tools.search.CharSetUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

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

public class SogouRankParser extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		/**
		 * Same extraction as in the session job: the value of the first of query, wd, word or q
		 * found after '?', decoded by probed charset and normalized, or "" when any step finds
		 * nothing or fails.
		 */
		public String getQuery(String url) {
			int pos1 = url.indexOf("?");
			String url_para = "";
			String[] res_para;
			if (pos1 >= 0) {
				url_para = url.substring(pos1 + 1);
			} else {
				return "";
			}

			// Pairs split at the first '='; a repeated name keeps its last value.
			res_para = url_para.split("&");
			HashMap<String, String> paramap = new HashMap<String, String>();
			for (String item : res_para) {
				int pos2 = item.indexOf("=");
				if (pos2 >= 0) {
					String paraName = item.substring(0, pos2);
					String paraValue = item.substring(pos2 + 1);
					paramap.put(paraName, paraValue);
				}
			}

			String query = null;
			query = paramap.get("query");
			if (query == null) {
				query = paramap.get("wd");
			}
			if (query == null) {
				query = paramap.get("word");
			}
			if (query == null) {
				query = paramap.get("q");
			}
			if (query == null) {
				return "";
			}
			if (query.equals("")) {
				return "";
			}

			try {
				String oriQuery = null;
				String charset = "GBK";
				try {
					charset = CharSetUtils.probeCharset(query);
				} catch (Exception e) {

				}
				if (charset == null) {
					oriQuery = java.net.URLDecoder.decode(query, "gb18030");
				} else if (charset.contains("GBK")) {
					oriQuery = java.net.URLDecoder.decode(query, "gbk");
				} else if (charset.contains("UTF-8")) {
					oriQuery = java.net.URLDecoder.decode(query, "utf8");
				}

				oriQuery = QueryNormalizer.normalizeQuery(oriQuery);
				return oriQuery;
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null) {
				return;
			}
			if (line.equals("")) {
				return;
			}

			String[] items;
			String ur = "";
			String rf = "";
			String flag = "";
			String sessionid = "";

			// The line is split on '&' before any decoding, and only afterwards are ur and rf gbk
			// percent-decoded, so a raw '&' inside a field value would cut that value short.
			items = line.split("&");
			String yyid = "";
			ur = "";
			for (String item : items) {
				if (item.startsWith("yy=")) {
					// split("=") must give exactly two parts: an empty value such as "yy=" or a
					// value holding another '=' leaves the field unset. A field that appears twice
					// keeps its last valid value.
					String[] tokens = item.split("=");
					if (tokens.length == 2) {
						yyid = tokens[1];
					}
				} else if (item.startsWith("ur=")) {
					String[] tokens = item.split("=");
					if (tokens.length == 2) {
						try {
							ur = java.net.URLDecoder.decode(tokens[1], "gbk");
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
				} else if (item.startsWith("rf=")) {
					String[] tokens = item.split("=");
					if (tokens.length == 2) {
						try {
							rf = java.net.URLDecoder.decode(tokens[1], "gbk");
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
				} else if (item.startsWith("si=")) {
					String[] tokens = item.split("=");
					if (tokens.length == 2) {
						sessionid = tokens[1];
					}
				}
			}

			// Only views on these prefixes go on; anything else, including a line with no ur, is
			// dropped.
			if (ur.startsWith("http://www.baidu.com")
					|| ur.startsWith("https://www.baidu.com")) {
				flag = "baidu";
			} else if (ur.startsWith("http://www.evrovan.com")) {
				flag = "sogou";
			} else {
				return;
			}

			// The page URL needs a '?' with parameters; sogou-flagged pages also need a pid
			// parameter, while baidu pages do not.
			int pos1 = ur.indexOf("?");
			String url_para = "";
			String[] res_para;
			if (pos1 >= 0) {
				url_para = ur.substring(pos1 + 1);
			} else {
				return;
			}

			res_para = url_para.split("&");
			HashMap<String, String> paramap = new HashMap<String, String>();
			for (String item : res_para) {
				int pos2 = item.indexOf("=");
				if (pos2 >= 0) {
					String paraName = item.substring(0, pos2);
					String paraValue = item.substring(pos2 + 1);
					paramap.put(paraName, paraValue);
				}
			}

			String pid = null;
			pid = paramap.get("pid");
			if (flag.equals("sogou") && pid == null) {
				return;
			}
			
			// Baidu pages are kept only when referred from http Baidu,
			// or from https Baidu for yyids ending in A, C, D, E or F
			boolean is_process = true;
			boolean rf_is_baidu = rf.startsWith("http://www.baidu.com");
			boolean rf_is_new_baidu = rf.startsWith("https://www.baidu.com");
			// Pages flagged sogou enter neither branch, so they always pass this referrer gate.
			if(flag.equals("baidu") && rf_is_baidu == false)
        	{
				is_process = false;
        	}
			
			if((is_process == false) && (rf_is_new_baidu == true) && (yyid.endsWith("A") || yyid.endsWith("F") || yyid.endsWith("E") || yyid.endsWith("D") || yyid.endsWith("C")))
			{
				is_process = true;
			}

			if(is_process == false)
			{
				return;
			}
			
			String oriQuery = getQuery(ur);
			String referQuery = getQuery(rf);

			// Views without a yyid or a search term are dropped only here, after all parsing.
			if (yyid.length() < 1 || oriQuery.length() < 1) {
				return;
			}

			try {
				keyText.set(yyid + "\t" + oriQuery);
				// Only the session id is sent, so the reducer can count sessions; a line without
				// si sends "", which counts as one session.
				valueText.set(sessionid);
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Emits the number of distinct session ids per yyid and term; values s1, s1 and s2 give 2.
	 */
	public static class ComputeReducer extends Reducer<Text, Text, Text, LongWritable> {
		private static LongWritable valueText = new LongWritable();

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			HashSet<String> session_id_set = new HashSet<String>();
			String id = "";
			for (Text v : values) {
				id = v.toString();
				if(session_id_set.contains(id) == false)
				{
					session_id_set.add(id);
				}
			}
			valueText.set(session_id_set.size());
			context.write(key, valueText);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SogouRankParser(), args);
		System.exit(ret);
	}

	/**
	 * Arguments are input path, output path and reducer count; returns 0 on success and 2
	 * otherwise.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("SogouRankParserYYID user_b");
		job.setJarByClass(SogouRankParser.class);

		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);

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
