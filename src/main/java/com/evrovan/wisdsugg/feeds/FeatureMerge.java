/*
 * Deduplicates tab-separated labeled records that share their second, third and fourth columns,
 * and writes one record per group into a subdirectory named after the fourth column. FeatureMapper
 * keys each line by those three columns and passes the whole line on.
 * MultipleOutputsFeatureReducer keeps the first record labeled "1" in a group, or else the last
 * record, and tallies positives and negatives per product in a per-task map. Its cleanup turns
 * that map into job counters. run wires the job, waits for it, removes the default part-r- files
 * and writes the counter totals to counter.txt in the output directory.
 */
package com.evrovan.wisdsugg.feeds;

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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FeatureMerge extends Configured implements Tool 
{
	/**
	 * Fallback for both m_encoding and output_encoding when the configuration leaves them unset.
	 */
	private static String default_encoding = "utf-8";
	private static class FeatureMapper extends Mapper<Object, Text, Text, Text> 
	{
		/**
		 * Reused across map calls; context.write serializes the current contents, so resetting
		 * them for each record is enough.
		 */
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
			// Any failure here, such as a line with fewer than four tab-separated fields or an
			// unknown charset name, is swallowed and the line produces no output.
			try
			{
				// Decodes with the configured charset instead of Text.toString(), which always
				// assumes UTF-8; only the first getLength() bytes are valid because the backing
				// array can be longer.
				String line = new String(value.getBytes(), 0, value.getLength(), encoding);
		        // The check counts characters, not fields: "1\tab" passes it but has only two
		        // fields, so t[2] throws and the catch drops the line.
		        int milen = 4;
		        if (line == null || line.length() < milen) 
		        {
		        	return;
		        }

		        String[] t = line.split("\t");
		        int i = 0;
		        String label=t[i++];
		        String mid = t[i++];
		        String docid = t[i++];
		        String product=t[i++];
				// Records with the same mid, docid and product meet in one reduce call; for
				// example "0\tm1\td9\tnews\t..." is keyed as "m1\td9\tnews".
				String key_str = new StringBuilder(mid).append("\t").append(docid).append("\t").append(product).toString();
				keyText.set(key_str);
				valueText.set(line);
				context.write(keyText, valueText);
			}catch (Exception e)
			{
			}
		}
	}
	/**
	 * Makes the same one-record-per-key choice as MultipleOutputsFeatureReducer, but writes the
	 * chosen line as the key of the main output with an empty value.
	 */
	public static class FeatureReducer extends Reducer<Text, Text, Text, Text> 
	{
		private static String encoding;

		protected void setup(Context context) throws IOException, InterruptedException 
		{
			encoding = context.getConfiguration().get("m_encoding", default_encoding);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)throws IOException, InterruptedException 
		{
			boolean find_positive = false;
			Text last_text=null;
			// Hadoop reuses one Text instance during this iteration, so last_text ends up holding
			// the final value's contents. After a positive is found, the remaining values are
			// still iterated but ignored.
			for (Text v : values) 
			{
				if (find_positive) 
				{
					continue;
				}
				String line = v.toString();
				String[] t = line.split("\t");
		        int i = 0;
				String label = t[i++];
				if (label.equals("1")) 
				{
					context.write(v, new Text());
					find_positive = true;
				}
				last_text=v;
			}
			if (!find_positive) 
			{
				context.write(last_text, new Text());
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
		private static String encoding;
		/**
		 * Product name to tallies for this task only; cleanup adds them to counters, which the
		 * framework sums across reducers.
		 */
		private HashMap<String, CountItem> count_map;
		protected void setup(Context context) throws IOException, InterruptedException 
		{
			encoding = context.getConfiguration().get("m_encoding", default_encoding);
			multipleOutputs = new MultipleOutputs<Text, Text>(context);
			count_map=new HashMap<String, CountItem>();
		}

		/**
		 * Label comes from column 0 and product from column 3. Any label other than "1" counts as
		 * negative, and a record with an empty product is neither written nor counted. For
		 * example, "1\tm1\td9\tnews\t..." goes under news/ and raises the news positive count by
		 * one.
		 */
		private void write(Text val) throws IOException, InterruptedException
		{
			String line = val.toString();
			String[] t = line.split("\t");
	        int i = 0;
			String label = t[i++];
			i++;
			i++;
			String product = t[i++];
			if (!product.equals("")) 
			{
				// The base path product/part makes MultipleOutputs create files such as
				// news/part-r-00000 under the job output directory.
				multipleOutputs.write(val, (new Text()), product + "/" + "part");
				CountItem c_item = count_map.get(product);
				if (c_item == null) 
				{
					c_item = new CountItem();
					c_item.positive_num = 0;
					c_item.negative_num = 0;
					count_map.put(product, c_item);
				}
				if (label.equals("1")) 
				{
					c_item.positive_num = c_item.positive_num + 1;
				} else 
				{
					c_item.negative_num = c_item.negative_num + 1;
				}
			}
		}
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException 
		{
			boolean find_positive = false;
			Text last_text=null;
			for (Text v : values) 
			{
				if (find_positive) 
				{
					continue;
				}
				String line = v.toString();
				String[] t = line.split("\t");
		        int i = 0;
				String label = t[i++];
				if (label.equals("1")) 
				{
					write(v);
					find_positive = true;
				}
				last_text=v;
			}
			if (!find_positive) 
			{
				write(last_text);
			}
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
		int ret = ToolRunner.run(new FeatureMerge(), args);
		System.exit(ret);
	}

	/**
	 * Expects the output directory, the reducer count, then the input paths. ToolRunner has
	 * already applied generic options such as -D m_lzo=true to the configuration.
	 */
	public int run(String[] args) throws Exception 
	{	
		Configuration conf = getConf();
		
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		String encode = conf.get("m_encoding", default_encoding);
		String output_encode = conf.get("output_encoding", default_encoding);
		System.out.println("input encoding : " + encode);
		System.out.println("output encoding : " + output_encode);

 		// Uses the old mapred.* property names. It is set before new Job(conf) because the job
 		// copies the configuration.
 		boolean lzo = conf.getBoolean("m_lzo", false);
		System.out.println("lzo:" + lzo);
		if (lzo) 
		{
			conf.setBoolean("mapred.output.compress", true);
			conf.setClass("mapred.output.compression.codec",LzopCodec.class, CompressionCodec.class);
		}

		Job job = new Job(conf);

		job.setJobName("FeatureMerge");
		job.setJarByClass(FeatureMerge.class);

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
        // The reducer writes only through MultipleOutputs, so the default part-r- files hold no
        // records. They are removed whether or not the job succeeded.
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
        // "news_positive 42".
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
