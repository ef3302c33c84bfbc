/*
 * Assigns each query a global numeric id and rewrites user rows to carry that id in place of the
 * query text. QueryIdMapper turns per-file ids into global ones by adding an offset, found from a
 * count file named by the query_count setting and the trailing number in its split's file name.
 * Both mappers tag the query key with 0 or 1. FormatPartitioner hashes only the query part, so
 * both tags of a query meet in one reducer, where byte order puts the tag-0 key first.
 * ComputeReducer keeps the previous query and its id across reduce calls and writes yyid, id and
 * count for tag-1 rows.
 */
package com.evrovan.wisdsugg.utilapps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Joins user rows to query ids. The first input (QueryIdMapper) gives each query an id under key
 * "query\t0". The other inputs (ComputeMapper) emit user rows under "query\t1". The reducer
 * carries the id from the tag-0 key to the tag-1 key of the same query.
 */
public class FormatQueryALS extends Configured implements Tool {
	/**
	 * Separates the query from the tag in map output keys; both mappers, the partitioner and the
	 * reducer split on it.
	 */
	private static String SPLIT = "\t";
	private static String GROUP_NAME = "NOTICE";
	private static String NO_ID_COUNT_NAME = "invalid_count";
	private static String DUP_ID_COUNT_NAME = "dup_id_invalid_count";
	
	/**
	 * Accepts only rows of exactly three tab-separated fields, yyid, query and count, and drops
	 * rows with an empty query; e.g. "u1\tfoo\t4" becomes key "foo\t1" with value "u1\t4".
	 */
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		@Override
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line, yyid, query, count;
			line = value.toString();
			if (line == null) {
				return;
			}
			if (line.equals("")) {
				return;
			}
			String[] items = line.split("\t");
			if (items.length != 3) {
				return;
			}
			yyid = items[0].trim();
			query = items[1].trim();
			count = items[2].trim();
			
			if (query.length() > 0) {
				keyText.set(query + FormatQueryALS.SPLIT + "1");
				valueText.set(yyid + "\t" + count);
				context.write(keyText, valueText);
			}
		}
	}
	
	/**
	 * Partitions on the text before the first tab, so "foo\t0" and "foo\t1" reach the same reducer
	 * even though they are different keys. Hashing the whole key could send them to different
	 * reducers.
	 */
	public static class FormatPartitioner extends Partitioner<Text, Object> {
        @Override
        public int getPartition(Text key, Object val, int numPartitions) {
        	String line = key.toString();
        	int idx = line.indexOf(FormatQueryALS.SPLIT);
        	String new_key = null;
        	if (idx != -1) {
        		new_key = line.substring(0, idx);
        	}
        	HashPartitioner<Text, Text> p = new HashPartitioner<Text, Text>();
            return p.getPartition(new Text(new_key), new Text(), numPartitions);
        }
    }
	
	private static class QueryIdMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		/**
		 * Offset added to every id this task reads; setup sets it once from the split's file name.
		 */
		private int base_count = 0;
        
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// query_count must name a file readable on the task's local file system, holding one
			// integer per line.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("query_count")), Charset.forName("GBK"));
			BufferedReader br = new BufferedReader(isr);
			
			String line = null;
			
			List<Integer> query_counts = new ArrayList<Integer>();
			int last_count = 0;
			while ((line = br.readLine()) != null) {
				if (query_counts.size() == 0) {
					query_counts.add(0);
				} else {
					int count = query_counts.get(query_counts.size() - 1);
					count += last_count;
					System.out.println(count);
					query_counts.add(count);
				}
				last_count = Integer.parseInt(line.trim());
			}
			br.close();
			isr.close();
			
			String file = null;
            InputSplit inputSplit = context.getInputSplit();
            Class<? extends InputSplit> splitClass = inputSplit.getClass();
            FileSplit fileSplit = null;
            // MultipleInputs wraps each split in TaggedInputSplit, whose getInputSplit is not
            // public, so reflection unwraps the underlying FileSplit.
            if (!splitClass.equals(FileSplit.class)
                    && splitClass.getName().equals(
                    "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
                try {
                    // TaggedInputSplit.class is package private
                    Method getInputSplitMethod = splitClass
                            .getDeclaredMethod("getInputSplit");
                    getInputSplitMethod.setAccessible(true);
                    fileSplit = (FileSplit) getInputSplitMethod
                            .invoke(inputSplit);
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
            file = fileSplit.getPath().toString();
            
            if (file != null) {
            	System.out.println("file:" + file);
            	// The number after the last dash picks the offset; e.g. a path ending
            	// "part-r-00002" parses to 2, which gives base 8 with the offsets above.
            	String arr[] = file.split("-");
            	if (arr.length > 0) {
	            	int idx = Integer.parseInt(arr[arr.length - 1]);
	            	base_count = query_counts.get(idx);
	            	System.out.println(idx + "\t" + base_count);
            	}
            }
		}

		@Override
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line, query;
			int count;
			line = value.toString();
			if (line == null) {
				return;
			}
			if (line.equals("")) {
				return;
			}
			String[] items = line.split("\t");
			if (items.length != 2) {
				return;
			}
			query = items[0].trim();
			// Rows need exactly two fields, a query and a local integer id; e.g. "foo\t3" with
			// base 8 becomes key "foo\t0" with value "11". A non-numeric id throws and fails the
			// task.
			count = Integer.parseInt(items[1].trim());
			count += base_count;
			
			keyText.set(query + FormatQueryALS.SPLIT + "0");
			valueText.set(String.valueOf(count));
			context.write(keyText, valueText);
		}
	}
	
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
		private static Text valueText = new Text();
		/**
		 * State carried between reduce calls within one task: the query of the previous key, and
		 * the id last read from a tag-0 key. The join relies on keys arriving sorted, with "q\t0"
		 * before "q\t1" because '0' sorts before '1'.
		 */
		private String lastKey, id;
		
		protected void setup(Context context) throws IOException, InterruptedException {
		}
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			String keyStr = key.toString();
			String new_key, tag;
			int idx = keyStr.indexOf(FormatQueryALS.SPLIT);
			if (idx != -1) {
				new_key = keyStr.substring(0, idx);
				tag = keyStr.substring(idx + 1);
			} else {
				return;
			}
			
			// A tag-1 key whose query matches the previous key is joined with the stored id; e.g.
			// id "11" and value "u1\t4" produce key "u1" with value "11\t4".
			if (lastKey != null && lastKey.equals(new_key)) {
				if (tag.equals("0")) {
					System.err.println("error");
					Counter counter = context.getCounter(GROUP_NAME, DUP_ID_COUNT_NAME);
					counter.increment(1);
				} else {
					if (id != null && !id.equals("")) {
						Iterator<Text> it = values.iterator();
						while (it.hasNext()) {
							Text val = it.next();
							String[] splits = val.toString().split("\t");
							if (splits.length == 2) {
								String yyid = splits[0];
								String count = splits[1];
								valueText.set(id + "\t" + count);
								context.write(new Text(yyid), valueText);
							}
						}
					}
				}
			} else {
				if (tag.equals("0")) {
					// Only the first value of a tag-0 group is kept as the id; any further ids for
					// the same query are ignored.
					Iterator<Text> it = values.iterator();
					while (it.hasNext()) {
						Text val = it.next();
						id = val.toString();
						System.err.println("error");
						break;
					}
				} else {
					// A tag-1 key that did not follow its query's tag-0 key has no id, so its rows
					// are dropped and counted under invalid_count.
					System.err.println("error");
					Counter counter = context.getCounter(GROUP_NAME, NO_ID_COUNT_NAME);
					counter.increment(1);
				}
			}
			
			// Updated for every key, so a tag-1 key is joined only when the key just before it had
			// the same query.
			lastKey = new_key;
		}
		
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}
	
	public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new FormatQueryALS(), args);
        System.exit(ret);
    }

	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = this.getConf();
        Job job = new Job(conf);
        job.setJobName("FormatQueryALS");
        
        int i = 0;
        // Arguments are the output directory, the reducer count, the id input for QueryIdMapper,
        // then any number of user-row inputs for ComputeMapper.
        String outputDir = args[i++];
        int reduceNum = Integer.parseInt(args[i++]);
        
        job.setJarByClass(FormatQueryALS.class);
        
        // set Partitioner
        job.setPartitionerClass(FormatPartitioner.class);
        
        // set map output and reduce class
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        
        job.setReducerClass(ComputeReducer.class);
        
        // result format
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        
        job.setNumReduceTasks(reduceNum);
        
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        
        MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, QueryIdMapper.class);
        for (; i < args.length; i++) {
        	MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class, ComputeMapper.class);
        }
        
        TextOutputFormat.setOutputPath(job, new Path(outputDir));
        
        boolean succeed = job.waitForCompletion(true);
        
        System.err.println("output: " + outputDir);
        
        return succeed ? 0 : 2;
	}
}
