package com.evrovan.wisdsugg.lda;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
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
 * input: query \t ... \t click_times \t seg_title
 * output: query \t title\u0001total_clicks \t title\u0001total_clicks ...
 */
public class MergeTitlesByQuery extends Configured implements Tool {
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
                // retrieve other fields
                String[] tokens = line.split("\t");
                if (tokens.length != 4) {
                    return;
                }
                String query = tokens[0];
                long click_times = Long.parseLong(tokens[2]);
                String seg_title = tokens[3];

                keyText.set(query);
                valueText.set(seg_title + "\u0001" + click_times);

                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    public static class ComputeReducer extends
            Reducer<Text, Text, Text, Text> {
        private static Text valueText = new Text();

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            HashMap<String, Long> map = new HashMap<String, Long>();
            for (Text v : values) {
                String[] pair = v.toString().split("\u0001");
                if (pair.length != 2) {
                    continue;
                }
                String title = pair[0];
                long click_times = 0;
                try {
                    click_times = Long.parseLong(pair[1]);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    continue;
                }
                if (map.containsKey(title)) {
                    long total_click = map.get(title);
                    map.remove(title);
                    map.put(title, total_click + click_times);
                } else {
                    map.put(title, click_times);
                }
            }
            
            StringBuffer sb = new StringBuffer();
            for ( String tmp : map.keySet()) {
                sb.append(tmp + "\u0001" + Long.toString(map.get(tmp)) + "\t");
            }
           
            valueText.set(sb.toString().trim());
            context.write(key, valueText);
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new MergeTitlesByQuery(), args);
        System.exit(ret);
    }

    public static Path[] getFileList(String inputdir, String days_str,
            Configuration conf) {
        int max_days = 7;
        try {
            max_days = Integer.parseInt(days_str);
        } catch (Exception e) {
            max_days = 7;
            e.printStackTrace(System.out);
        }
        
        List<Path> pathes = new ArrayList<Path>();
        try {
            FileSystem fs = FileSystem.get(conf);
            Date myDate = new Date();
            for (int i = 1; i <= max_days; i++) {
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
                    System.out.println(path.toString() + ": doesn't exist:");
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return pathes.toArray(new Path[pathes.size()]);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = getConf();

        Job job = new Job(conf);

        job.setJobName("MergeTitlesByQuery devuser");
        job.setJarByClass(MergeTitlesByQuery.class);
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

        Path[] paths = getFileList(args[0], args[3], conf);
        TextInputFormat.setInputPaths(job, paths);
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);

        return success ? 0 : 2;
    }
}
