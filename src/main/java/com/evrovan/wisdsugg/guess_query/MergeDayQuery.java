/*
 * Runs a Hadoop job that turns "yyid<TAB>query" lines into one line per yyid, listing each
 * distinct query with how often it appeared, most frequent first. The mapper keys every valid line
 * by yyid. The reducer counts queries per key, ranks them in a priority queue and writes the
 * number of distinct queries followed by the query/frequency pairs. run takes the input path,
 * output path and reducer count from its arguments.
 */
package com.evrovan.wisdsugg.guess_query;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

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

public class MergeDayQuery extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text>{
		/**
		 * Reused for every record; each map call sets both before writing.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		@Override
		public void map(Object key, Text value, Context context){
			String line = value.toString();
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
	  public class Pair {
		    public String query;
			public long freq ;
			public String pairToString(){
			    // <query, freq>
			    if(query == null) return null ;
			    // Query and frequency are joined by the \001 control character, so a pair never
			    // contains the tab that separates pairs in the output.
			    return query + "\001" + freq ;
			}
			public Pair(String query, long freq){
			  this.query = query ;
			  this.freq = freq ;
			}
	 }
	
	  public static class PairComparator implements Comparator{
			@Override
			public int compare(Object o1, Object o2) {
				long f1 = ((Pair) o1).freq ;
				long f2 = ((Pair) o2).freq ;
			
				if(f1 > f2){
					return -1 ;
				}else if(f1 >= f2){
					return 0 ;
				}else 
					return 1 ;
			}
	  }
	  
	  private static Text valueText = new Text();
	  
	  @Override
	  protected void reduce(Text key, Iterable<Text> values, Context context)
			  throws IOException, InterruptedException {
		// count occurrences of each query for this yyid
		HashMap<String, Long> map = new HashMap<String, Long>() ;
		String[] tokens = null ;
		String query = null ;
		long freq = 0 ;
		long total = 0 ;
		for(Text tmp : values){
		  query = tmp.toString() ;
		  try{
			// total holds the running count of this one query, not a sum across queries.
			if(map.containsKey(query)){
			  total = map.get(query) ;
			  total = total + 1 ;
			  map.remove(query) ;
			  map.put(query, total) ;
			}else{
			  map.put(query, 1l) ;	  
			}
		  }catch(Exception e){
			  e.printStackTrace();  
		  }
		}

		// order queries by descending frequency
		PriorityQueue queue = new PriorityQueue(10, new PairComparator()) ;
		for(String q : map.keySet()){
			queue.add(new Pair(q, map.get(q)));
		}
		
	    StringBuffer sb = new StringBuffer() ;
	    String str = null ;
	    // Example: values a, b, a give map {a=2, b=1} and the output "2\ta\0012\tb\0011", where
	    // the leading 2 is the number of distinct queries.
	    sb.append(queue.size() + "\t");
	    while(queue.size() > 0){
	    	str = ((Pair) queue.poll()).pairToString() ;
	    	sb.append(str + "\t") ;
	    }
	    // trim drops the trailing tab left by the loop.
	    valueText.set(sb.toString().trim());
	    context.write(key, valueText);
	}
  }
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new MergeDayQuery(), args);                                      
		System.exit(ret);
	}
	
	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf) ;
		job.setJobName("MergeDaysQuery devuser") ;
		job.setJarByClass(MergeDayQuery.class);
		job.setMapperClass(ComputeMapper.class) ;
		job.setMapOutputKeyClass(Text.class) ;
		job.setMapOutputValueClass(Text.class) ;
		job.setReducerClass(ComputeReducer.class) ;
		job.setOutputKeyClass(Text.class) ;
		job.setOutputValueClass(Text.class) ;
		
		// args[0] is the input path, args[1] the output path and args[2] the reducer count; too
		// few arguments or a non-number throws before the job is submitted.
		int reduceNum = Integer.parseInt(args[2]) ;
		job.setNumReduceTasks(reduceNum) ;
		job.setInputFormatClass(TextInputFormat.class) ;
		job.setOutputFormatClass(TextOutputFormat.class) ;

		TextInputFormat.setInputPaths(job, new Path(args[0])) ;
		TextOutputFormat.setOutputPath(job, new Path(args[1])) ;

		boolean success = job.waitForCompletion(true);
		// Returns 0 on success and 2 on failure, which main passes to System.exit.
		return success ? 0 : 2;
	}
}
