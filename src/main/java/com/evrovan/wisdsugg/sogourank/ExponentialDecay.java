package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class ExponentialDecay extends Configured implements Tool

{
    private static String path_prefix = "/user/web_nlp/devuser/ime_personalization/sogourank/sogourank_yyid/";

    private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();
        private static double alpha = 0.05;

        //rank decay; e^(-1*alpha*t), t in days

        /**
         * @param  dateStr1
         *         dateStr2
         * @return 返回相差天数
         */
        public static int getDaysBetween(String dateStr1, String dateStr2) {
            try {
                SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
                Date date1 = myFormatter.parse(dateStr1);//将字符串转换为时间
                Date date2 = myFormatter.parse(dateStr2);
                Calendar d1 = Calendar.getInstance();
                d1.setTime(date1);//以Date1为准 
                Calendar d2 = Calendar.getInstance();
                d2.setTime(date2);
                //比较时间，如果d1晚于d2，则返回-1
                if (d1.after(d2)) {
                    //如果if条件成立，说明当前日期晚于指定时间
                    return -1;
                }
                int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);
                //表示两个日期的天数之差
                int y2 = d2.get(Calendar.YEAR);
                if (d1.get(Calendar.YEAR) != y2) { //如果d1的年份与d2的不同  
                    d1 = (Calendar) d1.clone();//对clone对象进行修改不会对原对象有任何影响
                    do//循环叠加天数，直到d2的年份与d1相同
                    {
                        days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);//在d1对象的天数中添加d1的最大天数
                        d1.add(Calendar.YEAR, 1);//对d1对象的年份进行累加1  
                    } while (d1.get(Calendar.YEAR) != y2);
                }
                return days;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        public static int daysBeforeToday(String dateStr) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd"); //设置日期格式  
            Calendar cal = java.util.Calendar.getInstance();
            String today = df.format(cal.getTime());

            return getDaysBetween(dateStr, today);
        }

        @Override
        protected void setup(Context context) {
            path_prefix = context.getConfiguration().get("path_prefix", path_prefix);
        }

        @Override
        public void map(Object key, Text value, Context context) {
            String line;
            line = value.toString();
            if (line == null || line.length() < 1) {
                return;
            }
            Path input = ((FileSplit) context.getInputSplit()).getPath();
            String path = input.toString();
            int pos = path.indexOf(path_prefix);
            String subpath = path.substring(pos + path_prefix.length());
            String[] tokens = subpath.split("/");
            String month = tokens[0];
            String day = tokens[1];

            int days = daysBeforeToday(day) - 1;
            tokens = line.trim().split("\t");
            System.out.println("day=" + day + "\t" + "days" + days);
            if (tokens.length != 3) {
                return;
            }
            try {
                String query= QueryNormalizer.normalizeQuery(tokens[1]);
                String yyid_query=tokens[0]+"\u0001"+query;
                
                
                long freq = Long.parseLong(tokens[2]);
                double freqDecayed = freq * 100.0 * Math.pow(Math.E, -1 * alpha * days);
                System.out.println("freq=" + freq + "\t" + "freqDecayed=" + freqDecayed);
                keyText.set(yyid_query);
                valueText.set(freqDecayed);
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

        }
    }

    public static class ComputeReducer extends Reducer<Text, DoubleWritable, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();

        @Override
        protected void reduce(Text key, Iterable<DoubleWritable> values, Context context)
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


    public static void main(String args[]) throws Exception {
        int ret = ToolRunner.run(new ExponentialDecay(), args);
        System.exit(ret);
    }

    public static Path[] getFileList(String inputdir, Configuration conf) 
    {
        List<Path> pathes = new ArrayList<Path>();
        try {
                FileSystem fs = FileSystem.get(conf);
            
                Date myDate = new Date();
                for (int i = 0; i < 91; i++) {
                        long myTime = (myDate.getTime() / 1000) - 60 * 60 * 24;
                        myDate.setTime(myTime * 1000);
                        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
                        String day = myFormatter.format(myDate); // format是和文件的名字对应
                        myFormatter = new SimpleDateFormat("yyyyMM");
                        String month = myFormatter.format(myDate);
                        Path path = new Path(inputdir+"/"+month+"/"+day);
                        if (fs.exists(path)) {
                                pathes.add(path);
                                System.out.println(path.toString());
                        } else {
                                System.out.println(path.toString()+": doesn't exist:");
                        }
                }
        } catch (Exception e) {
                e.printStackTrace();
        }
        return pathes.toArray(new Path[pathes.size()]);
    }

    public int run(String[] args) throws Exception 
    {
        Configuration conf = getConf();
        conf.set("path_prefix", args[0]);
        Job job = new Job(conf);
        job.setJobName("ExponentialDecay opsuser");

        job.setJarByClass(ExponentialDecay.class);

        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(DoubleWritable.class);

        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(DoubleWritable.class);

        int reduceNum = Integer.parseInt(args[2]);
        job.setNumReduceTasks(reduceNum);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        path_prefix = args[0];
        Path[] paths = getFileList(path_prefix, conf);
        TextInputFormat.setInputPaths(job, paths);

        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);

        return (success ? 0 : 2);
    }
};
