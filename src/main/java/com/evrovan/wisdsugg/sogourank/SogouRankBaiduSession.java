package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.sogourank.BaseItem;
import com.sohu.tools.search.CharSetUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class SogouRankBaiduSession extends Configured implements Tool {
	// Partitions on the yyid part of the key so all records of one yyid reach the same reducer
	public static class YYIDHashPartitioner extends Partitioner<Text, Object> {

		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey;
			strKey = key.toString();
			String[] splits = strKey.split("\t");
			// A key made only of tabs splits into an empty array, so yyid stays empty and all such
			// keys share one partition.
			String yyid = "";
			if (splits.length > 0) {
				yyid = splits[0];
			}
			// Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode,
			// Integer.MIN_VALUE included, still maps into 0..numPartitions-1.
			return (yyid.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {
		/**
		 * Shared output objects, set afresh before each write instead of allocating per record.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public String getQuery(String url) {
			int pos1 = url.indexOf("?");
			String url_para = "";
			String[] res_para;
			if (pos1 >= 0) {
				url_para = url.substring(pos1 + 1);
			} else {
				return "";
			}

			// Each pair splits at its first '=', so values may contain '='; a name repeated later
			// overwrites the earlier value, and pieces without '=' are ignored.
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

			// Names are tried in the fixed order query, wd, word, q; the first one present wins
			// even if a later one is also set.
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
				// GBK stays the charset only if the probe throws; a null probe result decodes as
				// gb18030.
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
			if (!line.startsWith("tp=base")) {
				return;
			}

			String ur = "";
			String rf = "";
			String flag = "";
			String sessionid = "";
			String yyid = "";

			BaseItem baseitem = new BaseItem();
			baseitem.formatFromString(line);
			try {

				// If the gbk charset is unsupported or a URL holds a malformed escape, that URL and
				// any after it stay ""; an empty ur is later counted in other_page_num.
				ur = java.net.URLDecoder.decode(baseitem.cur_url, "gbk");
				rf = java.net.URLDecoder.decode(baseitem.refer, "gbk");

			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}
			Counter baidu_page_num = context.getCounter("STAT", "baidu_page_num");
			Counter other_page_num = context.getCounter("STAT", "other_page_num");
			Counter err_yyid_invalid_num = context.getCounter("STAT", "err_yyid_invalid_num");
			Counter err_yyid_no_query_num = context.getCounter("STAT", "err_yyid_no_query_num");
			Counter err_yyid_click_num = context.getCounter("STAT", "err_yyid_click_num");
			sessionid = baseitem.sessionId;
			yyid = baseitem.yyid;
			// visit_time is hex milliseconds, e.g. "3e8" gives 1000 ms. Date is built before the
			// division so it keeps millisecond precision, while the key uses whole seconds (1). A
			// record without a valid one is skipped.
			long timestamp;
			try {
				timestamp = Long.parseLong(baseitem.visit_time, 16);
			} catch (NumberFormatException e) {
				e.printStackTrace(System.out);
				return;
			}
			Date date = new Date(timestamp);
			timestamp = timestamp / 1000;
			// Records with an empty yyid are counted as invalid and dropped before the URL check,
			// so they reach neither page counter.
			if (yyid.length() < 1) {
				err_yyid_invalid_num.increment(1);
				return;
			}
			if (ur.startsWith("http://www.baidu.com")
					|| ur.startsWith("https://www.baidu.com")) {
				flag = "baidu";
				baidu_page_num.increment(1);
			} else {
				other_page_num.increment(1);
				return;
			}

			String oriQuery = getQuery(ur);
			String referQuery = getQuery(rf);
			// An empty term is only counted here, not dropped: it is still written unless the
			// referrer term is also empty, when the equality check below drops it. E.g. page term
			// "" with referrer term "abc" is emitted.
			if (oriQuery.length() < 1) {
				err_yyid_no_query_num.increment(1);
			}
			// A view whose normalized term exactly equals the referrer's term is counted in
			// err_yyid_click_num and not emitted.
			if (oriQuery.compareTo(referQuery) == 0) {
				err_yyid_click_num.increment(1);
				return;
			}
			try {
				// Keys sort as text in the shuffle, so one yyid's records follow time order only
				// while their second counts have the same number of digits.
				keyText.set(yyid + "\t" + timestamp);
				valueText.set(date + "\t" + sessionid + "\t" + oriQuery + "\t"
						+ ur + "\t" + rf);
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		private static LongWritable valueText = new LongWritable();

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			for (Text v : values) {
				context.write(key, v);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SogouRankBaiduSession(), args);
		System.exit(ret);
	}

	/**
	 * Arguments are the output directory, the reducer count, then one or more input paths, each
	 * registered with ComputeMapper through MultipleInputs. Returns 0 when the job succeeds and 2
	 * otherwise.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		Job job = new Job(conf);
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJobName("SogouRankSession");
		job.setJarByClass(SogouRankBaiduSession.class);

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
}
