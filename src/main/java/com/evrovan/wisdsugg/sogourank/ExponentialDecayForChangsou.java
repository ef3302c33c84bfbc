package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.DateUtil;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExponentialDecayForChangsou extends Configured implements Tool {

    public static String path_prefix = "/user/web_nlp/devuser/Dev/changsou/personalization/";

    private static double alpha = 0.1;
    private static double old_alpha = 0.05;


    private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();

        @Override
        protected void setup(Context context) {
            path_prefix = context.getConfiguration().get("path_prefix", path_prefix);
        }

        @Override
        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null || line.length() < 1) return;

            Path input = ((FileSplit) context.getInputSplit()).getPath();
            String path = input.toString();
            int pos = path.indexOf(path_prefix);
            if (pos < 0) {
                System.err.println("Error:path prefix not found:" + path_prefix);
                return;
            }
            String subpath = path.substring(pos + path_prefix.length());
            String[] tokens = subpath.split("/");
            if (tokens.length < 3) return;
            String month = tokens[0];
            String day = tokens[1];
            int days = DateUtil.daysBeforeToday(day) - 1;

            tokens = line.trim().split("\t");
            if (tokens.length != 3) return;
            String yyid = tokens[0];
            try {
                String query = QueryNormalizer.normalizeQuery(tokens[1]);
                String yyid_query = yyid + "\u0001" + query;
                double freq = Double.parseDouble(tokens[2]);
                double freqDecayed = 0;
                // yyids starting with "5" get their frequency damped before decay
                if (yyid.startsWith("5")) {
                    freq = 1 + freq * 0.1;
                    freqDecayed = 100 * freq * Math.pow(Math.E, -1.0 * old_alpha * days);
                } else {
                    freqDecayed = 100 * freq * Math.pow(Math.E, -1.0 * old_alpha * days);
                }

                keyText.set(yyid_query);
                valueText.set(freqDecayed);
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

        }
    }

    public static class ComputeReducer
            extends Reducer<Text, DoubleWritable, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();

        @Override
        protected void reduce(Text key, Iterable<DoubleWritable> values,
                              Context context) throws IOException,
                InterruptedException {
            double freq_sum = 0;
            double freq = 0;
            for (DoubleWritable v : values) {
                try {
                    freq = v.get();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    freq = 0;
                }
                freq_sum += freq;
            }


            keyText.set(key.toString().replace("\u0001", "\t"));
            valueText.set(freq_sum);
            context.write(keyText, valueText);
        }

    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new ExponentialDecayForChangsou(), args);
        System.exit(ret);
    }

    public static Path[] getFileList(String inputdir, Configuration conf) {
        List<Path> pathes = new ArrayList<Path>();
        try {
            FileSystem fs = FileSystem.get(conf);
            Date myDate = new Date();

            for (int i = 0; i < 91; i++) {
                long myTime = (myDate.getTime() / 1000) - 60 * 60 * 24;
                myDate.setTime(myTime * 1000);
                SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
                String day = myFormatter.format(myDate);
                myFormatter = new SimpleDateFormat("yyyyMM");
                String month = myFormatter.format(myDate);
                Path path = new Path(inputdir + "/" + month + "/" + day);
                if (fs.exists(path)) {
                    pathes.add(path);
                    System.out.println(path.toString());
                } else {
                    System.out.println(path.toString()
                            + ": doesn't exist:");
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return pathes.toArray(new Path[pathes.size()]);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        conf.set("path_prefix", args[0]);

        Job job = new Job(conf);
        job.setJobName("ExponentialDecay devuser");

        job.setJarByClass(ExponentialDecayForChangsou.class);

        // Mapper and its output
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(DoubleWritable.class);

        // Reducer and its output
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(DoubleWritable.class);
        int reduceNum = Integer.parseInt(args[2]);
        job.setNumReduceTasks(reduceNum);

        // Input and Output format class
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        // Input and Output path
        path_prefix = args[0];
        Path[] paths = getFileList(path_prefix, conf);
        TextInputFormat.setInputPaths(job, paths);
        TextOutputFormat.setOutputPath(job, new Path(args[1]));

        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }

}
