/*
 * Computes the same session ratio as UigsSessionFeature_PornRatio, but PornWordMain.getPorn judges
 * each field whole, and every session is kept. Mapper setup loads the word file named by the
 * sex_file setting into a PornWordMain, which checkRatio then needs. map emits the ratio alone as
 * the key, with field count, query and session as the value. The reducer copies every value
 * through, so the output lists each session under its ratio string. run takes the output
 * directory, reducer count and input paths in that order.
 */
package com.evrovan.wisdsugg.uigs;

import com.evrovan.wisdsugg.porn.PornWordMain;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsSessionFeature_PornWordRatio extends Configured implements Tool {

    /**
     * 输出(key ratio, value 字段数 \t query \t session)
     */
    private static class UigsFormatSourceIdMapper
            extends Mapper<Object, Text, Text, Text> {
        private static Text keyText = new Text();
        private static Text valueText = new Text();
        /**
         * Created in setup for each mapper instance; checkRatio dereferences it, so setup must run
         * before any map call.
         */
        private PornWordMain pornMain;

        /**
         * Counts fields among the first 11 for which getPorn is true and divides by the total
         * field count. The whole field is passed, including any leading score. For example, 2 hits
         * in 8 fields gives 0.25. split returns at least one element, so the divisor is never
         * zero.
         */
        private float checkRatio(String line) {
            String[] tokens = line.trim().split("\t");

            String token = null;
            String query = null;
            int i = 0;
            int count = 0;

            token = tokens[i++];
            query = token;
            if (pornMain.getPorn(query)) {
                count++;
            }

            for (; i < tokens.length && i < 11; i++) {
                token = tokens[i];
                query = token;
                if (pornMain.getPorn(query)) {
                    count++;
                }
            }
            return (float)count / (float)tokens.length;
        }

        @Override
        protected void setup(Context context)
                throws IOException, InterruptedException {
            pornMain = new PornWordMain();
            // The setting can be supplied with -D sex_file=... through ToolRunner's generic
            // options, and the value is handed to loadWord as given.
            String sex_file = context.getConfiguration().get("sex_file", "sex_word.txt");
            pornMain.loadWord(sex_file);
        }

        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null || line.length() < 1) return;

            String[] tokens = line.trim().split("\t");
            try {
                if (tokens.length > 1) {
                    int idx = -1;
                    idx = line.indexOf("\t");
                    if (idx != -1) {
                        String query = line.substring(0, idx);
                        String session_str = line.substring(idx + 1);
                        float ratio = checkRatio(session_str);
                        // Only the ratio forms the key, so all sessions with the same ratio string
                        // meet in one reduce call. The field count, which includes the leading
                        // query, moves into the value.
                        keyText.set(String.valueOf(ratio));
                        valueText.set(tokens.length + "\t" + query + "\t" + session_str);
                        context.write(keyText, valueText);
                    }
                }
            } catch (IOException e) {
                // Only write failures are caught: the record is skipped and the task continues.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static class UigsFormatSourceIdReducer
            extends Reducer<Text, Text, Text, Text> {

        protected void setup(Context context)
                throws IOException, InterruptedException {
        }

        protected void reduce(
                Text key,
                Iterable<Text> values,
                Context context
        )
                throws IOException, InterruptedException {
            // Writes every value, so no session is dropped, even when several share a ratio.
            for (Text val : values) {
                context.write(key, new Text(val.toString()));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new UigsSessionFeature_PornWordRatio(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = getConf();

        Job job = new Job(conf);
        job.setJobName("UigsSessionFeature");

        int i = 0;
        // The arguments are the output directory, the reducer count, then one or more input paths.
        String outputDir = args[i++];
        int reduceNum = Integer.parseInt(args[i++]);

        job.setJarByClass(UigsSessionFeature_PornWordRatio.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(UigsFormatSourceIdReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        while (i < args.length) {
            MultipleInputs.addInputPath(job, new Path(args[i++]),
                    TextInputFormat.class,
                    UigsFormatSourceIdMapper.class);
        }
        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);

        System.err.println("output: " + outputDir);

        return succeed ? 0 : 2;
    }
}
