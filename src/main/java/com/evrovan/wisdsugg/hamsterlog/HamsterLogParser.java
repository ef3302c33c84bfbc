/*
 * Runs a Hadoop job that assembles requests from INFO log lines grouped by process id and stores
 * the results in an HBase table. The mapper keeps pending HamsterLogItem objects in a static map
 * keyed by pid. A request therefore completes only if its earlier lines went through the same
 * mapper task, in order. Here a reply line finishes the item and emits its records. The
 * partitioner routes records by row key, and the table reducer folds all records for one key into
 * a single Put in column family "at".
 */
package com.evrovan.wisdsugg.hamsterlog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HamsterLogParser extends Configured implements Tool {
	private static final String INFO_TAG = "[INFO]";

	/**
	 * Partitions on the part of the key before the first tab, or on the whole key when it has
	 * none. Masking with Integer.MAX_VALUE clears the sign bit, so the modulo is never negative: a
	 * hash of -7 becomes 2147483641, which with 4 partitions gives 1.
	 */
	public static class YYIDHashPartitioner extends
			Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			String splits[] = strKey.split("\t");
			String yyid = "";
			if (splits.length > 0)
				yyid = splits[0];
			return (yyid.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {
		private static String encoding = "GBK";
		private static Map<String, HamsterLogItem> url_map = new HashMap<String, HamsterLogItem>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// The charset used to decode input lines comes from the "encoding" setting and
			// defaults to GBK.
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "GBK" : encoding;
		}

		public void map(Object key, Text value, Context context) {
			try {
				// Only the first getLength bytes of the Text are decoded.
				String line = new String(value.getBytes(), 0,
						value.getLength(), encoding);
				if (!line.startsWith(INFO_TAG))
					return;
				String splits[] = line.split(" ");
				if (splits.length < 5)
					return;
				String pid = splits[4];

				// A new request line replaces any item still pending for the same pid.
				if (line.contains("url:/nav?id=")) {
					HamsterLogItem item = new HamsterLogItem();					
					if (url_map.containsKey(pid))
						url_map.remove(pid);
					item.buildUrl(line);
					url_map.put(pid, item);
					return;
				} else if (line.contains("qq daohang, qqid=")) {
					HamsterLogItem item = url_map.get(pid);
					if (item == null)
						return;
					item.buildDaohangSuv(line);
					return;
				} else if (line.contains("empty yyid, use suid=")) {
					HamsterLogItem item = url_map.get(pid);
					if (item == null)
						return;
					item.buildEmptyYYid(line);
					return;
				} else if (line.contains("reply=")) {
					HamsterLogItem item = url_map.get(pid);
					
					if (item ==null) {
						return;
					}
					
					url_map.remove(pid);
					item.buildResult(line);
					item.output(context);
					return;
				}
			} catch (Exception e) {
				// Any exception is printed and only the current line is skipped.
				e.printStackTrace(System.out);
			}
		}

	}

	public static class ComputeReducer extends
		TableReducer<Text, Text, NullWritable> {
	
		/**
		 * Each value is split at its first tab into a qualifier and the cell content; values with
		 * no tab are skipped. Names and contents are encoded with the platform default charset.
		 * The STAT/hbase_yyid counter rises by one per row key written.
		 */
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			// Text's backing array may be longer than its content
			Put putrow = new Put(Arrays.copyOf(key.getBytes(), key.getLength()));
			System.err.println(key.toString());
			int idx ;
			String valStr;
			for (Text val : values) {
				valStr = val.toString();
				idx = valStr.indexOf("\t");
				if (idx == -1)
					continue;
				
				String qualifier = valStr.substring(0,idx);
				String keyval = valStr.substring(idx+1);
				putrow.addColumn("at".getBytes(), qualifier.getBytes(), keyval.getBytes());

				System.err.println(valStr);
			}
			try {
				context.getCounter("STAT", "hbase_yyid").increment(1);
				context.write(NullWritable.get(), putrow);
			} catch (IOException e) {
				throw e;
			} catch (InterruptedException e) {
				throw e;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new HamsterLogParser(), args);
		System.exit(ret);
	}

	/**
	 * args[0] is the output table and args[1] the reducer count; every later argument is an input
	 * path read by ComputeMapper through MultipleInputs. Returns 0 on success and 2 on failure.
	 */
	public int run(String[] args) throws Exception {
		int i = 0;
		String outputTable = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("HamsterLogParser");

		job.setJarByClass(HamsterLogParser.class);
		job.setMapperClass(ComputeMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setPartitionerClass(YYIDHashPartitioner.class);

		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class,
					ComputeMapper.class);
		}

		// Table reducer
		TableMapReduceUtil.initTableReducerJob(outputTable,
				HamsterLogParser.ComputeReducer.class, job);

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: "+outputTable);
		return succeed ? 0 : 2;
	}
}
