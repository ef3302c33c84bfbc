/*
 * Assigns each query a weight for every LDA topic. run stores args[2] in the configuration under
 * "LdaModelFilePath". Each mapper's setup reads that path and loads the model from HDFS once per
 * task, before any map call. map then takes "query\twords" lines, splits the words on spaces, runs
 * model.inference, and writes the query with "f<i>:<weight>" fields. A static timer shared by
 * mapper instances in the same JVM triggers progress reports during long runs.
 */
package com.evrovan.wisdsugg.lda_inference;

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

/**
 *   Map-only job that infers topic weights for each query with an LDA model
 *   loaded from HDFS.
 */
public class QueryTopicInference extends Configured implements Tool {

    private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {

        private static Text keyText = new Text();
        private static Text valueText = new Text();
        /**
         * Set only in setup. If loading fails, the task fails before map can see a null model.
         */
        private LdaModel model = null;
        /**
         * Static, so it is initialized at class load and shared by every mapper instance in the
         * JVM. map resets it after each progress report.
         */
        private static long startTime = System.currentTimeMillis();
        
        public void setup(Context context) throws IOException {
            try {
                Configuration conf = context.getConfiguration();
                // This key must match the one run sets from args[2].
                String modelFilePath = conf.get("LdaModelFilePath");
                
                FileSystem fileSys = FileSystem.get(conf);
                FSDataInputStream in = fileSys.open(new Path(modelFilePath));
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                
                model = new LdaModel();
                // If loading throws, the error is printed and rethrown, so the task fails.
                try {
                    model.loadModelHdfs(reader);
                } finally {
                    reader.close();
                }
              }
              catch (Exception e) {
                e.printStackTrace(System.out);
                // Wrapped because setup may only throw IOException.
                throw new IOException(e);
              }
        }

        public void map(Object key, Text value, Context context) {
            // 定期通知tasktracker，避免任务被判定超时
            long timeInteval = System.currentTimeMillis() - QueryTopicInference.ComputeMapper.startTime;
            // Reports only when map is called after more than 10 s have passed, e.g. 12000 ms
            // since the last report. Time spent inside a single inference call gets no report.
            if( timeInteval > 1000 * 10 ){
                context.progress();
                System.out.println("[" + timeInteval +  "]\tcontext.progress()");
                QueryTopicInference.ComputeMapper.startTime = System.currentTimeMillis();
            }
            
            String[] tokens =value.toString().trim().split("\t");
            // Lines without exactly two tab-separated fields are skipped silently.
            if( tokens.length != 2 ){ return;  }
            
            try{
                keyText.set(tokens[0]);
                
                // Splits on single spaces, so consecutive spaces produce empty-string words.
                String[] words = tokens[1].split(" ");   
                System.out.println( tokens[0] + "\t" + words.length );
                double[] weights = model.inference(words);
                
                StringBuffer sb = new StringBuffer();
                // Example: weights {0.1, 0.9} produce "f0:0.1\tf1:0.9" after trimming.
                for (int i = 0; i < weights.length; i++) { sb.append("f"+i+":"+weights[i]+"\t"); }
                System.out.println( sb.toString() );

                valueText.set(sb.toString().trim());
                context.write(keyText, valueText);
            }
            catch (Exception e) {
                // A failing line is printed and skipped, and the task continues with the next
                // line.
                e.printStackTrace(System.out);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new QueryTopicInference(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = new Configuration();

        // args[0] is the input path, args[1] the output path and args[2] the HDFS model file.
        conf.set("LdaModelFilePath", args[2]);

        conf.set("mapred.child.java.opts", "-Xmx4G");
        Job job = new Job(conf);

        job.setJobName("QueryTopicInference devuser");

        job.setJarByClass(QueryTopicInference.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        // With zero reducers, map output goes straight to TextOutputFormat, one file per map task,
        // unsorted.
        job.setNumReduceTasks(0);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        TextInputFormat.setInputPaths(job, new Path(args[0]));
        TextOutputFormat.setOutputPath(job, new Path(args[1]));

        boolean success = job.waitForCompletion(true);
        return (success ? 0 : 2);
    }
}
