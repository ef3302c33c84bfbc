package com.evrovan.wisdsugg.lda_inference;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;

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

public class QueryTopicFormater extends Configured implements Tool {

  // top输出topic个数
  private static final long MAX_TOPIC_NUM = 30;
  
	// Mapper
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		
		@Override
		public void map(Object key, Text value, Context context) {
		  String line = value.toString().trim();
		  if( line == null || line.length() < 1 ) { return; }
		  
			try {
			    String[] tokens = line.split("\t");
			    if( tokens.length < 2 ){ return; }
			    
			    String[] query_type = tokens[0].split("\u0001");
			    if( query_type.length != 2 ) { return; }
			    String query = query_type[0]; 
			    
			    StringBuffer sb = new StringBuffer();
			    BigDecimal bg = null;
                String[] pair = null;
                String topic = null;
                double weight = 0.0;
			    for(int i=1;i<tokens.length&&i<=MAX_TOPIC_NUM;i++) { 
                    pair = tokens[i].split(":");
                    if( pair.length != 2 ){ continue; }
                    
                    topic = pair[0];
                    try {
                        weight = Double.parseDouble( pair[1] );
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    
                	bg = new BigDecimal(weight);
                	double round_value= bg.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
			        sb.append( topic + ":" + round_value+ "\t");
			    } 
			    
			    keyText.set(query);  
			    valueText.set(sb.toString().trim());  
			    context.write(keyText, valueText);  
			} catch (Exception e) {
                  e.printStackTrace(System.out);
            }
		}
	}
	
	public static class ComputeReducer extends Reducer<Text, Text, Text, Text>  {
	    private static Text valueText = new Text();
        
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            Iterator itr = values.iterator();  
            if( itr.hasNext() ){
                Text val = (Text) itr.next();
                valueText = val;
            }
            
            context.write(key, valueText);    
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new QueryTopicFormater(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {
      Job job = new Job( this.getConf() );

      job.setJobName("QueryTopicFormater devuser");
      job.setJarByClass(QueryTopicFormater.class);
      job.setMapperClass(ComputeMapper.class);
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(Text.class);
      job.setReducerClass(ComputeReducer.class);
      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);
      int reduceNum = Integer.parseInt(args[3]);
      job.setNumReduceTasks(reduceNum);

      job.setInputFormatClass(TextInputFormat.class);
      job.setOutputFormatClass(TextOutputFormat.class);

      TextInputFormat.setInputPaths(job, new Path(args[0]),new Path(args[1]));
      TextOutputFormat.setOutputPath(job, new Path(args[2]));

      boolean success = job.waitForCompletion(true);
      return  (success ? 0 : 2);
    }
}
