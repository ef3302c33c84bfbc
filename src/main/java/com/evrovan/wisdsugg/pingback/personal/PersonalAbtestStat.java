/*
 * Runs a MapReduce job that turns tab-separated 17-field pingback lines into per-abtest-id
 * statistics. The mapper keeps lines whose version is in a fixed list, whose abtest id is 0 to 15,
 * whose type is 1, 2 or 6 and whose field 14 is 3 or -1, and keys each one by its abtest id. The
 * reducer sums shows, clicks and errors for all records and for personal-triggered ones, computes
 * ratios and averages, counts distinct users with shows, and writes one line per abtest id.
 */
package com.evrovan.wisdsugg.pingback.personal;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PersonalAbtestStat extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, IntWritable, Text> {
		
		/**
		 * Shared across calls and reused for every write; context.write serializes the current
		 * contents, so overwriting them on the next record is harmless.
		 */
		private static IntWritable keyInt = new IntWritable();
		private static Text        valueText = new Text();
		
		/**
		 * All entries are distinct, so the loop below writes each input line at most once.
		 */
		private static String[] versions = new String[]{"7.0.0.9201", "7.0.0.9162",
		                                                "7.0.0.9420", "7.0.0.9455",
		                                                "7.0.0.9501", "7.0.0.9503",
		                                                "7.0.0.9524", "7.0.0.9543",
		                                                "7.0.0.9535", "7.0.0.9553",
		                                                "7.0.0.9558"};
		
		
		/**
		 * Lines with a wrong field count are logged and dropped; a non-numeric field 1 throws, and
		 * the line is dropped after the stack trace is printed.
		 */
		public void map(Object key, Text value, Context context) {
			String line = value.toString().trim();
			if (line == null || line.length() < 1) {
				return;
			}
			
			try {
				String[] tokens = line.split("\t");
				if (tokens.length != 17) {
					System.out.println("ERROR LINE:###" + line + "###");
					return;
				}
				
				int abtestid = Integer.parseInt(tokens[1]);
				String type = tokens[2];
				
				String version = tokens[13];
				String mw = tokens[14];
				
				for (String v : versions) {
					if (version.equalsIgnoreCase(v) && abtestid >= 0 && abtestid <= 15 && 
						                              (type.equals("1") || type.equals("2") || type.equals("6")) && 
						                              (mw.equalsIgnoreCase("3") || mw.equalsIgnoreCase("-1"))) {
						keyInt.set(abtestid);
						valueText.set(line);
						
						context.write(keyInt, valueText);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}
	
	public static class ComputeReducer extends Reducer<IntWritable, Text, IntWritable, Text> {
		private static Text valueText = new Text();
		/**
		 * Static, so the ten-second progress timer is shared by every reduce call in the task
		 * rather than restarting per key.
		 */
		private static long startTime = System.currentTimeMillis();
		
		/**
		 * Aggregates all lines of one abtest id. Types 1, 2 and 6 count as show, click and error;
		 * the personal counters repeat this only for records whose field 3 parses to 1.
		 */
		protected void reduce(IntWritable key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			long total_show = 0;
			long total_click = 0;
			long total_error = 0;
			long click_pos_sum = 0;
			long input_length_sum = 0;
			
			long personal_total_show = 0;
			long personal_total_click = 0;
			long personal_total_error = 0;
			long personal_click_pos_sum = 0;
			long personal_input_length_sum = 0;
			long history_personal_return_sum = 0;
			long topic_personal_return_sum = 0;
			
			long history_personal_click_sum = 0;
			long topic_personal_click_sum = 0;
			
			String[] tokens = null;
			HashSet<String> set = new HashSet<String>();
			
			// tokens[10] esp, tokens[11] py, tokens[12] asp
			String yyid = null;
			int abtestid = -1;
			int type = -1;
			int triggerPersonal = -1;
			int click_pos = -1;
			int personal_click_type = -1;
			
			String types = "";
			String cl = "";
			String kw = "";
			String skw = "";
			String esp = "";
			String py = "";
			String asp = "";	
			String version = "";
			String mw = "";
			String ip = "";
			String time = "";
			
			for (Text v : values) {
				try {
					// Reports progress once more than ten seconds have passed since the last
					// report, so a long value list for one key is not taken as an idle task.
					long timeInteval = System.currentTimeMillis() - startTime;
					if (timeInteval > 10000) {
						context.progress();
						startTime = System.currentTimeMillis();
						System.out.println("[" + timeInteval + "]\tcontext.progress()");
					}
					
					tokens = v.toString().split("\t");
					if (tokens.length != 17) {
						System.out.println("[Reducer] ERROR VALUE : " + v.toString());
						continue;
					}
					
					yyid      = tokens[0];
					abtestid  = Integer.parseInt(tokens[1]);
					type      = Integer.parseInt(tokens[2]);
			
					try {
						// Reset per record so a blank or '-' field 3 counts the record as not
						// personal instead of inheriting the previous value.
						triggerPersonal = -1;
						if (tokens[3].length() > 0 && !tokens[3].equalsIgnoreCase("-")) {
							triggerPersonal = Integer.parseInt(tokens[3]);
						}
					
						click_pos = Integer.parseInt(tokens[4]);
						personal_click_type = Integer.parseInt(tokens[5]);
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
					
					esp = tokens[10];
					py = tokens[11];
					asp = tokens[12];
					String[]  result_types = tokens[6].split("-");
					
					if (type == 1) {
						total_show++;
					} else if (type == 2) {
						// Only positive positions add to the sum, yet total_click counts every
						// click, so positions 2 and 0 give a sum of 2 and an average of 1.0.
						if (click_pos > 0) {
							click_pos_sum += click_pos;
						}
						
						// Input length is the combined character count of fields 10, 11 and 12:
						// 'ab', 'abc' and '' give 5.
						input_length_sum += (esp+py+asp).length();
						
						total_click++;
					} else if (type == 6) {
						total_error++;
					}
					
					if (triggerPersonal == 1) { /* Trigger Personal */
						if (type == 1) {
							personal_total_show++;
						} else if (type == 2) {
							personal_total_click++;
							
							if (click_pos > 0) {
								personal_click_pos_sum += click_pos;
							} 
							
							personal_input_length_sum += (esp+py+asp).length();
							
						    if (personal_click_type == 5) { /* historical click */
								history_personal_click_sum++;
							} else if (personal_click_type == 6) { /* topic click */
							    topic_personal_click_sum++;
							} 
						    
						    // Field 6 is split on '-' and each 5 or 6 counted, so '5-6-5' adds 2
						    // history returns and 1 topic return; this happens only for personal
						    // clicks.
						    for (int i = 0; i < result_types.length; i++) {
						    	if (result_types[i].equalsIgnoreCase("5")) {
						    	    history_personal_return_sum++;
						    	} else if (result_types[i].equalsIgnoreCase("6")) {
								    topic_personal_return_sum++;
						    	}
						    }		    
						} else if (type == 6) {
							personal_total_error++;
						}
					}
					
					// Distinct users are the distinct field-0 values among show records only.
					if (type == 1) {
					    if (!set.contains(yyid)) {
				            set.add(yyid);  
					    }  
				    } 
					
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
			
			// Each ratio stays 0.0 when its denominator is zero; 3 personal clicks over 12
			// personal shows give 0.25, printed by %f as 0.250000.
			double personal_ctr = 0.0;
			if (personal_total_show > 0) {
				personal_ctr = (double)personal_total_click / (double)personal_total_show;
			}
			
			double all_ctr = 0.0;
			if (total_show > 0) {
				all_ctr = (double)total_click / (double)total_show;
			}
			
			double avg_click_pos = 0.0;
			if (total_click > 0) {
				avg_click_pos = (double)click_pos_sum / (double)total_click;
			}
			
			double avg_input_length = 0.0;
			if (total_click > 0) {
				avg_input_length = (double)input_length_sum / (double)total_click;
			}
			
			double personal_avg_click_pos = 0.0;
			if (personal_total_click > 0) {
				personal_avg_click_pos = (double)personal_click_pos_sum / (double)personal_total_click;
			}
			
			double personal_avg_input_length = 0.0;
			if (personal_total_click > 0) {
				personal_avg_input_length = (double)personal_input_length_sum / (double)personal_total_click;
			}
			
			// TextOutputFormat puts the abtest id and a tab before these 17 fields, giving the 18
			// columns, in the same order, that WritePersonalInfoIntoDatabase loads.
			valueText.set(String.format(
				"%d\t%d\t%d\t%f\t%d\t%d\t%d\t%f\t%d\t%d\t%d\t%d\t%d\t%f\t%f\t%f\t%f", 
				personal_total_click, personal_total_show, personal_total_error, personal_ctr, 
				total_click, total_show, total_error, all_ctr, set.size(),
				history_personal_click_sum, topic_personal_click_sum,
				history_personal_return_sum, topic_personal_return_sum,
				personal_avg_click_pos, personal_avg_input_length,
				avg_click_pos,avg_input_length));
			
			context.write(key, valueText);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new PersonalAbtestStat(), args);
		System.exit(ret);
	}

	/**
	 * Expects input path, output path and reducer count in args[0] to args[2]; fewer arguments
	 * throw before submission. Returns 0 on success and 2 on failure, which main passes to
	 * System.exit.
	 */
	@Override
	public int run(String[] args) throws Exception {
		org.apache.hadoop.conf.Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("PersonalAbtestStat analyst");
		job.setJarByClass(PersonalAbtestStat.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(IntWritable.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(IntWritable.class);
		job.setOutputValueClass(Text.class);
		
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
