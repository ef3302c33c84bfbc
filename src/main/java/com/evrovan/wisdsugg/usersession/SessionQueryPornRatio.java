/*
 * Scores each session line by how many of its leading queries appear in a set read from the local
 * file pornQuery.txt. Input lines are a query, a tab, then tab-separated "score query" entries.
 * The mapper computes the matching fraction over at most topK entries and emits it, the field
 * count and the query as the key, with the entry string as the value. The reducer keeps one value
 * per distinct key, so repeated lines collapse. run takes the output directory, the reducer count,
 * then any number of input paths.
 */
package com.evrovan.wisdsugg.usersession;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SessionQueryPornRatio extends Configured implements Tool {

	private static class SessionItem {
		private String query;
		private double score;

		public String getQuery() {
			return query;
		}

		public void setQuery(String query) {
			this.query = query;
		}

		public double getScore() {
			return score;
		}

		public void setScore(double score) {
			this.score = score;
		}
	}

	/**
	 * Parses up to the first 11 tab-separated entries of a line, splitting each at its first space
	 * into a numeric score and the query text after it; for "0.9 abc\t0.5 de" it yields (abc, 0.9)
	 * and (de, 0.5). Each entry must contain a space, since substring(0, -1) throws otherwise.
	 */
	private static List<SessionItem> GetSessionItem(String line) {
		List<SessionItem> items = new ArrayList<SessionItem>();
		String str = line.trim();
		String[] tokens = str.split("\t");
		int topK = 11;
		String token = null;
		double score = 0.0;
		String query = null;
		SessionItem session = null;
		int idx = -1, i = 0;
		for (i = 0; i < tokens.length && i < topK; i++) {
			token = tokens[i];
			idx = token.indexOf(" ");
			score = Double.parseDouble(token.substring(0, idx));
			query = token.substring(idx + 1);
			session = new SessionItem();
			session.setQuery(query);
			session.setScore(score);

			items.add(session);
		}
		return items;
	}

	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private Text keyText = new Text();
		private Text valueText = new Text();
		private int topK=0;
		/**
		 * Static, so it is shared by all mapper instances in a task JVM; setup adds to it and only
		 * its keys are looked up.
		 */
		private static HashMap<String, Integer> pornQueryMap = new HashMap<String, Integer>();

		/**
		 * Takes the text after each entry's first space, or the whole entry if it has none, and
		 * counts hits in pornQueryMap. Entry 0 is checked by the first loop, then entries 1 up to
		 * min(tokens.length, topK) - 1, and the count is divided by that min. With topK 12 and
		 * "0.9 a\t0.5 b\t0.3 c" where only b is listed, len is 3 and the result is 1/3.
		 */
		private float checkRatio(String line) {
			String[] tokens = line.trim().split("\t");
			String token = null;
			String query = null;
			int i = 0, idx, count = 0, len = 0;
			while (i < tokens.length && i < 1) {
				token = tokens[i++];
				idx = token.indexOf(" ");
				if (idx != -1) {
					query = token.substring(idx + 1);
				} else {
					query = token;
				}
				if (pornQueryMap.containsKey(query)) {
					count += 1;
				}
			}
			len = tokens.length;
			if(tokens.length>topK){
				len = topK;
			}
			while (i < len) {
				token = tokens[i++];
				idx = token.indexOf(" ");
				if (idx != -1) {
					query = token.substring(idx + 1);
				} else {
					query = token;
				}
				if (pornQueryMap.containsKey(query)) {
					count += 1;
				}
			}

			return (float) count / len;
		}

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Defaults to 12 when the configuration has no topK entry; the query file is opened by
			// relative name from the task's working directory and read as GBK, one query per line.
			topK = context.getConfiguration().getInt("topK", 12);
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"pornQuery.txt"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			try {
				while ((line = br.readLine()) != null) {
					pornQueryMap.put(line, Integer.parseInt("1"));
				}
			} finally {
				br.close();
			}
			System.out.println("Load pornQuery.txt OK!");
		}

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1)
				return;
			String[] tokens = line.trim().split("\t");
			try {

				// tokens also counts the leading query, so the second key field is one more than
				// the number of entries; a line needs at least one field after the query.
				if (tokens.length > 1) {
					int idx = -1;
					idx = line.indexOf("\t");
					if (idx != -1) {
						String query = line.substring(0, idx);
						String session_str = line.substring(idx + 1);
						float ratio = checkRatio(session_str);
						keyText.set(ratio + "\t" + tokens.length + "\t" + query);
						valueText.set(session_str);

						context.write(keyText, valueText);
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			int i = 0;
			List<String> lst = new ArrayList<String>();
			// only the first value of each key is written
			Iterator<Text> iterator = values.iterator();
			if (iterator.hasNext()) {
				Text val = iterator.next();
				context.write(key, new Text(val.toString()));
			}

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SessionQueryPornRatio(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("UigsSessionFeature");
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SessionQueryPornRatio.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// Every argument after the output directory and reducer count is an input path read with
		// this mapper; the job returns 0 on success and 2 otherwise.
		for (; i < args.length; ++i) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, UigsFormatSourceIdMapper.class);

		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}
}
