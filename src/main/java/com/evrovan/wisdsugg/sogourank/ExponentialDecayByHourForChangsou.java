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

//按小时进行数据融合
public class ExponentialDecayByHourForChangsou extends Configured implements Tool {
    private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();

        public String pathPrefix = "";

        private static double alpha = 0.5;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            pathPrefix = context.getConfiguration().get("path_prefix");
        }

        @Override
        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null || line.length() < 1) return;
            Path input = ((FileSplit) context.getInputSplit()).getPath();
            String path = input.toString();

            String hour = DateUtil.getHourStrFromPath(path, pathPrefix, 2);
            if (hour == null) {
                System.err.println("Error: parse hour for path failed:" + path);
                return;
            }
            int hours = DateUtil.hoursBeforeNow(hour) - 1;
            String[] tokens = line.trim().split("\t");
            System.out.println("path=" + path + "hour=" + hour + "\thours" + hours);
            if (tokens.length != 3) return;
            try {
                String query = QueryNormalizer.normalizeQuery(tokens[1]);
                String yyid_query = tokens[0] + "\u0001" + query;
                double freq = Double.parseDouble(tokens[2]);
                double freqDecayed = freq;
                freqDecayed = freqDecayed + (100 - hours) * 10;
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
            int count = 0;
            double freq = 0;
            for (DoubleWritable v : values) {
                try {
                    freq = v.get();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    freq = 0;
                }
                freq_sum = freq_sum > freq ? freq_sum + 1 : freq + count;
                count++;
            }

            keyText.set(key.toString().replace("\u0001", "\t"));
            valueText.set(freq_sum);
            context.write(keyText, valueText);
        }

    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new ExponentialDecayByHourForChangsou(), args);
        System.exit(ret);
    }

    public static Path[] getFileList(String inputdir, Configuration conf) {
        List<Path> pathes = new ArrayList<Path>();
        try {
            FileSystem fs = FileSystem.get(conf);
            Date myDate = new Date();

            int days = 3;
            for (int i = 0; i < days; i++) {
                SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
                String day = myFormatter.format(myDate);
                myFormatter = new SimpleDateFormat("yyyyMM");
                String month = myFormatter.format(myDate);
                Path path = new Path(inputdir + "/" + month + "/" + day);
                if (fs.exists(path)) {
                    Path subPathes = new Path(inputdir + "/" + month + "/" + day + "/*/");
                    pathes.add(subPathes);// 取全部小时的
                    System.out.println(subPathes.toString());
                } else {
                    System.out.println(path.toString()
                            + ": doesn't exist:");
                }
                long myTime = (myDate.getTime() / 1000) - 60 * 60 * 24;
                myDate.setTime(myTime * 1000);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return pathes.toArray(new Path[pathes.size()]);
    }

    public int run(String[] args) throws Exception {

        String pathPrefix = args[3];
        Configuration conf = getConf();
        conf.set("path_prefix", pathPrefix);

        Job job = new Job(conf);
        job.setJobName("ExponentialDecayByHour changsou devuser");

        job.setJarByClass(ExponentialDecayByHourForChangsou.class);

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
        Path[] paths = getFileList(args[0], conf);
        for (Path p : paths) {
            System.out.println(p.toUri().getPath());
        }
        TextInputFormat.setInputPaths(job, paths);
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }

}
