/*
 * Suggests queries to visitor ids by spreading well-used queries across everyone who reached the
 * same URL. The mapper rekeys each tab-separated record of visitor id, URL, query and count by its
 * URL. The reducer totals the counts per query and per query-and-id pair. The first show method
 * then writes a line for each well-supported query to every id under that URL that never used it.
 * The second show method builds a readable summary string of the same totals.
 */
package com.evrovan.wisdsugg.sogourank.digdata;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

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

public class SogouRankParserDocid extends Configured implements Tool {

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public ComputeMapper() {
		}

		/**
		 * Lines must have exactly four tab-separated fields, the layout the other job's reducer
		 * writes (id, URL and query as the key, then the session count); any other line is
		 * skipped.
		 */
		public void map(Object key, Text value, Context context) {
			String line = null;
			line = value.toString();

			if( line == null )
				return;

			if( line.equals("") )
				return;

			String [] splits = null;
			splits = line.split("\t");
			if (splits.length != 4) {
				return;
			}

			int i = 0;
			String yyid = splits[i++];
			String ur = splits[i++];
			String query = splits[i++];
			String count = splits[i++];

			try {
				// The URL becomes the key so that all ids and queries for one page meet in a
				// single reduce call.
				keyText.set("" + ur);
				valueText.set(yyid + "\t" + query + "\t" + count);
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public static class ComputeReducer extends
			Reducer<Text, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		private Context context;

		public ComputeReducer() {
		}

		/**
		 * Builds three maps per URL: querys holds each query's total count, query_item maps each
		 * query to its per-id counts, and uniq_yyid serves only as the set of ids seen. A
		 * non-numeric count field makes parseInt throw and fails the task.
		 */
		protected void reduce(Text key, Iterable<Text> values, Context context)
		throws IOException, InterruptedException {
			HashMap<String, Integer> querys = new HashMap<String, Integer>();
			HashMap<String, HashMap<String, Integer>> query_item = new HashMap<String, HashMap<String, Integer>>();
			HashMap<String, Integer> uniq_yyid = new HashMap<String, Integer>();

			String line = "";
			HashMap<String, Integer> yyids = null;
			for (Text v : values) {
				line = v.toString();
				String [] splits = line.split("\t");
				if (splits.length != 3)
					continue;
				
				int i = 0;
				String yyid = splits[i++];
				String query = splits[i++];
				int count = Integer.parseInt(splits[i++]);

				if (querys.containsKey(query)) {
					int new_count = querys.get(query);
					new_count += count;
					querys.put(query, new_count);
				} else {
					querys.put(query, count);
				}

				if (query_item.containsKey(query)) {
					yyids = query_item.get(query);
					if (yyids.containsKey(yyid)) {
						int new_count = yyids.get(yyid);
						new_count += count;
						yyids.put(yyid, new_count);
					} else {
						yyids.put(yyid, count);
					}
				} else {
					yyids = new HashMap<String, Integer>();
					yyids.put(yyid, count);
					query_item.put(query, yyids);
				}

				if (!uniq_yyid.containsKey(yyid)) {
					uniq_yyid.put(yyid, 0);
				}
			}

			// A URL reached through a single query yields nothing, since every id under it already
			// used that query.
			if (querys.size() > 1) {
				show(querys, query_item, uniq_yyid, context);
			}
		}

		// For each query seen at least 3 times by at least 2 yyids, emits every
		// other yyid of this key that lacks the query, with the mean count.
		private void show(HashMap<String, Integer> querys, HashMap<String, HashMap<String, Integer>> query_item, HashMap<String, Integer> uniq_yyids, Context context) {
			Set<String> keySet = querys.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String query = it.next();
				HashMap<String, Integer> yyids = query_item.get(query);
				int count = querys.get(query);

				// Worked example: ids A and B each used q with count 2, and C used r with count 1.
				// q totals 4 over 2 ids, so the mean is 4/2 = 2 and C gets "q\t2"; r totals 1,
				// below 3, and is skipped. Integer division can give 0, for example 3 over 4 ids,
				// which is raised to 1.
				if (count >= 3 && yyids.size() >= 2) {
					int mean_count = count / yyids.size();
					if (mean_count < 1) {
						mean_count = 1;
					}

					Set<String> keySet_yyid = uniq_yyids.keySet();
					Iterator<String> it_yyid = keySet_yyid.iterator();
					while (it_yyid.hasNext()) {
						String yyid = it_yyid.next();
						if (!yyids.containsKey(yyid)) {
							try {
								// Write errors are printed and the loop continues with the next
								// id.
								context.write(new Text(yyid), new Text(query + "\t" + mean_count));
							} catch (IOException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		/**
		 * Produces the number of queries, then for each query its total, the number of ids that
		 * used it, and each id with its own count in parentheses, all tab-separated. Map iteration
		 * order decides the sequence.
		 */
		private String show(HashMap<String, Integer> querys, HashMap<String, HashMap<String, Integer>> query_item) {
			StringBuffer sb = new StringBuffer();
			Set<String> keySet = querys.keySet();
			Iterator<String> it = keySet.iterator();
			sb.append(querys.size());
			while (it.hasNext()) {
				String query = it.next();
				sb.append("\t").append(query).append(":").append(querys.get(query)).append("\t");
				HashMap<String, Integer> yyids = query_item.get(query);
				Set<String> keySet_yyid = yyids.keySet();
				Iterator<String> it_yyid = keySet_yyid.iterator();
				sb.append(yyids.size());
				while (it_yyid.hasNext()) {
					String yyid = it_yyid.next();
					sb.append("\t").append(yyid).append("(").append(yyids.get(yyid)).append(")").append("\t");
				}
			}
			return sb.toString();
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SogouRankParserDocid(), args);
		System.exit(ret);
	}

	/**
	 * Arguments are the input directory, the output directory and the number of reduce tasks, in
	 * that order. Returns 0 when the job succeeds and 2 otherwise.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("SogouRankParserYYID DigData");

		int i = 0;
		String inputDir = args[i++];
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SogouRankParserDocid.class);
		

		// map
		job.setMapperClass(ComputeMapper.class);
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

		TextInputFormat.setInputPaths(job, new Path(inputDir));
		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);

		System.err.println("output: " + outputDir);

		return succeed ? 0 : 2;		
	}
}
