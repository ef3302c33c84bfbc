/*
 * Tags each non-blank input line with its source and reports, for each distinct line, whether it
 * came from the suggestion data, the personal query data, or both. The mapper picks the tag from
 * the input file path, decoding suggestion lines from GBK first. The reducer folds all tags for
 * one line into a single label. run takes two input paths, an output path and a reducer count from
 * the command line.
 */
package com.evrovan.wisdsugg.tmp;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergePersonalAndSugg extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {

		/**
		 * Decodes only the first getLength() bytes, because the Text backing array can be longer
		 * than its content; the decoded string is wrapped in a new Text.
		 */
		public static Text transformTextToUTF8(Text text, String encoding) {
			String value = null;
			try {
				value = new String(text.getBytes(), 0, text.getLength(), encoding);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			return new Text(value);
		}

		public void map(Object key, Text value, Context context) {
			try {
				FileSplit fs = (FileSplit) context.getInputSplit();
				Path input = fs.getPath();
				Text newText=null;
				// The source is chosen by substring of the full path, so a path containing
				// "sugg_data" is tagged sugg even if it also contains "personal_querys"; files
				// matching neither are skipped.
				if (input.toString().contains("sugg_data")) {
					newText = transformTextToUTF8(value, "GBK");
					String line = newText.toString().trim();
					if (line == null || line.length() < 1) {
						return;
					}
					context.write(new Text(line), new Text("sugg"));
				} else if(input.toString().contains("personal_querys")){
					String line = value.toString().trim();
					if (line == null || line.length() < 1) {
						return;
					}
					context.write(new Text(line), new Text("personal"));
				}else{
					return;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			boolean isSugg=false;
			boolean isPersonal=false;
			
			// A line seen several times from one source still gets that single label; only a mix
			// of both tags yields "both".
			for (Text type : values) {
				if ( type.toString().trim().equalsIgnoreCase("sugg")) {
					isSugg = true;
				} else if (type.toString().trim().equalsIgnoreCase("personal")) {
					isPersonal = true;
				}
			}
			if (isSugg&&isPersonal) {
				context.write(key, new Text("both"));
			} else if(isSugg){
				context.write(key, new Text("sugg"));
			}
			else if(isPersonal){
				context.write(key, new Text("personal"));
			}
		}

	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new MergePersonalAndSugg(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf());
		job.setJobName("MergePersonalAndSugg builder");
		job.setJarByClass(MergePersonalAndSugg.class);

		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		// args[0] and args[1] are both inputs and may come in either order, since tags come from
		// the file path; args[2] is the output and args[3] the reducer count, parsed before the
		// job is submitted.
		int reduceNum=Integer.parseInt(args[3]);
		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		TextInputFormat.setInputPaths(job, new Path(args[0]),new Path(args[1]));
		TextOutputFormat.setOutputPath(job, new Path(args[2]));
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
