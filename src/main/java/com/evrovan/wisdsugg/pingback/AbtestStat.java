/*
 * Runs a Hadoop job that builds per-test statistics from pingback log lines. The mapper parses
 * each line into a PingbackItem. It keeps records whose version is in its list, whose test id is 0
 * to 15, whose type is 1, 2 or 6, and whose mw is 3 or -1. It emits the test id with the type and
 * h value. The reducer counts each type per test id, counts distinct h values among type-1
 * records, and writes one tab-separated summary line. run wires this together from three
 * arguments: input path, output path and reducer count.
 */
package com.evrovan.wisdsugg.pingback;

import java.io.IOException;
import java.util.HashSet;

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

public class AbtestStat extends Configured implements Tool {

    // Mapper
    private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {

        /**
         * The static Text holders are reused for every write instead of being allocated per
         * record; context.write serializes their current contents, so overwriting them on the next
         * record leaves already-emitted output unchanged.
         */
        private static Text keyText = new Text();
        private static Text valueText = new Text();
        /**
         * Matching ignores case, and since these entries all differ, a record matches at most one
         * of them and is written at most once.
         */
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

            try {
                PingbackItem item = new PingbackItem();
                // Any exception from here to the write, including a null field reaching equals, is
                // caught below, so only this record is dropped.
                item.formateFromString(value.toString().trim());
                System.out.println(item.type);

                String type = item.type;
                String mw = item.mw;
                String version = item.v;

                // 使用版本号筛选
                for (String v : versions) {
                    // All four conditions must hold; e.g. v "7.0.0.9201", test id 3, type "2" and
                    // mw "-1" yield key "3" and value "2", a tab, then h.
                    if (v.equalsIgnoreCase(version)
                            && item.getAbtestid() >= 0 && item.getAbtestid() <= 15
                            && (type.equals("1") || type.equals("2") || type.equals("6"))
                            && (mw.equalsIgnoreCase("3") || mw.equalsIgnoreCase("-1"))) {
                        // key 是实验台id，value 是 日志类型和yyid
                        keyText.set(Integer.toString(item.getAbtestid()));
                        valueText.set(item.type + "\t" + item.h);
                        context.write(keyText, valueText);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    // Reducer
    public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
        private static Text valueText = new Text();

        @Override
        protected void reduce(Text key, Iterable<Text> values,
                              Context context) throws IOException, InterruptedException {
            long totalshow = 0; // 展示次数
            long totalclick = 0; // 点击次数
            long totalerror = 0; // 失败次数
            int type = 0; // 日志类型

            String[] tokens = null;
            String yyid = "";
            HashSet<String> set = new HashSet<String>();

            for (Text v : values) {
                try {
                    tokens = v.toString().split("\t");
                    // Values without exactly one tab are skipped; a non-numeric type throws inside
                    // the try, so only that value is lost. Types other than 1, 2 and 6 are parsed
                    // but counted nowhere.
                    if (tokens.length != 2) {
                        continue;
                    }
                    type = Integer.parseInt(tokens[0]);
                    yyid = tokens[1];

                    if (type == 1) {
                        totalshow++;
                    } else if (type == 2) {
                        totalclick++;
                    } else if (type == 6) {
                        totalerror++;
                    }

                    // Only show records (type 1) add to the distinct-user set, so a user who only
                    // clicked or failed is not counted.
                    if (type == 1 && !set.contains(yyid)) {
                        set.add(yyid);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }

            // 测试结果: 点击数，展示数，错误数，点击率，不重复用户数
            valueText.set(String.format("%d\t%d\t%d\t%f\t%d", totalclick, totalshow, totalerror, ((double) totalclick) / totalshow, set.size()));
            // Output is key, tab, then click, show, error, rate and distinct users; e.g. values
            // "1\tA", "1\tA", "2\tA", "6\tB" give 1, 2, 1, 0.500000, 1. The rate is a double
            // division, so a test id with no type-1 records prints NaN or Infinity instead of
            // throwing.
            context.write(key, valueText);
        }
    }

    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic Hadoop options such as -D and -conf before passing the
        // remaining arguments to run, whose return value becomes the process exit code.
        int ret = ToolRunner.run(new AbtestStat(), args);
        System.exit(ret);
    }

    // 设置mapreduce任务
    public int run(String[] args) throws Exception {
        org.apache.hadoop.conf.Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("AbtestStat jdoe");
        job.setJarByClass(AbtestStat.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // args[2] must parse as an integer; with fewer than three arguments this throws before the
        // job is submitted.
        int reduceNum = Integer.parseInt(args[2]);
        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        TextInputFormat.setInputPaths(job, new Path(args[0]));
        TextOutputFormat.setOutputPath(job, new Path(args[1]));
        // Blocks until the job ends while printing progress; a failed job maps to exit code 2.
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
