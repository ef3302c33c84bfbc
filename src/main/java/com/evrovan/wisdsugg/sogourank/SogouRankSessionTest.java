/*
 * Hadoop job that turns raw "tp=base" log lines into per-user search-visit records. The mapper
 * parses each line with BaseItem and keeps only pages whose current URL starts with one of three
 * host prefixes. It pulls the search query out of the URL's parameters, sorts each hit into a
 * source and updates the "STAT" counters. It then emits a "yyid\tseconds" key with tab-joined
 * details. The partitioner hashes only the yyid part, so all records of one yyid reach one
 * reducer, which writes them out unchanged.
 */
package com.evrovan.wisdsugg.sogourank;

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
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SogouRankSessionTest extends Configured implements Tool {

	/**
	 * Uses only the text before the first tab, so "u1\t100" and "u1\t200" land in the same
	 * partition whatever their timestamps.
	 */
	public static class YYIDHashPartitioner extends Partitioner<Text, Object> {

		@Override
		public int getPartition(Text key, Object val, int numPartitions) {

			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String yyid = "";
			if (splits.length > 0) {
				yyid = splits[0];
			}
			// Masking the sign bit keeps the hash non-negative, so the modulo always falls in [0,
			// numPartitions); for example, a hash of -7 becomes 2147483641.
			return (yyid.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * Shared buffers reused across map calls; each call sets both just before context.write.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		/**
		 * Splits the part after the first '?' on '&' and each pair at its first '='; a repeated
		 * name keeps its last value. Names are tried in order query, wd, word, q. It returns ""
		 * when there is no '?', no such name or an empty value.
		 */
		public String getQuery(String url) {
			int pos1 = url.indexOf("?");
			if (pos1 < 0) {
				return "";
			}

			String url_para = url.substring(pos1 + 1);
			String[] res_para = url_para.split("&");
			HashMap<String, String> paramap = new HashMap<String, String>();
			for (String item : res_para) {
				int pos2 = item.indexOf("=");
				if (pos2 >= 0) {
					String paraName = item.substring(0, pos2);
					String paraValue = item.substring(pos2 + 1);
					paramap.put(paraName, paraValue);
				}
			}

			String query = paramap.get("query");
			if (query == null)
				query = paramap.get("wd");
			if (query == null)
				query = paramap.get("word");
			if (query == null)
				query = paramap.get("q");
			if (query == null)
				return "";

			if (query.equals(""))
				return "";
			try {
				String oriQuery = null;
				String charset = "GBK";
				try {
					charset = CharSetUtils.probeCharset(query);
				} catch (Exception e) {
					charset = "GBK";
				}

				// A null probe result decodes as gb18030; a failed probe falls back to GBK.
				if (charset == null)
					oriQuery = URLDecoder.decode(query, "gb18030");
				else if (charset.contains("GBK"))
					oriQuery = URLDecoder.decode(query, "gbk");
				else if (charset.contains("UTF-8"))
					oriQuery = URLDecoder.decode(query, "utf8");
				oriQuery = QueryNormalizer.normalizeQuery(oriQuery);
				return oriQuery;
			} catch (Exception e) {
				// Any decode or normalize failure is printed and yields "".
				e.printStackTrace();
			}
			return "";
		}

		/**
		 * A record is emitted only if its line starts with "tp=base", its visit_time parses, its
		 * current URL has a kept prefix and a '?', and both yyid and the query are non-empty.
		 */
		public void map(Object key, Text value, Context context) {

			String line = value.toString();
			if (line == null)
				return;
			if (line.equals(""))
				return;
			if (!line.startsWith("tp=base"))
				return;

			String ur = "";
			String rf = "";

			String flag = "";
			String sessionid = "";
			String yyid = "";

			BaseItem baseitem = new BaseItem();
			baseitem.formatFromString(line);
			try {
				// If decoding throws here, the URL that throws and any after it stay "".
				ur = URLDecoder.decode(baseitem.cur_url, "gbk");
				rf = URLDecoder.decode(baseitem.refer, "gbk");
			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}

			// Counters are looked up under group "STAT" on every call; the same names across tasks
			// add up in the job totals.
			Counter default_query_num = context.getCounter("STAT",
					"default_query_num");
			Counter baidu_query_num = context.getCounter("STAT",
					"baidu_query_num");
			Counter sogou_query_num = context.getCounter("STAT",
					"sogou_query_num");
			Counter sbaidu_query_num = context.getCounter("STAT",
					"sbaidu_query_num");

			Counter baidu_page_num = context.getCounter("STAT", "baidu_page_num");
			Counter sogou_page_num = context.getCounter("STAT", "sogou_page_num");
			Counter sbaidu_page_num = context.getCounter("STAT",
					"sbaidu_page_num");
			Counter ssogou_page_num = context.getCounter("STAT",
					"ssogou_page_num");
			Counter so_page_num = context.getCounter("STAT", "so_page_num");
			Counter sso_page_num = context.getCounter("STAT", "sso_page_num");

			Counter err_page_type_1_num = context.getCounter("STAT",
					"err_page_type_1_num");
			Counter err_page_type_2_num = context.getCounter("STAT",
					"err_page_type_2_num");
			Counter err_page_type_3_num = context.getCounter("STAT",
					"err_page_type_3_num");
			Counter err_page_type_4_num = context.getCounter("STAT",
					"err_page_type_4_num");
			Counter err_page_type_5_num = context.getCounter("STAT",
					"err_page_type_5_num");
			Counter err_page_type_6_num = context.getCounter("STAT",
					"err_page_type_6_num");

			sessionid = baseitem.sessionId;
			yyid = baseitem.yyid;

			// visit_time is hex milliseconds: Date keeps milliseconds, the key uses seconds, so
			// "3e8" (1000 ms) gives key timestamp 1. A record without a valid one is skipped.
			long timestamp;
			try {
				timestamp = Long.parseLong(baseitem.visit_time, 16);
			} catch (NumberFormatException e) {
				e.printStackTrace(System.out);
				return;
			}
			Date date = new Date(timestamp);
			timestamp /= 1000;

			if (ur.startsWith("http://www.baidu.com")) {
				flag = "baidu";
				baidu_page_num.increment(1);
			} else if (ur.startsWith("http://www.evrovan.com")) {
				flag = "sogou";
				sogou_page_num.increment(1);
			} else if (ur.startsWith("https://www.baidu.com")) {
				flag = "sbaidu";
				sbaidu_page_num.increment(1);
			} else {
				// Any URL with another prefix is at most counted in one of these page counters,
				// then dropped by the return below.
				if (ur.startsWith("https://www.evrovan.com")) {
					flag = "360";
					ssogou_page_num.increment(1);
				}
				if (ur.startsWith("https://www.so.com")) {
					flag = "360";
					so_page_num.increment(1);
				}
				if (ur.startsWith("http://www.so.com")) {
					flag = "360";
					sso_page_num.increment(1);
				}
				return;
			}

			// Pages with no parameters are counted as type 1 and dropped.
			int pos1 = ur.indexOf("?");
			if (pos1 < 0) {
				err_page_type_1_num.increment(1);
				return;
			}

			// Same parameter parsing as getQuery, but only "pid" is read here.
			String url_para = ur.substring(pos1 + 1);
			String[] res_para = url_para.split("&");
			HashMap<String, String> paramap = new HashMap<String, String>();
			for (String item : res_para) {
				int pos2 = item.indexOf("=");
				if (pos2 >= 0) {
					String paraName = item.substring(0, pos2);
					String paraValue = item.substring(pos2 + 1);
					paramap.put(paraName, paraValue);
				}
			}

			String pid = paramap.get("pid");
			// The second prefix always sets its own source. For the other two, the source becomes
			// the flag only when the referrer does not start with either http or https of the
			// first host. For example, a referrer on that host keeps "default", while an empty
			// referrer gives "baidu" or "sbaidu".
			String source = "default";
			if (flag.equals("sogou")) {
				// Type 2 counts every page of the second prefix; type 3 counts those without a
				// pid.
				err_page_type_2_num.increment(1);
				if (pid == null)
					err_page_type_3_num.increment(1);
				source = "sogou";
			} else if (flag.equals("baidu")) {
				if (!rf.startsWith("http://www.baidu.com")
						&& !rf.startsWith("https://www.baidu.com")) {
					err_page_type_4_num.increment(1);
					source = "baidu";
				}
			} else if (flag.equals("sbaidu")) {
				if (!rf.startsWith("http://www.baidu.com")
						&& !rf.startsWith("https://www.baidu.com")) {
					err_page_type_4_num.increment(1);
					source = "sbaidu";
				}

			}

			String oriQuery = getQuery(ur);
			String referQuery = getQuery(rf);

			// Counts type 5 when both queries match, including when both are "".
			if (oriQuery.compareTo(referQuery) == 0) {
				err_page_type_5_num.increment(1);
			}

			// Records without a yyid or query are counted as type 6 and dropped.
			if (yyid.length() < 1 || oriQuery.length() < 1) {
				err_page_type_6_num.increment(1);
				return;
			}

			try {

				if (source.equals("default")) {
					default_query_num.increment(1);
				} else if (source.equals("sogou")) {
					sogou_query_num.increment(1);
				} else if (source.equals("baidu")) {
					baidu_query_num.increment(1);
				} else if (source.equals("sbaidu")) {
					sbaidu_query_num.increment(1);
				}

				// The value holds six fields; date prints through Date.toString in the JVM's
				// default time zone.
				keyText.set(yyid + "\t" + timestamp);
				valueText.set(source + "\t" + date + "\t" + sessionid + "\t"
						+ oriQuery + "\t" + ur + "\t" + rf);
				context.write(keyText, valueText);
			} catch (Exception e) {
				// A failed write is printed and that record is skipped.
				e.printStackTrace(System.out);
			}

		}
	}

	/**
	 * Writes every value back out under its key. Groups are per full key, so one yyid in one
	 * second forms one group.
	 */
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		private static LongWritable valueText = new LongWritable();

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Reducer<Text, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {

			for (Text v : values) {
				context.write(key, v);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SogouRankSessionTest(), args);
		System.exit(ret);
	}

	/**
	 * args[0] is the output directory and args[1] the reducer count. Every later argument is an
	 * input path read by ComputeMapper.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);

		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJobName("SogouRankSession");
		job.setJarByClass(SogouRankSessionTest.class);

		job.setMapperClass(SogouRankSessionTest.ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setPartitionerClass(YYIDHashPartitioner.class);

		job.setReducerClass(SogouRankSessionTest.ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, SogouRankSessionTest.ComputeMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		// Blocks until the job ends, printing its progress.
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		// Returns 0 on success and 2 on failure; main passes this to System.exit.
		return succeed ? 0 : 2;
	}
}
