/*
 * Selects, for each query, up to 1000 partners with the highest similarity scores. The mapper
 * splits each "pair<TAB>score" line on \3 and emits it in both directions, so each side receives
 * every partner it appears with. The reducer keeps a min-heap bounded to max_size, evicting the
 * lowest score whenever the heap overflows. It writes the survivors as
 * "query<TAB>partner<TAB>score" in heap order, not in score order.
 */
package com.evrovan.wisdsugg.lda_sim;

import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;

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

public class TopSimQuerys extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
        private static Text keyText = new Text();
        private static Text valueText = new Text();

        public void map(Object key, Text value, Context context) {
            try {
                String[] tokens = value.toString().trim().split("\t");
                if (tokens.length != 2) {
                    return;
                }
                
                String score = tokens[1];
                
                // The sides keep their \2 type suffixes here, so keys and partners are
                // "query\2type" strings.
                tokens = tokens[0].split("\3");
                if (tokens.length != 2) {
                    return;
                }
                
                keyText.set(tokens[0]);
                valueText.set(tokens[1] + "\t" + score);
                context.write(keyText, valueText);
                
                // The mirrored record lets the right-hand query collect this partner too.
                keyText.set(tokens[1]);
                valueText.set(tokens[0] + "\t" + score);
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
    	
    	private static Text valueText = new Text();
    	/**
    	 * This is both the cap on partners kept per query and the queue's initial capacity.
    	 */
    	private static int max_size = 1000;
    	
    	public class Pair{
    		String query;
    		double weight;
    		
    		public Pair(String query,double weight){
    			this.query = query;
    			this.weight = weight;
    		}
    	}
    	
    	// ascending by weight, so the queue head is the lowest-scored pair
    	private Comparator<Pair> comp=new Comparator<Pair>(){
    		// Equal weights compare as 0, so which of several tied pairs gets evicted is not
    		// defined.
    		public int compare(Pair o1,Pair o2){
	    	   double value1 = o1.weight;
			   double value2 = o2.weight;
			   if (value1 > value2){
			       return 1;
			   }
			   else if (value1 < value2){
			       return -1;
			   }
			   else{
			       return 0;
			   }
    		}
    	};
		
    	@SuppressWarnings("unchecked")
        protected void reduce(Text key, Iterable<Text> values, Context context) 
        		throws IOException, InterruptedException {
            
        	PriorityQueue<Pair> queue = new PriorityQueue<Pair>(max_size, comp);
        	
            for (Text val : values) {
            	String[] tokens = val.toString().split("\t");
            	if (tokens.length != 2){
            		continue;
            	}
            	
                try{
                	queue.add(new Pair(tokens[0], Double.parseDouble(tokens[1])));
                }catch(Exception e){
                	e.printStackTrace(System.out);
                }
                // Polling after each add removes the current minimum once the size reaches 1001.
                // For example, a 1001st score lower than all others is added and then removed at
                // once, so the queue ends with the 1000 largest.
                if (queue.size() > max_size) queue.poll();
            }
            
            // Iterating a PriorityQueue follows its internal array order, so a query's lines are
            // not sorted by weight.
            for (Pair pair : queue){
            	valueText.set(pair.query + "\t" + pair.weight);
            	context.write(key, valueText);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new TopSimQuerys(), args);
        System.exit(res);
    }

    public int run(String[] args) throws Exception {
        // The job is built from the configuration supplied by ToolRunner, so generic -D options
        // given on the command line take effect, and no child heap size is set here.
        Job job = new Job(getConf());
        job.setJobName("TopSimQuerys jdoe");
        job.setJarByClass(TopSimQuerys.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // Arguments are the input, the output directory and the reducer count.
        int reduceNum = Integer.parseInt(args[2]);
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0])});
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
