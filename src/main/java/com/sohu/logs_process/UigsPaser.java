/*
 * Runs a Hadoop job that selects log records whose vr list contains 30000501 and emits each
 * record's normalised query together with that vr list. The mapper parses each line with UigsItem.
 * run sets no reducer class, so the output is sorted and grouped by the normalised query.
 */
package com.sohu.logs_process;

import java.net.URLDecoder;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsPaser extends Configured implements Tool  {

	// emits the normalized query and vr list of entries whose vr list contains 30000501
	private static class ComputeMapper extends Mapper<Object,Text,Text,Text>{
		/**
		 * Characters that are replaced by a space before runs of spaces are collapsed.
		 */
		public static final String SPACE_PATTERN = "[#/)(=_\\]|\\[>\\\\<\\{\\}、？\"“”\\*:：;；,，~`!\\?]";
		/**
		 * Characters that are deleted outright in the last step, after which all spaces are
		 * removed as well.
		 */
		public static final String SYMBOL_AS_SPACE_PATTERN = "[》%\\+\\-《。\\.]";
		
		public void map(Object key, Text value, Context context) {
			try {
				String line = value.toString();
				UigsItem item = new UigsItem(line);
				// contains is a substring test, so a longer code that includes these digits also
				// matches.
				if (item.vr_list.contains("30000501")) {
					// Decodes the raw query once as UTF-8. For example, Foo%2C+Bar decodes to
					// "Foo, Bar", and the comma becomes a space. The spaces then collapse to "Foo
					// Bar", lowercasing gives "foo bar" and removing spaces gives foobar.
					String keyword = URLDecoder.decode(item.query, "utf8");
					keyword = keyword.replaceAll(SPACE_PATTERN, " ");
					keyword = keyword.replaceAll(" +", " ");
					keyword = keyword.trim();
					keyword = keyword.toLowerCase();
					keyword = keyword.replaceAll(SYMBOL_AS_SPACE_PATTERN, "").replaceAll(" ", "");
					context.write(new Text(keyword), new Text(item.vr_list));
				}
			}
			catch (Exception e) {
				// Malformed lines and decoding errors are printed and then skipped.
				e.printStackTrace();
			}
			
		}
	}

	public static void main(String[] args) throws Exception{
		int ret = ToolRunner.run(new UigsPaser(), args);
		System.exit(ret);		
	}
	
	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf());
		job.setJobName("UigsPaser xw");
		job.setJarByClass(UigsPaser.class);
		
		// With no reducer class set, the default Reducer passes each pair through unchanged,
		// grouped by keyword.
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		// Arguments are args[0] for the input path, args[1] for the output path and args[2] for
		// the reducer count. A missing argument throws ArrayIndexOutOfBoundsException.
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		TextInputFormat.setInputPaths(job, new Path(args[0]));
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
