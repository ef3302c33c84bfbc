/*
 * Counts, for each combination of a visitor id, a landing URL and the search query that led there,
 * how many distinct session ids reached that URL from a search results page. ComputeMapper parses
 * each '&'-separated log line. It keeps only visits whose referrer starts with one of two
 * search-site prefixes and whose target does not, and it pulls the query out of the referrer's
 * parameters through getQuery. ComputeReducer collapses the session ids grouped under each key
 * into a count, and run wires both into one job over any number of input paths.
 */
package com.evrovan.wisdsugg.sogourank.digdata;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.tools.search.CharSetUtils;

import java.io.IOException;
import java.net.URLDecoder;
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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SogouRankParser extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {
		
		/**
		 * Both Text holders are static and reused for every record, so each is overwritten by the
		 * next set call after the write.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		public ComputeMapper() {
		}
		
		/**
		 * Returns the decoded, normalized search term from a URL's query string, or an empty
		 * string when there is no '?', no recognized parameter, an empty value or a decoding
		 * error. Parameters are tried in the order query, wd, word, q, and a repeated name keeps
		 * its last value, so for "?q=a&wd=b&wd=c" the result comes from "c".
		 */
		public String getQuery(String url) {
			int pos1 = url.indexOf("?");
			if (pos1 < 0) {
				return "";
			}
			String url_para = url.substring(pos1+1);
			String[] res_para = url_para.split("&");
			HashMap paramap = new HashMap();
			for (String item : res_para) {
				int pos2 = item.indexOf("=");
				if (pos2 >= 0) {
					String paraName = item.substring(0, pos2);
					String paraValue = item.substring(pos2+1);
					paramap.put(paraName, paraValue);
				}
			}
			String query = (String)paramap.get("query");
			if (query == null) {
				query = (String)paramap.get("wd");
			}
			if (query == null) {
				query = (String)paramap.get("word");
			}
			if (query == null) {
				query = (String)paramap.get("q");
			}
			if (query == null) {
				return "";
			}
			if (query.equals("")) {
				return "";
			}
			try {
				String oriQuery = null;
				
				// GBK is the fallback if probing throws; a null probe result selects gb18030
				// instead.
				String charset = "GBK";
				try {
					charset = CharSetUtils.probeCharset(query);				
				} catch (Exception e) {
				}
				
				if (charset == null) {
					oriQuery = java.net.URLDecoder.decode(query, "gb18030");
				} else if (charset.contains("GBK")) {
					oriQuery = java.net.URLDecoder.decode(query, "gbk");
				} else if(charset.contains("UTF-8")) {
					oriQuery = java.net.URLDecoder.decode(query, "utf8");				
				}
				
				oriQuery = QueryNormalizer.normalizeQuery(oriQuery);
				
				return oriQuery;
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		/**
		 * Input lines are '&'-separated key=value fields: yy gives the visitor id, ur the visited
		 * URL, rf the referrer and si the session id, with ur and rf URL-decoded as GBK. A field
		 * whose value itself contains '=' splits into more than two tokens and is ignored.
		 */
		public void map(Object key, Text value, Context context) {
			String line = null;
			line = value.toString();
			
			if( line == null )
				return;
			
			if( line.equals("") )
				return;
			
			String ur = "";
			String rf = "";
			String flag = "";
			String sessionid = "";
			
			String [] items = line.split("&");
			String yyid = "";
			ur = "";
			for (String item : items) {
				if (item.startsWith("yy=")) {
					String [] tokens = item.split("=");
					if (tokens.length == 2) {
						yyid = tokens[1];
					}
				} else if (item.startsWith("ur=")){
					String [] tokens = item.split("=");
					if (tokens.length == 2) {
						try {
							ur = java.net.URLDecoder.decode(tokens[1], "gbk");
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
				} else if (item.startsWith("rf=")){
					String [] tokens = item.split("=");
					if (tokens.length == 2) {
						try {
							rf = java.net.URLDecoder.decode(tokens[1], "gbk");
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
				} else if (item.startsWith("si=")){
					String [] tokens = item.split("=");
					if (tokens.length == 2) {
						sessionid = tokens[1];
					}
				}
			}
			
			// Only visits referred by one of the two search sites go on, and visits that land on
			// either search site are dropped next, so only clicks out to other sites remain.
			if (rf.startsWith("http://www.baidu.com")) {
				flag = "baidu";
			} else if (rf.startsWith("http://www.evrovan.com")) {
				flag = "sogou";
			} else {
				return;
			}
			
			if (ur.startsWith("http://www.baidu.com") || ur.startsWith("http://www.evrovan.com")) {
				return;
			}
			
			int pos1 = rf.indexOf("?");
			if (pos1 < 0) {
				return;
			}
			
			String oriQuery = getQuery(rf);
			
			// Records without a visitor id or a usable query are dropped; the key joins id, URL
			// and query with tabs so that the reducer groups by all three.
			if (yyid.length() >= 1 && oriQuery.length() >= 1) {
				try {
					keyText.set(yyid + "\t" + ur + "\t" + oriQuery);
					valueText.set(sessionid + "");
					context.write(keyText, valueText);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}
	}

	public static class ComputeReducer extends
			Reducer<Text, Text, Text, LongWritable> {
		
		private static LongWritable valueText = new LongWritable();
				
		public ComputeReducer() {
		}
		
		/**
		 * Counts distinct session ids under the key; for values s1, s2, s1 the output is 2. An
		 * empty session id counts as one distinct value.
		 */
		protected void reduce(Text key, Iterable<Text> values, Context context)
		throws IOException, InterruptedException {
			HashSet<String> session_id_set = new HashSet<String>();
			
			String id = "";
			for (Text v : values) {
				id = v.toString();
				if (!session_id_set.contains(id)) {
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
	 * Arguments are the output directory, the number of reduce tasks, and then one or more input
	 * paths, each bound to ComputeMapper through MultipleInputs. Returns 0 on success and 2 on
	 * failure.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("SogouRankParserYYID DigData");

		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SogouRankParser.class);
		
		// map
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		// reduce
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);
		job.setNumReduceTasks(reduceNum);

		// io
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);		

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath( job, new Path( args[i]), TextInputFormat.class, ComputeMapper.class);
		}

		TextOutputFormat.setOutputPath(job, new Path( outputDir));
		
		boolean succeed = job.waitForCompletion(true);
		
		System.err.println("output: " + outputDir);
		
		return succeed ? 0 : 2;		
	}
}
