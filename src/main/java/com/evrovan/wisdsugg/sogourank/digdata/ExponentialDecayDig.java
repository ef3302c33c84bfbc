package com.evrovan.wisdsugg.sogourank.digdata;

import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * @description 指数衰减模型，given一段时间内的每天query-freq信息，利用指数衰减模型计算总的query频次
 * freqDecayed = freq * 100 * exp (-1 * alpha * d)
 */
public class ExponentialDecayDig extends Configured implements Tool {

    private static class ComputeMapper extends
            Mapper<Object, Text, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();

        private static double alpha = 0.05;
        private String file_day;

        public static int getDaysBetween(String dateStr1, String dateStr2) {
            try {
                SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
                Date date1 = myFormatter.parse(dateStr1);
                Date date2 = myFormatter.parse(dateStr2);

                Calendar d1 = Calendar.getInstance();
                d1.setTime(date1);

                Calendar d2 = Calendar.getInstance();
                d2.setTime(date2);

                if (d1.after(d2)) { // start after end is reported as -1
                    return -1;
                }

                int days = d2.get(Calendar.DAY_OF_YEAR)
                        - d1.get(Calendar.DAY_OF_YEAR);
                int y2 = d2.get(Calendar.YEAR);
                if (d1.get(Calendar.YEAR) != y2) {
                    d1 = (Calendar) d1.clone();
                    do {
                        days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
                        d1.add(Calendar.YEAR, 1);
                    } while (d1.get(Calendar.YEAR) != y2);
                }
                return days;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        public static int daysBeforeToday(String dateStr) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            String today = df.format(cal.getTime());
            return getDaysBetween(dateStr, today);
        }

        @Override
        protected void setup(
                org.apache.hadoop.mapreduce.Mapper.Context context)
                throws IOException, InterruptedException {
            String file = null;
            InputSplit inputSplit = context.getInputSplit();
            Class<? extends InputSplit> splitClass = inputSplit.getClass();
            FileSplit fileSplit = null;
            if (!splitClass.equals(FileSplit.class)
                    && splitClass.getName().equals(
                    "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
                try {
                    Method getInputSplitMethod = splitClass
                            .getDeclaredMethod("getInputSplit");
                    getInputSplitMethod.setAccessible(true);
                    fileSplit = (FileSplit) getInputSplitMethod
                            .invoke(inputSplit);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            file = fileSplit.getPath().toString();
            if (file != null) {
                System.out.println("file:" + file);
                String[] arr = file.split("/");
                if (arr.length > 1) {
                    file_day = arr[arr.length - 2];
                    System.out.println("file_day:" + file_day);
                }
            }
        }

        public void map(Object key, Text value, Context context) {
            String line = value.toString();

            if (line == null || line.length() < 1)
                return;

            int days = daysBeforeToday(file_day) - 1;

            String[] tokens = line.trim().split("\t");

            if (tokens.length != 3)
                return;

            try {
                String query = QueryNormalizer.normalizeQuery(tokens[1]);
                String yyid_query = tokens[0] + "\u0001" + query;
                long freq = Long.parseLong(tokens[2]);
                double freqDecayed = freq * 100.0 * Math.pow(Math.E, -1 * alpha
                        * days);
                System.out.println("freq=" + freq + "\t" + "freqDecayed="
                        + freqDecayed);
                keyText.set(yyid_query);
                valueText.set(freqDecayed);
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    public static class ComputeReducer extends
            Reducer<Text, DoubleWritable, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();

        @Override
        protected void reduce(Text key, Iterable<DoubleWritable> values,
                Reducer<Text, DoubleWritable, Text, DoubleWritable>.Context context)
                throws IOException, InterruptedException {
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
        int ret = ToolRunner.run(new ExponentialDecayDig(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("ExponentialDecayDig");

        int i = 0;
        String outputDir = args[i++];
        int reduceNum = Integer.parseInt(args[i++]);
        job.setJarByClass(ExponentialDecayDig.class);
        job.setNumReduceTasks(reduceNum);
        job.setReducerClass(ExponentialDecayDig.ComputeReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(DoubleWritable.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(DoubleWritable.class);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        for (; i < args.length; i++) {
            MultipleInputs.addInputPath(job, new Path(args[i]),
                    TextInputFormat.class, ExponentialDecayDig.ComputeMapper.class);
        }
        TextOutputFormat.setOutputPath(job, new Path(outputDir));
        boolean success = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return success ? 0 : 2;
    }
}
