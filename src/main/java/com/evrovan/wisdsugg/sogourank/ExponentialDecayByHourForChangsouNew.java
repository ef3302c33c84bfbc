package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;
import com.evrovan.wisdsugg.tools.DateUtil;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

//按小时进行数据汇总 和融合
public class ExponentialDecayByHourForChangsouNew extends Configured implements Tool {
    public static class FirstHashPartitioner extends Partitioner<Text, Object> {
        public int getPartition(Text key, Object val, int numPartitions) {
            String strKey = key.toString();
            String[] splits = strKey.split("\t");
            String first = "";
            if (splits.length > 0) {
                first = splits[0];
            }
            return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();

        private static double alpha = 0.5;
        private String hour = "";
        private String type = "";

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            hour = "";
            type = "";
            super.setup(context);
            Path input = ((FileSplit) context.getInputSplit()).getPath();
            String path = input.toString();
            String[] arr = path.split("/");
            hour = arr[arr.length - 2];
            type = arr[arr.length - 5];
        }

        @Override
        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null || line.length() < 1) return;

            if (hour == null || hour.length() == 0 || type == null || type.length() == 0) {
                System.err.println("Error: parse hour for path failed:" + ((FileSplit) context.getInputSplit()).getPath());
                return;
            }
            int hours = DateUtil.hoursBeforeNow(hour) - 1;
            String[] tokens = line.trim().split("\t");

            if (tokens.length != 3) return;
            try {
                String query = QueryNormalizer.normalizeQuery(tokens[1]);
                String yyid_query = tokens[0] + "\t" + type + "\t" + query;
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
            extends Reducer<Text, DoubleWritable, Text, Text> {
        public class Pair {
            public String query;
            public double freq;

            public String pairToString() {
                if (query == null) return null;
                return String.format("%s%s%.0f", query, "\u0001", freq);
            }

            public Pair(String query, double freq) {
                this.query = query;
                this.freq = freq;
            }
        }

        public static class PairComparator implements Comparator<Object> {
            public int compare(Object o1, Object o2) {
                double f1 = ((Pair) o1).freq;
                double f2 = ((Pair) o2).freq;
                if (f1 > f2) {
                    return -1;
                }
                return f1 >= f2 ? 0 : 1;
            }
        }

        private Text keyText = new Text();
        private Text valueText = new Text();
        HashMap<String, Double> map = new HashMap<>();
        private String last_yyid = "";

        public int MAX_QUERY_LEN = 20;
        public int MIN_VALUE = 0;


        protected void setup(Context context) throws IOException, InterruptedException {
            try {
                Configuration conf = context.getConfiguration();
                int min_value = conf.getInt("min_value", 0);
                if (min_value > 0) MIN_VALUE = min_value;
                int min_query_len = conf.getInt("min_query_len", 0);
                if (min_query_len > 0) MAX_QUERY_LEN = min_query_len;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void reduce(Text key, Iterable<DoubleWritable> values,
                              Context context) throws IOException,
                InterruptedException {
            double freq_sum = 0;
            int count = 0;
            double freq = 0;

            String[] items = key.toString().split("\t");
            if (items.length != 3) {
                return;
            }
            int i = 0;
            String yyid = items[i++];
            String type = items[i++];
            String query = items[i++];
            query = query.trim();
            yyid = yyid.trim();

            if (yyid.length() != 32) {
                return;
            }
            if (last_yyid.length() > 0 && !last_yyid.equals(yyid)) {
                output(context);
                map.clear();
            }

            for (DoubleWritable v : values) {
                try {
                    freq = v.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    freq = 0;
                }
                freq_sum = freq_sum > freq ? freq_sum + 1 : freq + count;
                count++;
            }
            last_yyid = yyid;

            try {
                if (query.length() < 1 || query.length() > MAX_QUERY_LEN) {
                    return;
                }
                if (map.containsKey(query)) {
                    double total = map.get(query) + freq_sum;
                    map.remove(query);
                    map.put(query, total);
                } else {
                    map.put(query, freq_sum);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void output(Context context) {
            PriorityQueue<Pair> queue = new PriorityQueue<>(10, new PairComparator());
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String q = iterator.next();
                queue.add(new Pair(q, map.get(q)));
            }
            StringBuffer sb = new StringBuffer();
            int count = 0;
            while (queue.size() > 0) {
                Pair p = queue.poll();
                if (p.freq < MIN_VALUE) continue;
                sb.append(p.pairToString() + "\t");
                count++;
            }
            if (sb.toString().trim().length() < 1) return;
            valueText.set(count + "\t" + sb.toString().trim());
            keyText.set(last_yyid);
            try {
                context.write(keyText, valueText);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            output(context);
        }

    }

    public static void main(String[] args) throws Exception {
        // args: output reducenum input...
        int ret = ToolRunner.run(new ExponentialDecayByHourForChangsouNew(), args);
        System.exit(ret);
    }

    public static Path[] getFileList(String inputdir, Configuration conf) {
        List<Path> pathes = new ArrayList<Path>();
        try {
            FileSystem fs = FileSystem.get(conf);
            Date myDate = new Date();

            int days = 3;//计算3天的数据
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
        Configuration conf = getConf();
        conf.setBoolean("mapred.output.compress", true);
        conf.setClass("mapred.output.compression.codec", GzipCodec.class, CompressionCodec.class);
        int i = 0;
        String outputDir = args[i++];
        int reduceNum = Integer.parseInt(args[i++]);

        Job job = new Job(conf);
        job.setJobName("ExponentialDecayByHour changsou devuser");

        job.setJarByClass(ExponentialDecayByHourForChangsouNew.class);
        // partition by yyid so one reducer sees all queries of a user
        job.setPartitionerClass(FirstHashPartitioner.class);
        // Mapper and its output
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(DoubleWritable.class);

        // Reducer and its output
        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(reduceNum);

        // Input and Output format class
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(GBKOutputFormat.class);

        // Input and Output path

        List<Path> all_paths = new ArrayList<Path>();
        while (i < args.length) {
            Path[] paths = getFileList(args[i++], conf);
            for (Path p : paths) {
                System.out.println(p.toUri().getPath());
                all_paths.add(p);
            }
            TextInputFormat.setInputPaths(job, all_paths.toArray(new Path[all_paths.size()]));

        }


        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
    }

}
