/*
 * Runs the same deduplication as FeatureMerge, but also pools the JSON feature column of every
 * record in a group. FeatureMapper keys each line by mid, docid and product and rebuilds the value
 * without the sixth column. MultipleOutputsFeatureReducer merges the fifth-column JSON objects of
 * all records in the group, keeping the first value seen for each key. It then writes the chosen
 * record (the first labeled "1", or else the last) with its JSON column replaced by the merged
 * object. Per-product tallies become job counters in cleanup, and run deletes the empty default
 * part-r- files and writes the counters to counter.txt.
 */
package com.evrovan.wisdsugg.feeds;

import com.alibaba.fastjson.JSONObject;
import com.hadoop.compression.lzo.LzopCodec;
import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.filecache.DistributedCache;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FeatureMergeFirst extends Configured implements Tool 
{
	private static String default_encoding = "utf-8";
	private static class FeatureMapper extends Mapper<Object, Text, Text, Text> 
	{
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		private static String encoding;

		@Override
		protected void setup(Context context)throws IOException, InterruptedException
		{
			encoding = context.getConfiguration().get("m_encoding", default_encoding);
		}

		@Override
		public void map(Object key, Text value, Context context) 
		{
			try
			{
				String line = new String(value.getBytes(), 0, value.getLength(), encoding);
		        // milen counts characters, but the six reads below need at least six tab-separated
		        // fields. A shorter line throws, the exception is swallowed and the line is
		        // dropped.
		        int milen = 5;
		        if (line == null || line.length() < milen) 
		        {
		        	return;
		        }

		        String[] t = line.split("\t");
		        int i = 0;
		        String label = t[i++];
		        String mid = t[i++];
		        String docid = t[i++];
		        String product = t[i++];
		        String json = t[i++];
		        // Read only to advance i; the value built below leaves this column out.
		        String timestamp = t[i++];
		        
				String key_str = new StringBuilder(mid).append("\t").append(docid).append("\t").append(product).toString();
				StringBuffer value_str = new StringBuffer();
				// Copies columns 0 to 4, then column 6 onward, so "1\tm\td\tp\t{}\tts\tx" becomes
				// "1\tm\td\tp\t{}\tx".
				value_str.append(label).append("\t").append(mid).append("\t").append(docid).append("\t").append(product).append("\t").append(json);
				while(i<t.length)
				{
					value_str.append("\t").append(t[i++]);
				}
				keyText.set(key_str);
				valueText.set(value_str.toString());
				context.write(keyText, valueText);
			}catch (Exception e)
			{
			}
		}
	}

	/**
	 * Per-product tally of the records one reduce task has written.
	 */
	static class CountItem
	{
		public int positive_num;
		public int negative_num;
	}
	public static class MultipleOutputsFeatureReducer extends Reducer<Text, Text, Text, Text> 
	{
		private MultipleOutputs<Text, Text> multipleOutputs;
		private HashMap<String, CountItem> count_map;
		protected void setup(Context context) throws IOException, InterruptedException 
		{
			multipleOutputs = new MultipleOutputs<Text, Text>(context);
			count_map=new HashMap<String, CountItem>();
		}

		/**
		 * The split limit of -1 keeps trailing empty columns, so positions stay fixed. Every
		 * column is copied except column 4, which is replaced by json, and product is taken from
		 * column 3. A row with an empty product is neither written nor counted.
		 */
		private void write(String last_str, String json) throws IOException, InterruptedException
		{
			StringBuffer val_str=new StringBuffer();
			String[] t = last_str.split("\t", -1);
	        int i = 0;
			String label = t[i++];
			String product="";
			val_str.append(label);
			// rebuild the line with the merged json in place of column 4
			while(i<t.length)
			{
				if(i==3)
				{
					product=t[i];
				}
				
				if(i==4)
				{
					val_str.append("\t").append(json);
				}else{
					val_str.append("\t").append(t[i]);
				}
				i++;
			}
			if (!product.equals("")) 
			{
				// The base path product/part yields files such as news/part-r-00000 under the job
				// output directory.
				multipleOutputs.write(new Text(val_str.toString()), (new Text()), product + "/" + "part");
				CountItem c_item = count_map.get(product);
				if (c_item == null) 
				{
					c_item = new CountItem();
					c_item.positive_num = 0;
					c_item.negative_num = 0;
					count_map.put(product, c_item);
				}
				// Any label other than "1", including an empty one, counts as negative.
				if (label.equals("1")) 
				{
					c_item.positive_num = c_item.positive_num + 1;
				} else 
				{
					c_item.negative_num = c_item.negative_num + 1;
				}
			}
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException 
		{
			boolean find_positive = false;
			String last_str=null;
			JSONObject json_obj=new JSONObject();
			for (Text v : values) 
			{
				// toString() decodes as UTF-8, which matches the mapper's output because
				// Text.set(String) encodes UTF-8.
				String line = v.toString();
				String[] t = line.split("\t", -1);
		        int i = 0;
				String label = t[i++];
				i++;
				i++;
				i++;
				String jsonStr=t[i++];
				JSONObject json_i_obj=JSONObject.parseObject(jsonStr);
				// An empty or "null" column parses to null and adds no keys.
				if(json_i_obj==null)
				{
					json_i_obj=new JSONObject();
				}
				Iterator<String> j_it1=json_i_obj.keySet().iterator();
				while(j_it1.hasNext())
				{
					String i_key=j_it1.next();
					Object i_val=json_i_obj.get(i_key);
					// Keys are merged from every value, even after a positive is found, because
					// the find_positive check comes after this loop. An existing key keeps its
					// first value, so {a:1} then {a:2,b:3} gives {a:1,b:3}.
					if(!json_obj.containsKey(i_key))
					{
						json_obj.put(i_key, i_val);
					}
				}
				// Once a positive is found, later values still add JSON keys above but no longer
				// replace last_str.
				if (find_positive) 
				{
					continue;
				}
				if (label.equals("1")) 
				{
					// Copied as a String because Hadoop reuses v. After a positive, last_str stays
					// on that record; otherwise it follows the latest value.
					last_str=v.toString();
					find_positive = true;
				}
				last_str=v.toString();
			}
			// Values within a key arrive in shuffle order, not sorted order, so "first" and "last"
			// depend on that order.
			write(last_str,json_obj.toJSONString());
		}
		/**
		 * Counter names are <product>_positive and <product>_negative. Closing multipleOutputs
		 * flushes the per-product files, so it must follow the last write.
		 */
		protected void cleanup(Context context) throws IOException, InterruptedException 
		{
			Iterator<Map.Entry<String, CountItem>> iterator = count_map.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, CountItem> entry = iterator.next();
				String key = entry.getKey();
				CountItem val = entry.getValue();
				Counter counter = context.getCounter("User Defined Counters", key+"_positive");
				counter.increment(val.positive_num);

				Counter counter_neg = context.getCounter("User Defined Counters", key+"_negative");
				counter_neg.increment(val.negative_num);
			}
			multipleOutputs.close();
		}
	}

	public static void main(String[] args) throws Exception 
	{
		int ret = ToolRunner.run(new FeatureMergeFirst(), args);
		System.exit(ret);
	}

	/**
	 * Expects the output directory, the reducer count, then the input paths.
	 */
	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception 
	{	
		Configuration conf = getConf();
		
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		// Puts the fastjson jar (setting fastjson_jar) on the task classpath. This must precede
		// new Job(conf), which copies the configuration.
		Path fastjsonJar=new Path(conf.get("fastjson_jar", "/user/traffic_dm/jdoe/lib/fastjson-1.2.47.jar"));
		DistributedCache.addArchiveToClassPath(fastjsonJar, conf);
		
		String encode = conf.get("m_encoding", default_encoding);
		String output_encode = conf.get("output_encoding", default_encoding);
		System.out.println("input encoding : " + encode);
		System.out.println("output encoding : " + output_encode);

 		// Old mapred.* property names, set before new Job(conf) copies the configuration.
 		boolean lzo = conf.getBoolean("m_lzo", false);
		System.out.println("lzo:" + lzo);
		if (lzo) 
		{
			conf.setBoolean("mapred.output.compress", true);
			conf.setClass("mapred.output.compression.codec",LzopCodec.class, CompressionCodec.class);
		}

		Job job = new Job(conf);

		// Uses the same job name as FeatureMerge, so the two jobs look alike in job listings.
		job.setJobName("FeatureMerge");
		job.setJarByClass(FeatureMergeFirst.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(MultipleOutputsFeatureReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		// Any output_encoding other than gbk (case-insensitive) uses TextOutputFormat.
		if (output_encode.equalsIgnoreCase("gbk")) 
		{
			job.setOutputFormatClass(GBKOutputFormat.class);
		} else
		{
			job.setOutputFormatClass(TextOutputFormat.class);
		}

		for (; i < args.length; i++) 
		{
			// Every remaining argument becomes an input path read by FeatureMapper.
			MultipleInputs.addInputPath(job, new Path(args[i]),TextInputFormat.class, FeatureMapper.class);
		}
		
		Path outputPath = new Path(outputDir);
		TextOutputFormat.setOutputPath(job, outputPath);
		
		boolean succeed = job.waitForCompletion(true);
		
		//delete tmp part-r-00000
		FileSystem fs = FileSystem.get(conf);
        // The reducer writes only through MultipleOutputs, so these default files are empty. They
        // are deleted even when the job fails.
        FileStatus[] files = fs.listStatus(outputPath, new PathFilter() 
        {

            public boolean accept(Path path) {
                return path.getName().startsWith("part-r-");
            }
        });
        
        for (FileStatus filestatus : files) 
        {
            Path f_path = filestatus.getPath();
            fs.delete(f_path);
        }
        
        
        // stat
        Iterator<Counter> it = job.getCounters().getGroup("User Defined Counters").iterator();
        // Writes the totals summed over all reduce tasks as "name value" lines, for example
        // "news_negative 7".
        FSDataOutputStream stream =fs.create(new Path(outputPath,"counter.txt"));
        while(it.hasNext())
        {
        	Counter cou=it.next();
        	stream.write((cou.getName()+" "+ cou.getValue()+"\n").getBytes("UTF-8"));
        	System.out.println(cou.getName()+" "+ cou.getValue());
        }
        stream.close();
		
		
        
		System.err.println("output: " + outputDir);
		// Exit status 2 signals a failed job.
		return succeed ? 0 : 2;
	}
}
