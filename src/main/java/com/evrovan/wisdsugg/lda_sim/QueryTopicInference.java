/*
 * Runs a map-only job that infers an LDA topic distribution for each query. Before any map call,
 * setup loads the model once per mapper instance from the HDFS path that run places in the
 * configuration under "LdaModelFilePath"; map would hit a null model without it. Each input line
 * "query<TAB>words" becomes "query<TAB>f0:w0<TAB>f1:w1...". A record whose inference throws is
 * skipped.
 */
package com.evrovan.wisdsugg.lda_sim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.thunlp.learning.lda.LdaModel;

public class QueryTopicInference extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
        private static Text keyText = new Text();
        private static Text valueText = new Text();
        private LdaModel model = null;
        
        /**
         * This is static, so every mapper instance in the same JVM shares it. It is reset each
         * time progress is reported, and the first interval is measured from class load.
         */
        private static long startTime = System.currentTimeMillis();
        
        /**
         * The model is loaded once per task. If loading fails, the task fails.
         */
        public void setup(Context context) throws IOException {
        	try{
        		Configuration conf = context.getConfiguration();
            	String modelFilePath = conf.get("LdaModelFilePath");
            	
            	FileSystem fileSys = FileSystem.get(conf);
	            // Any failure from here on, such as an unset path setting or an unreadable file,
	            // is rethrown as an IOException so the task fails instead of mapping with no
	            // model.
	            FSDataInputStream in = fileSys.open(new Path(modelFilePath));
	            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
	            
                model = new LdaModel();
                try {
                    // The finally block closes the reader whether or not parsing of the model
                    // succeeds.
                    model.loadModelHdfs(reader);
                } finally {
                    reader.close();
                }
        	}catch(Exception e){
        		e.printStackTrace(System.out);
        		throw new IOException(e);
        	}
        }

        public void map(Object key, Text value, Context context) {
        	
        	// report progress periodically so long inferences are not killed as stalled
        	long timeInteval = System.currentTimeMillis() - startTime;
        	// The threshold is 10000 ms, checked only when a new record arrives.
        	if (timeInteval > 10000){
        		context.progress();
        		System.out.println("[" + timeInteval + "]" + "\t" + "context.progress()");
        		startTime = System.currentTimeMillis();
        	}
        	
            String[] tokens = value.toString().trim().split("\t");
            if (tokens.length != 2) {
                return;
            }
            
            try {
            	keyText.set(tokens[0]);
            	// The text after the tab is split on single spaces to form the word array given to
            	// the model.
            	String[] words = tokens[1].split(" ");
            	System.out.println(tokens[0] + "" + "\t" + words.length);
            	double[] weights = model.inference(words);
            	StringBuffer sb = new StringBuffer();
            	for (int i = 0; i < weights.length; ++ i) {
            		// For weights {0.2, 0.8} this builds "f0:0.2<TAB>f1:0.8<TAB>", and the trim
            		// below removes the trailing tab.
            		sb.append("f" + i + ":" + weights[i] + "\t");
            	}
            	System.out.println(sb.toString());
            	valueText.set(sb.toString().trim());
                context.write(keyText, valueText);
            }catch(Exception e){
            	e.printStackTrace(System.out);  
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new QueryTopicInference(), args);
        System.exit(res);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = new Configuration();
        
        // Arguments are the input, the output directory and the model file path, which reaches
        // setup through the job configuration.
        conf.set("LdaModelFilePath", args[2]);
		
        conf.set("mapred.child.java.opts", "-Xmx4G");
        Job job = new Job(conf);
        job.setJobName("QueryTopicInference jdoe");
        job.setJarByClass(QueryTopicInference.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        // With zero reducers, the mapper output is written directly by TextOutputFormat, unsorted
        // and one file per map task.
        job.setNumReduceTasks(0);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0])});
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
