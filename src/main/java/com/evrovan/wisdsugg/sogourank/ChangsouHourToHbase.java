/*
 * Loads hourly per-yyid query frequencies from text files into an HBase table. run gathers input
 * directories for the last three days with getFileList. ComputeMapper turns each
 * "yyid\tquery\tfreq" line into the key yyid\ttype\thour\tquery, taking type and hour from the
 * file path, and its value is the frequency plus a recency bonus. FirstHashPartitioner sends every
 * key of one yyid to the same reducer. ComputeReducer collects the queries of each yyid, type and
 * hour into one cell, keeping the current group in last_key and map between reduce calls, so it
 * relies on sorted key order and on cleanup to write the final group.
 */
package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.DateUtil;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ChangsouHourToHbase extends Configured implements Tool {


	/**
	 * Routes on the first tab field only, the yyid, so every type, hour and query of one yyid
	 * reaches the same reducer, which the reducer's group buffering needs.
	 */
	public static class FirstHashPartitioner extends
			Partitioner<Text, Object> {

		@Override
		public int getPartition(Text key, Object val,
				int numPartitions) {
			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String first = "";
			if (splits.length > 0) {
				first = splits[0];
			}
			// Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still
			// gives a partition in 0..numPartitions-1.
			return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, DoubleWritable> {

		/**
		 * Static and reused for every record; context.write serializes their current contents, so
		 * they are overwritten on each map call rather than reallocated.
		 */
		private static Text keyText = new Text();
		private static DoubleWritable valueText = new DoubleWritable();
		private static double alpha = 0.5;
		private String hour;
		private String type;


		 @Override  
		  protected void setup(Context context) throws IOException, InterruptedException {  
			hour = "";
			type = "";

			super.setup(context);

		   // The cast holds for the TextInputFormat inputs that run configures.
		   FileSplit  fs=(FileSplit) context.getInputSplit();
	        Path path=fs.getPath();
	        String str = path.toString();
	        
	        String[] strSplits = str.split("/");
	        // For inputdir/yyyyMM/yyyyMMdd/SUB/file, as getFileList globs it, length-2 is SUB
	        // (used as the hour) and length-5 is the last segment of inputdir (used as the type).
	        hour = strSplits[strSplits.length - 2];
	        type = strSplits[strSplits.length - 5];

			
		 }
		
		@Override
		public void map(Object key, Text value, Context context) {

			String line = value.toString();
			if (line == null || line.length() < 1) {
				return;
			}

			// If either path segment came out empty, every line of this split is dropped with an
			// error message.
			if (hour == null || hour.length()==0 || type == null || type.length()==0) {
			    System.err.println("Error: parse hour for path failed:"+((FileSplit)context.getInputSplit()).getPath());
				return;
				
			}
			// Age of the hour segment from DateUtil.hoursBeforeNow, less one; it feeds the recency
			// bonus below.
			int hours = DateUtil.hoursBeforeNow(hour) - 1;
			
			String[] tokens = line.trim().split("\t");
			// Only lines with exactly three tab fields (yyid, query, freq) are used; others are
			// dropped silently.
			if (tokens.length != 3)
				return;
			
			try {
				String query = QueryNormalizer.normalizeQuery(tokens[1]);
				String yyid_query = tokens[0]+ "\t"+type+"\t"+hour+ "\t"+query;
				double freq = Double.parseDouble(tokens[2]);
				// Adds 10 for each hour short of 100: with freq 5 and hours 3 the value is 5 +
				// 97*10 = 975, and past 100 hours the bonus turns negative.
				double freqDecayed = freq + (100-hours)*10;
				keyText.set(yyid_query);

				valueText.set(freqDecayed);
				context.write(keyText, valueText);

			} catch (Exception e) {
				// Any failure, such as a non-numeric freq field, drops only this line after
				// printing the trace to stdout.
				e.printStackTrace(System.out);
			}
		
		}
	}

	public static class ComputeReducer extends
			TableReducer<Text, DoubleWritable, NullWritable> {


		/**
		 * Both limits are overridden in setup, but only by positive values of min_query_len and
		 * min_value.
		 */
		public int MAX_QUERY_LEN = 20;
		public int MIN_VALUE = 0;
		

		/**
		 * yyid\ttype\thour of the group now buffered in map; it stays empty until the first valid
		 * key.
		 */
		private String last_key = "";
		/**
		 * Queries of the current group mapped to their accumulated score, capped at 1000 entries
		 * by reduce.
		 */
		HashMap<String, Double> map = new HashMap<String, Double>();

		
		protected void setup(Context context) throws IOException, InterruptedException
		{
			
			try {
				 Configuration conf = context.getConfiguration(); 
			     // Zero, negative or unset settings leave the defaults in place.
			     int min_value = conf.getInt("min_value", 0);
			     if (min_value > 0)
			    	 MIN_VALUE = min_value;
			     
			     int min_query_len = conf.getInt("min_query_len", 0);
			     if (min_query_len > 0)
			    	 MAX_QUERY_LEN = min_query_len;
			     
			     
			     
			} catch (Exception e) {
				e.printStackTrace();
			}

			
		}
		
		/**
		 * All keys for one yyid, type and hour arrive consecutively in sorted order, so queries are
		 * buffered in map until that group changes and then flushed.
		 */
		protected void reduce(Text key, Iterable<DoubleWritable> values,
				Context context) throws IOException, InterruptedException {
			
			double freq_sum = 0;
			int count = 0;

			double freq = 0;
			
			String[] items = key.toString().split("\t");
			if (items.length != 4)
				return;
			int i=0;
			String yyid = items[i++];
			String type = items[i++];
			String hour = items[i++];
			String query = items[i++];;
			
			query = query.trim();
			yyid = yyid.trim();
			// Keys whose trimmed yyid is not 32 characters long are dropped before any group state
			// is touched.
			if (yyid.length() != 32)
				return;
			
			// A different group means the previous one is complete, so it is written and the
			// buffer emptied before this key's query is added.
			if (last_key.length() > 0 && !last_key.equals(yyid+"\t"+type+"\t"+hour)) {
				output(context);
				map.clear();
			}

			for (DoubleWritable v : values) {
				try {
					freq = v.get();
				} catch (Exception e) {
					e.printStackTrace();
					freq = 0;
				}
				
				// This is not a plain sum. For values 975, 980, 970 it gives 975 (0 is not above
				// 975, so 975+0), then 981 (975 is not above 980, so 980+1), then 982 (981 is
				// above 970, so +1).
				freq_sum = freq_sum > freq ? (freq_sum + 1) : (freq + count);
				count++;
			}

				
				// Set only after the flush check, so that the comparison above sees the previous
				// group.
				last_key = yyid+"\t"+type+"\t"+hour;

                // The cap is checked before both branches, so once map holds 1000 queries even
                // queries already present stop accumulating.
                if (map.size() < 1000) {
                	if (map.containsKey(query)) {
                		// Reached when keys that differ only in surrounding whitespace trim to the
                		// same yyid and query.
                		double total = map.get(query);
                		total += freq_sum;
                		map.remove(query);
                		map.put(query, total);
                	} else {
                		map.put(query, freq_sum);
                	}

                }


		}

		/**
		 * Writes one Put to row yyid, family "at", qualifier "type\thour", value the buffered
		 * queries as "query\tfreq" entries joined by tabs.
		 */
		private void output(Context context) throws IOException, InterruptedException {
			Iterator<String> iterator1 = map.keySet().iterator();

			String[] items = last_key.toString().split("\t");
			// When no group is buffered, last_key is empty and splits into one field, so nothing
			// is written; this covers cleanup on a reducer that got no valid key.
			if (items.length != 3)
				return;
			int i=0;
			String yyid = items[i++];
			String type = items[i++];
			String hour = items[i++];
			
			String column_name = type+"\t"+hour;
			StringBuffer words = new StringBuffer();
			
			while(iterator1.hasNext()) {

				String q = iterator1.next();  
                
                // Entries follow HashMap iteration order, which is not fixed.
                if (words.length() > 0)
                	words.append("\t");
                words.append(q + "\t" + map.get(q));
			}
			// String.getBytes encodes row key, qualifier and value in the platform default
			// charset.
			Put putrow = new Put(yyid.getBytes());
			putrow.addColumn("at".getBytes(), column_name.getBytes(),
					words.toString().getBytes());

			try {
			    context.write(NullWritable.get(), putrow);
			    
			} catch (IOException e) {
				throw e;
			} catch (InterruptedException e) {
				throw e;
			}
		}

		
		protected void cleanup(Context context) throws IOException, InterruptedException
		{
			// The last group is never followed by a different key, so it is flushed here.
			output(context);
		}
	}
	

	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new ChangsouHourToHbase(), args);
		System.exit(ret);
	}

	public static Path[] getFileList(String inputdir, Configuration conf) {

		

		List<Path> pathes = new ArrayList<Path>();
		
		
		try {
			FileSystem fs = FileSystem.get(conf);

		       
		       Date myDate = new Date();
		       

		   
		       for (int i = 0; i < 3; i++) {
					SimpleDateFormat myFormatter = new SimpleDateFormat(
							"yyyyMMdd");
					String day = myFormatter.format(myDate);
					
					myFormatter = new SimpleDateFormat(
							"yyyyMM");
					String month = myFormatter.format(myDate);
					
					Path path = new Path(inputdir+"/"+month+"/"+day);
					if (fs.exists(path)) {
				            
						Path subPathes = new Path(inputdir+"/"+month+"/"+day+"/*/");
						pathes.add(subPathes);
						System.out.println(subPathes.toString());
					}
					else{
						System.out.println(path.toString()+": doesn't exist:");;
					}
					

					// Steps back exactly 86400 seconds, truncated to whole seconds.
					long myTime = (myDate.getTime() / 1000) - 60 * 60 * 24;
					myDate.setTime(myTime * 1000);

				} 


		} catch (Exception e) {
			// On a filesystem error, the paths gathered so far are returned.
			e.printStackTrace();
		}

        return pathes.toArray(new Path[pathes.size()]);
	}

	public int run(String[] args) throws Exception {

		Configuration conf = getConf();
		int i = 0;
		// Arguments are the output table, the reducer count, then one or more input base
		// directories.
		String outputTable = args[i++];
        Job job = new Job(conf);
        
		int reduceNum = Integer.parseInt(args[i++]);
		job.setNumReduceTasks(reduceNum);
        
		
		job.setJobName("changsou to hbase");
		job.setJarByClass(ChangsouHourToHbase.class);
		
		job.setPartitionerClass(FirstHashPartitioner.class);

		
		job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(DoubleWritable.class);

        
		List<Path> all_paths = new ArrayList<Path>();
        while (i < args.length) {
			Path[] paths = getFileList(args[i++],conf);
			for (Path p : paths) {
				System.out.println(p.toUri().getPath());
				all_paths.add(p);
			}
			// Called after each directory with the accumulated list, so the last call sets every
			// collected path.
			TextInputFormat.setInputPaths(job,all_paths.toArray(new Path[all_paths.size()]));
		}
        // Installs ComputeReducer and HBase table output for outputTable.
        TableMapReduceUtil.initTableReducerJob(outputTable, ComputeReducer.class, job);
		
		boolean succeed = job.waitForCompletion(true);
	    
		System.err.println("output: "+outputTable);
		
		// Exit code 2 signals a failed job.
		return succeed ? 0: 2;
	}


}
