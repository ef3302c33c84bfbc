/*
 * Runs a MapReduce job that scores session lines with a ClassifyMain model and keeps those the
 * model places in class 1. The mapper builds a space-joined feature string from the first field
 * and from the text after the first space of the fields that follow. It asks classifyPro for two
 * probabilities and writes, as the key, a tab-joined record of both probabilities, the feature,
 * the field count and the raw line, with an empty value. The reducer writes each distinct key
 * once.
 */
package com.evrovan.wisdsugg.usersession;

import com.evrovan.lingxi.classify.ClassifyMain;

import java.io.IOException;
import java.util.ArrayList;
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

public class PornDetect extends Configured implements Tool {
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
	 * Parses up to the first 11 tab-separated fields, each read as a number, one space, then query
	 * text; a field with no space makes substring(0, -1) throw.
	 */
	private static List<SessionItem> GetSessionItem(String line)
	{
		List<SessionItem> items = new ArrayList<>();
		String[] tokens = line.trim().split("\t");
		String token = null;
		double score = 0;
		String query = null;
		SessionItem session = null;
		int idx = -1;
		int i;
		for(i = 0; i < tokens.length&&i<11;i++)
		{
			token = tokens[i];
			idx = token.indexOf(" ");
			score  = Double.parseDouble(token.substring(0,idx));
			query = token.substring(idx+1);
			session = new SessionItem();
			session.setQuery(query);
			session.setScore(score);
			items.add(session);
		}
		
		
		return items;
	}
	/**
	 * Joins with tabs the query part of up to the first 11 fields: the text after each field's
	 * first space, or the whole field when it has none.
	 */
	private static String GeFeature(String line)
	{
		String[] tokens = line.trim().split("\t");
		StringBuffer sb = new StringBuffer();
		String token = null;
		String query = null;
		int idx = -1;
		int i =0;{
			
			token = tokens[i++];
			idx = token.indexOf(" ");
			if(idx != -1)
				query = token.substring(idx+1);
			else
				query = token;
			sb.append(query);
		}
		for(; i < tokens.length&&i<11;i++)
		{
			token = tokens[i];
			idx = token.indexOf(" ");
			query = token.substring(idx+1);
			sb.append("\t").append(query);
		}
		return sb.toString();
	}
	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private  static Text valueText = new Text();

		/**
		 * Built once per task in setup; map relies on it being loaded.
		 */
		ClassifyMain classifyMain = null;
		@Override
		protected void setup(Context context)
                throws IOException, InterruptedException {
			// Reads the model path and feature bounds from the job configuration, defaulting to
			// "model", 12 and 5.
			String model_path = context.getConfiguration().get("model_path","model");
			topK = context.getConfiguration().getInt("topK", 12);
			minK = context.getConfiguration().getInt("minK", 5);
			classifyMain = new ClassifyMain(model_path);
			System.out.println("load model...."+classifyMain.getCategoryList().size());

        }
		/**
		 * These initializers run when the mapper is constructed, before setup, so the values read
		 * in setup are the ones map sees.
		 */
		private int topK=0;
		private int minK=0;
		/**
		 * Returns an empty string when fewer than minK fields follow the first. The first field is
		 * kept whole; of the fields from index 1 up to but not including len, only those holding a
		 * space add their text after it. Example: 9 fields give len 8, so fields 1 to 7 are used
		 * and the last is left out; 20 fields with topK 12 give len 13, so fields 1 to 12 are
		 * used.
		 */
		private String getFeature(String line)
		{
			StringBuffer sb = new StringBuffer();
			String[] tokens = line.trim().split("\t");
			int len = tokens.length-1;
			if(len < minK)
				return "";
			if(len > topK)
				len = topK+1;
			int i = 0;
			String query =null;
			{
				query = tokens[i++];
				sb.append(query);
			}
			for(; i < len;i++)
			{
				String token = tokens[i];
				int idx = token.indexOf(" ");
				if(idx != -1)
				{
					query = token.substring(idx+1);
					sb.append(" ").append(query);
				}
				
			}
			return sb.toString();
		}
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if(line == null||line.length()<1)
				return;
			String[] tokens = line.trim().split("\t");
			StringBuffer sb = new StringBuffer();
			String feature = getFeature(line);
			// Drops lines whose feature is empty or shorter than 10 characters, which includes
			// every line rejected by the minK check.
			if(feature.length() < 10)
				return;
			double[] pro = classifyMain.classifyPro(feature);
			// Both tests are evaluated; a line passes only when class 1 beats class 0 and exceeds
			// 0.6, e.g. {0.3, 0.7} passes and {0.45, 0.55} does not.
			if(pro[1] > pro[0] & pro[1] > 0.6)
			{
				// tokens.length counts the fields of the trimmed line, including the first.
				sb.append(pro[0]).append("\t").append(pro[1]).append("\t").append(feature).append("\t").append(tokens.length).append("\t").append(line);
				keyText.set(sb.toString());
				try {
					// Write failures are printed and the record is skipped rather than failing the
					// task.
					context.write(keyText, new Text(""));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}




	public static class UigsFormatSourceIdReducer 
	extends Reducer<Text, Text, Text, Text> {
		protected void setup(Context context) throws IOException,
		InterruptedException {
			
		}
		protected void reduce(Text key, Iterable<Text> values,Context context)
		throws IOException, InterruptedException {
			int i = 0;
			List<SessionItem> sessionItemList = new ArrayList<>();
			for (Text val : values) {
				// Only the first value is used, so identical records from the mappers collapse to
				// one output line; the values are empty, so GeFeature returns an empty string.
				context.write(key, new Text( GeFeature(val.toString())));
				break;
			}

		}
	}


	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new PornDetect(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("Porn Detect");

		// Arguments are the output directory, the reducer count, then one or more input paths,
		// each read with the mapper above.
		int i = 0;
		String outputDir = args[i++];

		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(PornDetect.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, UigsFormatSourceIdMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);

		// Exit code 2 signals a failed job.
		return (succeed ? 0 : 2);
	}

}
