/*
 * Runs a Hadoop job that counts distinct users per test id from request lines mentioning
 * getPopupIni.php. The mapper pulls the h and v query parameters from each such line. It keeps
 * lines whose version is in its list and whose test id, derived from h by
 * PingbackItem.getAbtestid, is 0 to 15, and emits the test id with h. The reducer gathers each
 * test id's h values into a set and writes the set size. run takes input path, output path and
 * reducer count, and raises task heap to 4 GB.
 */
package com.evrovan.wisdsugg.pingback;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ActiveUserStat extends Configured implements Tool {

    /**
     * 找符合条件的记录，这里我们只筛选 getPopupIni.php 日志
     * wisdom 有状态栏的版本
     */
    private static class ComputeMapper extends Mapper<Object, Text, IntWritable, Text> {

        private static String[] versions = new String[]{
                "7.0.0.9201",
                "7.0.0.9162",
                "7.0.0.9420",
                "7.0.0.9455",
                "7.0.0.9501",
                "7.0.0.9503",
                "7.0.0.9524",
                "7.0.0.9543",
                "7.0.0.9535",
                "7.0.0.9553",
                "7.0.0.9558"};


        @Override
        public void map(Object key, Text value, Context context) {

            // 这里从日志中取出h值、版本号v
            String line = value.toString();
            // A plain substring test, so the name may appear anywhere in the line, not only in the
            // request path.
            if (!line.contains("getPopupIni.php")) {
                return;
            }

            // With no '?', indexOf returns -1 and the whole line is split on '&'.
            int start_pos = line.indexOf("?");
            String[] tokens = line.substring(start_pos + 1).split("&");
            String yyid = null;
            String version = null;
            // Only h= and v= pairs are read, and a later duplicate overwrites an earlier one. A
            // pair with an empty value or an extra '=' does not split into two parts and is
            // ignored. E.g. "/getPopupIni.php?h=ABC&v=7.0.0.9201" yields yyid "ABC" and version
            // "7.0.0.9201".
            for (String t : tokens) {
                if (t.startsWith("h=")) {
                    String[] pair = t.split("=");
                    if (pair.length != 2) {
                        continue;
                    }
                    yyid = pair[1];
                }

                if (t.startsWith("v=")) {
                    String[] pair = t.split("=");
                    if (pair.length == 2) {
                        version = pair[1];
                    }
                }
            }

            try {
                // 使用版本号筛选
                for (String v : versions) {
                    // A null version never matches, since equalsIgnoreCase(null) returns false,
                    // and then getAbtestid is not reached; an exception from getAbtestid is caught
                    // below and drops only this line.
                    if (v.equalsIgnoreCase(version) &&
                            PingbackItem.getAbtestid(yyid) >= 0 &&
                            PingbackItem.getAbtestid(yyid) <= 15) {
                        // key 是实验台id，value 是 yyid
                        context.write(new IntWritable(PingbackItem.getAbtestid(yyid)),
                                new Text(yyid));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * 聚合
     */
    public static class ComputeReducer extends
            Reducer<IntWritable, Text, IntWritable, LongWritable> {

        @Override
        protected void reduce(IntWritable key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            // Every distinct h for one test id is held in memory at once; e.g. values ABC, ABC,
            // XYZ write 2.
            HashSet<String> set = new HashSet<String>();
            for (Text v : values) {
                if (!set.contains(v.toString())) { // 去重 yyid （用户唯一标识）
                    set.add(v.toString());
                }
            }

            try {
                context.write(key, new LongWritable(set.size()));
            } catch (Exception e) {
                // A failure in write is rethrown as IOException, so it fails the task rather than
                // being swallowed.
                throw new IOException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new ActiveUserStat(), args); // 调用函数
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        org.apache.hadoop.conf.Configuration conf = getConf();
        // Uses the older property name to give map and reduce child JVMs a 4 GB maximum heap; it
        // must be set on conf before new Job copies the configuration.
        conf.set("mapred.child.java.opts", "-Xmx4G");
        Job job = new Job(conf);
        job.setJobName("ActiveUserStat jdoe");
        job.setJarByClass(ActiveUserStat.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(IntWritable.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(IntWritable.class);
        job.setOutputValueClass(LongWritable.class);
        // args[0] and args[1] are the input and output paths; a missing or non-numeric args[2]
        // throws before submission.
        int reduceNum = Integer.parseInt(args[2]);
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        TextInputFormat.setInputPaths(job, new Path(args[0]));
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
