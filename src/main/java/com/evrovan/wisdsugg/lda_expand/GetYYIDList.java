package com.evrovan.wisdsugg.lda_expand;

import java.io.IOException;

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
 * Input: yyid \t count \t query\u0001frequency \t query\u0001frequency ...
 * output: query \t yyid\u0001frequency \t yyid\u0001frequency \t .....
 */
public class GetYYIDList extends Configured implements Tool {

    private static class ComputeMapper extends
            Mapper<Object, Text, Text, Text> {
        private static Text keyText = new Text();
        private static Text valueText = new Text();

        @SuppressWarnings("deprecation")
        @Override
        public void map(Object key, Text value, Context context) {

            String line = value.toString().trim();
            if (line == null || line.length() < 1) {
                return;
            }

            try {
                String[] tokens = line.split("\t");

                if (tokens.length < 3) {
                    return;
                }
                String yyid = tokens[0];
                String count = tokens[1];
                String[] kv = null;

                for (int i = 2; i < tokens.length; i++) {
                    kv = tokens[i].split("\u0001");
                    if (kv.length == 2) 
                    {
                        String query = kv[0];
                        long freq = Long.parseLong(kv[1]);
                        keyText.set(query);
                        valueText.set(yyid + "\u0001" + Long.toString(freq));
                        context.write(keyText, valueText);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    public static class ComputeReducer extends
            Reducer<Text, Text, Text, Text> {

        private static Text valText = new Text();

        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {

            StringBuffer sb = new StringBuffer();
            for (Text v : values) {
                sb.append(v.toString() + "\t");
            }
            valText.set(sb.toString());
            context.write(key, valText);
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new GetYYIDList(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        Job job = new Job(conf);

        job.setJobName("GetYYIDList devuser");
        job.setJarByClass(GetYYIDList.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        int reduceNum = Integer.parseInt(args[2]);
        job.setNumReduceTasks(reduceNum);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        TextInputFormat.setInputPaths(job, new Path[] { new Path(args[0]) });
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);

        return success ? 0 : 2;
    }
}
