/*
 * Turns lines of id, date and URL into a weighted list of the queries linked to each id's URLs. In
 * setup, each mapper loads two local GBK files: a set of blocked URLs and a URL-to-query table.
 * For every line whose URL is in the table and not blocked, the mapper emits the id as key and the
 * query as value. The reducer counts each id's queries, sorts them by count and writes the number
 * of distinct queries, followed by each query with a weight derived from its count.
 */
package com.evrovan.wisdsugg.userrank;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class YyidUrlQuery extends Configured implements Tool {
	private static class BaseMapper extends
	Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		/**
		 * Filled once per mapper in setup and only read in map; blockMap uses just its keys.
		 */
		private HashMap<String, String> blockMap = new HashMap<String, String>();
		private HashMap<String, String> urlQueryMap = new HashMap<String, String>();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			InputStreamReader isr = null;
			BufferedReader br = null;
			String line = null;
			try {
				// The relative path opens the file from the task's working directory; each whole
				// line, untrimmed, is one blocked URL.
				isr = new InputStreamReader(new FileInputStream("blockurls"),
						"gbk");
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
				    blockMap.put(line, "1");
				}
			} catch (UnsupportedEncodingException e) {
				// A missing or unreadable file fails the task.
				throw e;
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}
			System.out.println("Load blockurls size=" + blockMap.size());

			try {
				isr = new InputStreamReader(new FileInputStream("url_query"),
						"gbk");
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					// Only the first two fields are used, and a repeated URL keeps the query from
					// its last line.
					String[] arr = line.split("\t");
					if (arr.length >= 2) {
						urlQueryMap.put(arr[0], arr[1]);
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw e;
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}
			System.out.println("Load url_query size=" + urlQueryMap.size());
		}

		@Override
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (null == line || line.length() < 1) {
				return;
			}

			// The first three fields are id, date and URL; extra fields are ignored.
			String[] tokens = line.trim().split("\t");
			if (tokens.length < 3) {
				return;
			}
			int i = 0;
			String yyid = tokens[i++];
			String date = tokens[i++];
			String url = tokens[i++];
			if (blockMap.containsKey(url)) {
				return;
			}
			// URLs with no query in the table produce nothing, and neither do blocked URLs, even
			// when they are in the table.
			if (!urlQueryMap.containsKey(url)) {
				return;
			}
			String query = urlQueryMap.get(url);

			try {
				keyText.set(yyid);
				valueText.set(query);
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(line);
			}
			return;
		}
	}

	/**
	 * Joins the map's keys with tabs and drops the counts; the order follows HashMap iteration,
	 * not insertion or value, and an empty map yields an empty string.
	 */
	public static String Map2Str(HashMap<String, Integer> map) {
		StringBuffer sb = new StringBuffer();
		int i = 0;

		// 将map里的内容放到key中去,通过迭代器
		Set<String> key = map.keySet();
		for (Iterator<String> it = key.iterator(); it.hasNext();) {
			if (i == 0) {
				sb.append(it.next());
			} else {
				sb.append("\t").append(it.next());
			}
			i++;
		}
		return sb.toString();
	}

	public static class BaseReducer extends Reducer<Text, Text, Text, Text> {
		/**
		 * Caps the distinct queries counted per id. The check runs after each insert, so counting
		 * stops once a 1001st distinct query is added, and the remaining values for that id are
		 * not read.
		 */
		private static int MAX_QUERY = 1000;
		/**
		 * The 0x01 character placed between a query and its weight in the output.
		 */
		private static char[] split_char = { 0x01 };
		private static String SPLIT = new String(split_char);

		protected void setup(Context context) throws IOException,
				InterruptedException {
		}

		class QueryCount {
			String query;
			int count;
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			HashMap<String, Integer> query_map = new HashMap<String, Integer>();
			for (Text v : values) {
				String query = v.toString();
				if (query_map.containsKey(query) == false) {
					query_map.put(query, 1);
				} else {
					int count = query_map.get(query);
					count ++;
					query_map.put(query, count);
				}
				if(query_map.size() > MAX_QUERY) {
					break;
				}
			}
			
			ArrayList<QueryCount> query_list = new ArrayList<QueryCount>();
			Set<String> key_set = query_map.keySet();
			for (Iterator<String> key_it = key_set.iterator(); key_it.hasNext();) {
				String query = key_it.next();
				int count = query_map.get(query);
				QueryCount qc = new QueryCount();
				qc.query = query;
				qc.count = count;
				query_list.add(qc);
			}
			
			// Sorts by count descending; Collections.sort is stable, so equal counts keep the
			// HashMap iteration order.
			Collections.sort(query_list, new Comparator<QueryCount>(){
				@Override
				public int compare(QueryCount qc1, QueryCount qc2) {
					return (qc2.count - qc1.count);
				}
			});
			
			StringBuffer sb = new StringBuffer();
			// The line starts with the number of distinct queries. For example, values q1, q2, q1
			// give 2, tab, q1, 0x01, 120, tab, q2, 0x01, 110.
			sb.append(query_list.size());
			for(int i=0; i<query_list.size(); ++i) {
				QueryCount qc = query_list.get(i);
				// Weight is 100 plus 10 per occurrence: a count of 1 gives 110, a count of 5 gives 150.
				int weight = 100 + qc.count * 10;
				// append(char[]) adds the 0x01 character itself, not an array description.
				sb.append("\t").append(qc.query).append(split_char).append(weight);
			}
			context.write(key, new Text(sb.toString()));
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new YyidUrlQuery(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("YyidUrlQuery");

		int i = 0;
		// Arguments are the output directory, the reducer count, then the input paths.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(YyidUrlQuery.class);
		// Map

		// Will set mapper in MultipleInput
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(BaseReducer.class);
		// Reduce
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);

		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// This later call replaces the TextOutputFormat set just above, so the output is written
		// by GBKOutputFormat.
		job.setOutputFormatClass(GBKOutputFormat.class);

		for (; i < args.length; i++) {
			// Each path gets BaseMapper through a delegating input format and mapper, which
			// replace the input format set above.
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, BaseMapper.class);
		}

		// Sets the job's output directory through the static helper inherited from
		// FileOutputFormat.
		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);

		System.err.println("output: " + outputDir);

		return (succeed ? 0 : 2);
	}
}
