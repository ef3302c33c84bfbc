/*
 * Counts input lines with a map-only Hadoop job. Each CountMapper task tallies its records in a
 * plain int and adds that tally to one job counter in cleanup, so the counter is touched once per
 * task rather than once per line. The driver reads the counter after the job ends and prints it.
 * The mappers write no records, so the count exists only in the counter.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 统计输入数据的行数
 */
public class Count extends Configured implements Tool {
	
	/**
	 * Counter对象使用的名称
	 */
	private static String GROUP_NAME = "CountCounter";
	/**
	 * Group and key must match between CountMapper.cleanup and run, which looks up the counter by
	 * the same pair after the job.
	 */
	private static String KEY_NAME = "count";
	
    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new Count(), args);
        System.exit(status);
    }
    
    /**
     * mapper类
     */
    public static class CountMapper
            extends Mapper<LongWritable, Text, Text, Text> {
    	
    	/**
    	 * 这里只是计算数据数量
    	 */
    	private int count;
    	
    	@Override
    	protected void setup(Context context) throws IOException,
    			InterruptedException {
    		// Each map task gets its own mapper instance, so the tally starts at zero per task and
    		// the framework sums the per-task totals in the counter.
    		count = 0;
    	}
    	
        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
        	this.count++;
        }
        
        @Override
        protected void cleanup(Context context) throws IOException,
        		InterruptedException {
        	Counter counter = context.getCounter(GROUP_NAME, KEY_NAME);
        	counter.increment(this.count);
        }
    }

    
    @Override
    public int run(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage [output] [input]");
            System.exit(1);
        }

        int i = 0;
        // 设置路径
        String output = args[i++];
        output = output.trim();
        // Drops one trailing slash, e.g. "out/" becomes "out".
        if (output.lastIndexOf('/') == output.length() - 1)
            output = output.substring(0, output.length() - 1);
        // Passed as one string, so several inputs can be given comma-separated.
        String inputs = args[i++];
        
        // 构建job
        Job job = new Job(getConf());
        job.setJobName("Cout");
        job.setJarByClass(Count.class);

        // 设置map属性
        job.setMapperClass(CountMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        
        job.setOutputFormatClass(GBKOutputFormat.class);
        

        // 设置输入与输出
        FileInputFormat.setInputPaths(job, inputs);
        FileOutputFormat.setOutputPath(job, new Path(output));
        
        // Zero reducers makes the job map-only, so nothing is shuffled.
        job.setNumReduceTasks(0);

        // 运行job
        boolean ok = job.waitForCompletion(true);
        // Read whether or not the job succeeded; only the exit code reports success.
        long count = job.getCounters().findCounter(GROUP_NAME, KEY_NAME).getValue();
        
        System.out.println("count: " + count);
        
        return ok ? 0 : 1;
    }

}
