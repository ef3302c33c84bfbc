package com.evrovan.wisdsugg.lda_expand;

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

/**
 * input: query \t yyid\u0001frequency ...
 * |query1\u0002x \t query2\u0002y \t sim
 * output: yyid \t query\u0001(frequency * sim), one line per pair
 * 
 */
public class GetExpandQuerys extends Configured implements Tool {
    public static class ComputeMapper extends
            Mapper<Object, Text, Text, Text> {
        private static Text keyText = new Text();
        private static Text valueText = new Text();

        public void map(Object key, Text value, Context context) {            
        	String line = value.toString().trim();

            if (line == null || line.length() < 1) 
            {
                return;
            }
            try {
				String[] tokens = line.split("\t");

				if (tokens.length == 3 && tokens[0].contains("\u0002")) {

					String[] parts = tokens[0].split("\u0002");
					if (parts.length != 2) {
						return;
					}
					String query1 = parts[0];
					parts = tokens[1].split("\u0002");
					if (parts.length != 2) {
						return;
					}
					String query2 = parts[0];
					double sim = Double.parseDouble(tokens[2]);
					if (sim < 0.4) 
					{
						return;
					}
					keyText.set(query1);
					valueText.set("lda:::" + query2 + "\u0001" + tokens[2]);
					context.write(keyText, valueText);

				} else if (tokens.length >= 2) {
					for (int i = 1; i < tokens.length; i++) {
						keyText.set(tokens[0]);
						valueText.set(tokens[i]);
						context.write(keyText, valueText);
					}
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
        }
    }

    public static class ComputeReducer extends
            Reducer<Text, Text, Text, Text> {
        private static Text keyText = new Text();
        private static Text valueText = new Text();

        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            
            HashSet<String> querys = new HashSet<String>();
            HashSet<String> yyids = new HashSet<String>();
            StringBuffer ExpandQuerys = new StringBuffer();
            for (Text v : values) {               
            	String tmp = v.toString();
                if (tmp.startsWith("lda:::")) {
                    tmp = tmp.replace("lda:::", "");
                    if (querys.contains(tmp)) {
                        continue;
                    }
                    querys.add(tmp);
                } else {
                    yyids.add(tmp);
                }
            }
            
            for (String yyid_freq : yyids ) 
            {
            	String [] tokens = yyid_freq.split("\u0001");
            	
            	if (tokens.length != 2) 
            	{
            		continue;
            	}
            	
            	String yyid = tokens[0];
            	long freq = Long.parseLong(tokens[1]);
            	
            	for (String query_sim : querys ) 
            	{
            		tokens = query_sim.split("\u0001");
            		
            		if (tokens.length != 2) 
            		{
            			continue;
            		}
            		
            		String query = tokens[0];
            		double sim = Double.parseDouble(tokens[1]);
            		
            		keyText.set(yyid);
            		valueText.set(query + "\u0001" + Double.toString(freq*sim));
            		context.write(keyText, valueText);
            		
            	}
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new GetExpandQuerys(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        conf.set("mapred.child.java.opts", "-Xmx3G");
        Job job = new Job(conf);

        job.setJobName("GetExpandQuerys devuser");
        job.setJarByClass(GetExpandQuerys.class);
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

        TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0]),
                new Path(args[1]) });
        TextOutputFormat.setOutputPath(job, new Path(args[2]));
        boolean success = job.waitForCompletion(true);

        return success ? 0 : 2;
    }
}
