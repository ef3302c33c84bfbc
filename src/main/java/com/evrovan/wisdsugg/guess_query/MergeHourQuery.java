/*
 * Runs a Hadoop job that gathers, for each yyid, the distinct queries from "yyid<TAB>query" lines,
 * without counts. The mapper lowercases each line and keys it by yyid. The reducer joins the
 * unique queries with tabs in the order they arrive. Arguments to run are the input path, output
 * path and reducer count.
 */
package com.evrovan.wisdsugg.guess_query;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergeHourQuery extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text>{
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		@Override
		public void map(Object key, Text value, Context context){
			// Lowercasing the whole line means case variants of a yyid merge into one key, and
			// case variants of a query merge into one query.
			String line = value.toString().toLowerCase();
			if(line == null || line.equals("")) 
				return ;
			line = line.trim() ;
			String[] tokens = line.split("\t") ;
			
			// Lines with other than exactly one tab after trimming are dropped.
			if(tokens.length != 2){
				return ;
			}
			String yyid = tokens[0] ;
			String query = tokens[1] ;
			
			try{
				  keyText.set(yyid);
				  valueText.set(query) ;
				  context.write(keyText, valueText);
			}catch(Exception e){
				e.printStackTrace(System.out);
			}
		}
	}
	
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text>{
	  private static Text valueText = new Text();
	  
	  @Override
	  protected void reduce(Text key, Iterable<Text> values, Context context)
			  throws IOException, InterruptedException {
		// <yyid, distinct queries separated by tabs>
		HashSet<String> set = new HashSet<String>() ;
		StringBuffer sb = new StringBuffer() ;
		for(Text tmp : values){
		  // Trimming before the duplicate check makes queries that differ only in surrounding
		  // spaces count as one.
		  String query = tmp.toString().trim() ;
		  if(!set.contains(query)){
			  // Example: values "a", "b", "a" give "a\tb\t", which is trimmed below to "a\tb".
			  sb.append(query + "\t") ;
			  set.add(query) ;
		  }
		}
	    valueText.set(sb.toString().trim());
	    context.write(key, valueText);
	  }
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new MergeHourQuery(), args);                                      
		System.exit(ret);
	}
	
	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf) ;
		job.setJobName("MergeHourQuery devuser") ;
		job.setJarByClass(MergeHourQuery.class);
		job.setMapperClass(ComputeMapper.class) ;
		job.setMapOutputKeyClass(Text.class) ;
		job.setMapOutputValueClass(Text.class) ;
		job.setReducerClass(ComputeReducer.class) ;
		job.setOutputKeyClass(Text.class) ;
		job.setOutputValueClass(Text.class) ;
		
		// args[2] must parse as an integer reducer count, or the job never starts.
		int reduceNum = Integer.parseInt(args[2]) ;
		job.setNumReduceTasks(reduceNum) ;
		job.setInputFormatClass(TextInputFormat.class) ;
		job.setOutputFormatClass(TextOutputFormat.class) ;

		TextInputFormat.setInputPaths(job, new Path(args[0])) ;
		TextOutputFormat.setOutputPath(job, new Path(args[1])) ;

		boolean success = job.waitForCompletion(true);
		// Returns 0 on success and 2 on failure, which main uses as the exit code.
		return success ? 0 : 2;
	}
}
