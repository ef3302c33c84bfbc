/*
 * Loads daily per-yyid query frequencies from text files into an HBase table. Each input directory
 * named on the command line is added through MultipleInputs with ComputeMapper, which reads type
 * and day from the file path and emits yyid\ttype\tday\tquery with the raw frequency.
 * FirstHashPartitioner keeps every key of a yyid on one reducer. ComputeReducer sums each query's
 * frequencies and buffers up to MAX_QUERY_COUNT queries per yyid, type and day. It writes them as
 * one cell when the group changes or at cleanup, plus a separate too_big cell when the group had
 * that many distinct queries or more.
 */
package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.DateUtil;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ChangsouToHbase extends Configured implements Tool {


	/**
	 * Partitions by the yyid field alone, as the reducer's per-group buffering requires.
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
			// Clearing the sign bit keeps the partition non-negative for negative hash codes.
			return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	private static class ComputeMapper extends
			Mapper<Object, Text, Text, DoubleWritable> {

		private static Text keyText = new Text();
		private static DoubleWritable valueText = new DoubleWritable();
		private static double alpha = 0.1;
		private static double old_alpha = 0.05;

		private String day;
		private String type;


		 @Override  
		  protected void setup(Context context) throws IOException, InterruptedException {  
			day = "";
			type = "";

			super.setup(context);

			String path = null;
			//
			//InputSplit does not have getPath(), below is a workaround
			//
			InputSplit inputSplit = context.getInputSplit();  
			Class< ? extends InputSplit> splitClass = inputSplit.getClass();  
			FileSplit fileSplit = null;
			// MultipleInputs wraps each split in a TaggedInputSplit, matched here by class name,
			// and the underlying FileSplit is obtained by calling its getInputSplit method
			// reflectively.
			if (!splitClass.equals(FileSplit.class)
					&& splitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {  
			   // begin reflection hackery...  
			  
			  try {  
			    Method getInputSplitMethod = splitClass.getDeclaredMethod("getInputSplit");  
			    getInputSplitMethod.setAccessible(true);  
			    fileSplit = (FileSplit) getInputSplitMethod.invoke(inputSplit);  
			  } catch (SecurityException e) {  
				e.printStackTrace();
			} catch (NoSuchMethodException e) {  
				e.printStackTrace();
			} catch (IllegalArgumentException e) {  
				e.printStackTrace();
			} catch (IllegalAccessException e) {  
				e.printStackTrace();
			} catch (InvocationTargetException e) {  
				e.printStackTrace();
			}  
			  
			  
			}  
			 path = fileSplit.getPath().toString();
	        System.err.println("path:"+path);

	        String[] strSplits = path.split("/");
	        // For a file at .../T/X/D/file, day is D (length-2) and type is T (length-4).
	        day = strSplits[strSplits.length - 2];
	        type = strSplits[strSplits.length - 4];

			
		 }
		
		@Override
		public void map(Object key, Text value, Context context) {

			String line = value.toString();
			if (line == null || line.length() < 1) {
				return;
			}

			if (day == null || day.length()==0 || type == null || type.length()==0) {
			    System.err.println("Error: parse hour for path failed:"+((FileSplit)context.getInputSplit()).getPath());
				return;
				
			}
			int days = DateUtil.daysBeforeToday(day) - 1;
			
			String[] tokens = line.trim().split("\t");
			// Only lines with exactly three tab fields (yyid, query, freq) are used.
			if (tokens.length != 3)
				return;
			
			try {
				String yyid = tokens[0];
				String query = QueryNormalizer.normalizeQuery(tokens[1]);
				// Key layout yyid\ttype\tday\tquery.
				String yyid_query = yyid+ "\t"+type+"\t"+day+ "\t"+query;
				double freq = Double.parseDouble(tokens[2]);
				
				double freqDecayed = 0;
				// No decay is applied; the emitted value equals the parsed frequency.
				freqDecayed = freq;
				
				keyText.set(yyid_query);

				valueText.set(freqDecayed);
				context.write(keyText, valueText);

			} catch (Exception e) {
				// A parse or normalizer failure drops only this line.
				e.printStackTrace(System.out);
			}
		
		}
	}

	public static class ComputeReducer extends
			TableReducer<Text, DoubleWritable, NullWritable> {


		public int MAX_QUERY_LEN = 20;
		/**
		 * Largest number of distinct queries stored per group; query_count keeps counting past it.
		 */
		public int MAX_QUERY_COUNT = 300;

		public int MIN_VALUE = 0;
		

		private String last_key = "";
		HashMap<String, Double> map = new HashMap<String, Double>();

		/**
		 * Distinct queries seen in the current group, including those not stored once the cap is
		 * reached.
		 */
		int query_count;
		
		protected void setup(Context context) throws IOException, InterruptedException
		{
			// Resets all group state at the start of each reduce task.
			map.clear();
			
			try {
				last_key = "";
				query_count = 0;
				
				 Configuration conf = context.getConfiguration(); 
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
            String day = items[i++];
            String query = items[i++];;
			
			query = query.trim();

			yyid = yyid.trim();
			// Keys whose trimmed yyid is not 32 characters long are dropped before any group state
			// changes.
			if (yyid.length() != 32)
				return;
			
			if (yyid.equals("00000000000000000000000000000000")) {
				return;
			}
			String key_str = yyid+ "\t"+type+"\t"+day;

			
			// A different yyid, type or day ends the previous group, which is written and then
			// reset, including its query count.
			if (last_key.length() > 0 && !last_key.equals(key_str)) {
				output(context);
				// Incremented once for each flush caused by a group change; the final flush in
				// cleanup is not counted.
				context.getCounter("STAT", "bad_yyid").increment(1);
			    
				map.clear();
				query_count = 0;
			}

			for (DoubleWritable v : values) {
				try {
					freq = v.get();
				} catch (Exception e) {
					e.printStackTrace(System.out);
					freq = 0;
				}
				// A plain sum here: values 3, 4 and 5 give 12.
				freq_sum += freq;
			}

			
			
				last_key = yyid+"\t"+type+"\t"+day;
				// Queries already present keep accumulating even at the cap; new queries beyond
				// MAX_QUERY_COUNT are counted but not stored.
				if (map.containsKey(query)) {
            		double total = map.get(query);
            		total += freq_sum;
            		map.remove(query);
            		map.put(query, total);
            	} else {
            		query_count++;
            		if (map.size() < MAX_QUERY_COUNT) {
                		map.put(query, freq_sum);
            		}
            	}


		}

		private void output(Context context) throws IOException, InterruptedException {
			Iterator<String> iterator1 = map.keySet().iterator();

			String[] items = last_key.toString().split("\t");
			// An empty last_key splits into one field, so a reducer that buffered nothing writes
			// nothing at cleanup.
			if (items.length != 3)
				return;
			int i=0;
			String yyid = items[i++];
			String type = items[i++];
			String day = items[i++];
			
			String column_name = type+"\t"+day;
			
			StringBuffer words= new StringBuffer();
			
			// With 300 or more distinct queries (exactly 300 included), an extra cell
			// too_big\ttype\tday holds the count as decimal text, and the regular cell below is
			// still written with the stored entries.
			if (query_count>=MAX_QUERY_COUNT) {
                Put putrow = new Put(yyid.getBytes());
                
    			StringBuffer   sb   =   new   StringBuffer();   
    			sb.append("too_big"+"\t"+column_name);
    			
                putrow.addColumn("at".getBytes(),
                		sb.toString().getBytes(), ((Integer)query_count).toString().getBytes());
				try {
				    context.write(NullWritable.get(), putrow);
				    System.err.println("yyid is too many word");
				    context.getCounter("STAT", "hbase_yyid").increment(1);
				}  catch (IOException e) {
					throw e;
				} catch (InterruptedException e) {
					throw e;
				}
				
			}
			while(iterator1.hasNext()) {

				String q = iterator1.next();  

				// Each entry is query\001score followed by a tab, and trim removes the final tab:
				// a->2.0 and b->1.0 give a\0012.0\tb\0011.0, in HashMap order.
				words.append(q + "\001" + map.get(q)).append("\t");
              
				  
            }
			
			
			try {
                Put putrow = new Put(yyid.getBytes());
				putrow.addColumn("at".getBytes(), column_name.getBytes(),
						words.toString().trim().getBytes());
				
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
		int ret = ToolRunner.run(new ChangsouToHbase(), args);
		System.exit(ret);
	}

	/**
	 * Collects the existing directories inputdir/yyyyMM/yyyyMMdd for the 91 days before today,
	 * starting with yesterday because the date is stepped back before formatting; each day
	 * directory itself is added, not a glob.
	 */
	public static Path[] getFileList(String inputdir, Configuration conf) {

		

		List<Path> pathes = new ArrayList<Path>();
		
		
		try {
			FileSystem fs = FileSystem.get(conf);

		       
		       Date myDate = new Date();
		       

		   
		       for (int i = 0; i < 91; i++) {
			

					long myTime = (myDate.getTime() / 1000) - 60 * 60 * 24;
					myDate.setTime(myTime * 1000);
					
					SimpleDateFormat myFormatter = new SimpleDateFormat(
							"yyyyMMdd");
					String day = myFormatter.format(myDate);
					
					myFormatter = new SimpleDateFormat(
							"yyyyMM");
					String month = myFormatter.format(myDate);
					
					Path path = new Path(inputdir+"/"+month+"/"+day);
					if (fs.exists(path)) {
				            
						pathes.add(path);
						System.out.println(path.toString());
					}
					else{
						System.out.println(path.toString()+": doesn't exist:");;
					}
					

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
		// Arguments are the output table, the reducer count, then the input paths.
		String outputTable = args[i++];
        Job job = new Job(conf);
        
		int reduceNum = Integer.parseInt(args[i++]);
		job.setNumReduceTasks(reduceNum);
        
		
		job.setJobName("changsou to hbase");
		job.setJarByClass(ChangsouToHbase.class);
		
		job.setPartitionerClass(FirstHashPartitioner.class);

		
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(DoubleWritable.class);

        
		List<Path> all_paths = new ArrayList<Path>();
        // Each argument from index 2 on is an input path read with TextInputFormat and
        // ComputeMapper. MultipleInputs installs its own delegating mapper, which is why there is
        // no setMapperClass call and why setup unwraps a TaggedInputSplit.
        for (i=2;i<args.length;i++) {
		
        	MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
        	
		}
        
        // Installs ComputeReducer and HBase table output for outputTable.
        TableMapReduceUtil.initTableReducerJob(outputTable, ComputeReducer.class, job);
		
		boolean succeed = job.waitForCompletion(true);
	    
		System.err.println("output: "+outputTable);
		
		// Exit code 2 signals a failed job.
		return succeed ? 0: 2;
	}


}
