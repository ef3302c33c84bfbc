/*
 * Hadoop MapReduce job that groups parsed log lines into sessions per yyid, emitting the
 * ten-column getValueWithIbl record, which ends in ibl. The mapper decodes each input line as GBK,
 * parses it with SuggLogItem and keeps only lines passing its filters, keyed by yyid. The reducer
 * builds a SessionItem for every record of a yyid, passes the list to
 * SessionPartitioner.parseSession and writes each returned item keyed by session id and yyid.
 * Arguments are input path, output path and reducer count, and the output is LZO-compressed.
 */
package com.evrovan.wisdsugg.sugglog;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SuggLogParserWithIbl extends Configured implements Tool{

    private static class SuggLogParserMapper 
        extends Mapper<Object, Text, Text, Text> {
        /**
         * Only the first getLength bytes of the backing array hold content, so only those are
         * decoded in the given charset; the returned Text stores the result as UTF-8.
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
        public void map(Object key, Text value, Context context){
          try {
            value = transformTextToUTF8(value, "gbk");
            String line = value.toString();
            SuggLogItem item = new SuggLogItem(line);
            // A line survives only with a datetime, real_key and yyid, an ifc of 3 or 4, and an
            // etid of 3 or -1, the default when the request carried no etid.
            if (item.datetime.length() < 1) return;
            if (item.real_key.length() < 1) return;
            if (item.yyid.length() < 1) return;
            if (!(item.ifc == 3 || item.ifc == 4)) return;
            if (!(item.etid == 3 || item.etid == -1)) return;
            context.write(new Text(item.getKey()), new Text(item.getValueWithIbl()));
          } catch (Exception e) {
              // A failure here skips just this line and the mapper continues.
              e.printStackTrace(System.out);
          }
        }
    }
    
    
    public static class SuggLogParserReducer
        extends Reducer<Text,Text,Text,Text> {
        /**
         * Static, so one pair of Text objects serves every write of every reduce call in the task.
         */
        private static Text keyText = new Text();
        private static Text valueText = new Text();
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            String yyid = key.toString();
            ArrayList<SessionItem> items = new ArrayList<SessionItem>();
            // Value order within a key is not guaranteed by Hadoop, so parseSession receives the
            // records in arbitrary order.
            for(Text val: values){
                items.add(new SessionItem(yyid, val.toString()));
            }
            items = SessionPartitioner.parseSession(items);
            for(SessionItem item:items){
                keyText.set(item.getSessionID() + "\t" + item.getYYID());
                valueText.set(item.getValue());
                context.write(keyText, valueText);
            }
        } 
    }

    public static void main(String[] args) throws Exception {                             
        int ret = ToolRunner.run(new SuggLogParserWithIbl(), args);
        System.exit(ret);
	}  

	public int run(String[] args) throws Exception {                               
	    Configuration conf = getConf();
      	// Old-style property names turn on compressed job output with LzopCodec from the
      	// hadoop-lzo library.
      	conf.setBoolean("mapred.output.compress", true);
      	conf.setClass("mapred.output.compression.codec",LzopCodec.class, CompressionCodec.class);
	    Job job = new Job(conf);
	    job.setJobName("SuggLogParserWithIbl jdoe");
	    job.setJarByClass(SuggLogParserWithIbl.class);
	    job.setMapperClass(SuggLogParserMapper.class);
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);
	    job.setReducerClass(SuggLogParserReducer.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);
	    // A missing or non-numeric args[2] throws out of run before the job is submitted.
	    int reduceNum = Integer.parseInt(args[2]);
	    job.setNumReduceTasks(reduceNum);
	    job.setInputFormatClass(TextInputFormat.class);
	    job.setOutputFormatClass(TextOutputFormat.class);
	    TextInputFormat.setInputPaths(job, new Path(args[0]));
	    TextOutputFormat.setOutputPath(job, new Path(args[1]));
	    boolean success = job.waitForCompletion(true);
	    // Returns 0 when the job succeeds and 2 otherwise, and main passes this to System.exit.
	    return success?0:2;
    }

}
