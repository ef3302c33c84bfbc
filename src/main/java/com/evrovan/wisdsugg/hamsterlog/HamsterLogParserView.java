/*
 * Reads text log lines from one or more input paths and joins the lines of one request by the id
 * in the fifth space-separated field. For each finished request it emits how many result items
 * have an "st" other than "2", keyed by a type digit and the suid or yyid. The mapper keeps a
 * static map from that id to a HamsterLogItem: a "url:/nav?id=" line opens an entry, later lines
 * fill it, and a "[Sogou-Observer" line closes it and triggers output, so only lines read by the
 * same map task can be joined. The partitioner spreads keys by one hex digit of the id. The
 * reducer keeps one value per key and counts keys in STAT counters named by type and reduce
 * partition.
 */
package com.evrovan.wisdsugg.hamsterlog;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析hamster原始日志，按yyid/suid输出个性化结果数
 * */
public class HamsterLogParserView extends Configured implements Tool {

	/**
	 * The mapper drops every line that does not begin with this tag before any other parsing.
	 */
	private static final String INFO_TAG = "[INFO]";

	/**
	 * Keys are "type\tid": type 0 uses the first character of the id and other types use the last,
	 * read as a hex digit. For example, key "1\tab3f" with 4 reducers takes "f" = 15, and 15 % 4 =
	 * 3. That character must be a hexadecimal digit or parseInt throws. Because idx is 0 to 15,
	 * with more than 16 reduce tasks only partitions 0 to 15 receive keys.
	 */
	public static class YYIDHashPartitioner extends Partitioner<Text, Object> {
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String yyid = "";
			int type = 0;
			int idx = 0;
			if (splits.length > 1) {
				type = Integer.parseInt(splits[0]);
				yyid = splits[1];
			}
			if (type == 0) {
				idx = Integer.parseInt(yyid.substring(0, 1), 16);
			} else {
				idx = Integer.parseInt(yyid.substring(yyid.length() - 1,
						yyid.length()), 16);
			}
			return idx % numPartitions;
		}
	}

	private static String GROUP_NAME = "STAT";

	/**
	 * Counter for keys whose value is positive; type 1 in partition 3 gives "in_count_1_3".
	 */
	private static String getKeyName(int type, int partition) {
		return "in_count_" + type + "_" + partition;
	}

	/**
	 * Counter for every key the reducer writes, whatever its value; type 1 in partition 3 gives
	 * "all_count_1_3".
	 */
	private static String getAllKeyName(int type, int partition) {
		return "all_count_" + type + "_" + partition;
	}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {

		private static String encoding = "GBK";
		/**
		 * Static, so entries live across map calls for the whole task. An entry leaves only when
		 * its Observer line arrives or when a new url line for the same id replaces it; ids that
		 * never reach an Observer line stay in the map.
		 */
		private static Map<String, HamsterLogItem> url_map = new HashMap<String, HamsterLogItem>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			encoding = context.getConfiguration().get("encoding");
			encoding = (encoding == null) ? "GBK" : encoding;
		}

		public void map(Object key, Text value, Context context) {
			try {
				// Decodes only the first getLength() bytes, because the Text backing array can be
				// longer than the record.
				String line = new String(value.getBytes(), 0, value.getLength(),
						encoding);
				if (!line.startsWith(INFO_TAG)) {
					return;
				}
				// At least five space-separated fields are needed, since the fifth field is the id
				// that links the lines of one request.
				String[] splits = line.split(" ");
				if (splits.length < 5) {
					return;
				}
				String pid = splits[4];
				if (line.contains("url:/nav?id=")) {
					HamsterLogItem item = new HamsterLogItem();
					if (url_map.containsKey(pid)) {
						url_map.remove(pid);
					}
					item.buildUrl(line);
					url_map.put(pid, item);
				} else if (line.contains("qq daohang, qqid=")) {
					// Lines for an id with no open entry are dropped, so the url line must come
					// before the other lines of the same request.
					HamsterLogItem item = url_map.get(pid);
					if (item == null) {
						return;
					}
					item.buildDaohangSuv(line);
				} else if (line.contains("empty yyid, use suid=")) {
					HamsterLogItem item = url_map.get(pid);
					if (item == null) {
						return;
					}
					item.buildEmptyYYid(line);
				} else if (line.contains("reply=")) {
					HamsterLogItem item = url_map.get(pid);
					if (item == null) {
						return;
					}
					item.buildResult(line);
				} else if (line.contains("[Sogou-Observer")) {
					HamsterLogItem item = url_map.get(pid);
					if (item == null) {
						return;
					}
					// The entry is removed before it is used, so lines for this id that come later
					// are ignored until a new url line arrives.
					url_map.remove(pid);
					item.buildLog(line);
					String r = item.getR();
					String sr = item.getSr();
					String is_sogou_browser = item.getIs_sogou_browser();
					String yyid = item.getYyid();
					String suid = item.getSuid();
					// Type choice: sr "1" or "2" gives type 1 or 2 whatever the browser flag is.
					// sr "3" returns with no output. Otherwise a browser flag of "0" returns, and
					// a browser flag of "1" keeps type 0. For example, sr "" with flag "1" gives
					// type 0.
					int type = 0;
					if (is_sogou_browser.equals("1")) {
						type = 0;
					}
					if (sr.equals("1")) {
						type = 1;
					} else if (sr.equals("2")) {
						type = 2;
					} else if (sr.equals("3")) {
						type = 3;
						return;
					} else if (is_sogou_browser.equals("0")) {
						type = 4;
						return;
					}
					// 结果正常，suid不为空
					if (r.equals("1") && suid.length() > 0) {
						JSONArray items = item.getResult_items();
						int personalNum = 0;
						for (int i = 0; i < items.length(); i++) {
							JSONObject obj = items.getJSONObject(i);
							String st = obj.getString("st");
							if (!st.equals("2")) {
								personalNum++;
							}
						}
						context.write(new Text(type + "\t" + suid),
								new Text(String.valueOf(personalNum)));
					}
					// 结果正常，yyid不为空
					if (r.equals("1") && yyid.length() > 0) {
						JSONArray items = item.getResult_items();
						int personalNum = 0;
						for (int i = 0; i < items.length(); i++) {
							JSONObject obj = items.getJSONObject(i);
							String st = obj.getString("st");
							if (!st.equals("2")) {
								personalNum++;
							}
						}
						context.write(new Text(type + "\t" + yyid),
								new Text(String.valueOf(personalNum)));
						return;
					}
				}
			} catch (Exception e) {
				// Any failure, including a JSON item without "st", is printed to stdout and only
				// this line is skipped. If it was an Observer line, its entry has already been
				// removed from the map.
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {

		int partitionNo;

		protected void setup(Context context) throws IOException,
				InterruptedException {
			// The reduce partition number comes from the configuration; if the key is absent it is
			// -1, and counter names then end in "_-1".
			partitionNo = context.getConfiguration().getInt(
					"mapred.task.partition", -1);
			System.err.println("patation:" + partitionNo);
		}

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String[] splits = key.toString().split("\t");
			int type = 0;
			if (splits.length > 1) {
				type = Integer.parseInt(splits[0]);
			}

			String key_name = getKeyName(type, partitionNo);
			String all_key_name = getAllKeyName(type, partitionNo);

			// 只取第一个值
			Iterator iterator = values.iterator();
			if (iterator.hasNext()) {
				Text val = (Text) iterator.next();
				int num = 0;
				try {
					// A value that cannot be parsed counts as 0. Such a key is still written and
					// still counted in all_count, but not in in_count.
					num = Integer.parseInt(val.toString());
				} catch (Exception e) {

				}
				if (num > 0) {
					Counter counter = context.getCounter(GROUP_NAME, key_name);
					counter.increment(1);
				}

				Counter counter = context.getCounter(GROUP_NAME, all_key_name);
				counter.increment(1);

				context.write(key, val);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new HamsterLogParserView(), args);
		System.exit(ret);
	}

	/**
	 * Arguments: the output directory, the number of reduce tasks, and then one or more input
	 * paths, each read by ComputeMapper through MultipleInputs. Returns 0 on success and 2 on
	 * failure.
	 */
	public int run(String[] args) throws Exception {
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("HamsterLogParser");
		job.setJarByClass(HamsterLogParserView.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(GBKOutputFormat.class);
		job.setPartitionerClass(YYIDHashPartitioner.class);
		job.setNumReduceTasks(reduceNum);
		while (i < args.length) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, ComputeMapper.class);
			i++;
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return succeed ? 0 : 2;
	}
}
