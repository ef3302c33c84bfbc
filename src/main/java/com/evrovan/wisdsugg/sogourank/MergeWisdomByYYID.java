package com.evrovan.wisdsugg.sogourank;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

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

public class MergeWisdomByYYID extends Configured implements Tool {

    private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {

        private static Text keyText = new Text();
        private static Text valueText = new Text();

        @Override
        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null) {
                return;
            }

            if (line.equals("")) {
                return;
            }
            String[] tokens = line.trim().split("\t");
            if (tokens.length != 3) {
                return;
            }

            String yyid = tokens[0];
            String query = tokens[1];

            double freq = 0;
            try {
                freq = Double.parseDouble(tokens[2]);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                return;
            }

            try {
                keyText.set(yyid);
                valueText.set(query + "\u0001" + freq);
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                return;
            }
        }

    }

    public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {

        public class Pair {
            public String query;
            public long freq;

            public String pairToString() {
                if (query == null) {
                    return null;
                }
                return query + "\u0001" + freq;
            }

            public Pair(String q, long f) {
                query = q;
                freq = f;
            }
        }

        public static class PairComparator implements Comparator {
            public int compare(Object o1, Object o2) {
                long f1 = ((Pair) o1).freq;
                long f2 = ((Pair) o2).freq;

                if (f1 > f2) {
                    return -1;
                } else if (f1 >= f2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }

        private static Text valueText = new Text();

        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            HashMap map = new HashMap();

            String[] tokens = null;
            String query = null;
            long freq = 0;
            long total = 0;
            Iterator valueIterator = values.iterator();
            while (valueIterator.hasNext()) {
                Text v = (Text) valueIterator.next();
                tokens = v.toString().split("\u0001");
                if (tokens.length == 2) {
                    try {
                        query = tokens[0];
                        freq = (long) Double.parseDouble(tokens[1]);
                        if (map.containsKey(query)) {
                            total = ((Long) map.get(query)) + freq;
                            map.remove(query);
                            map.put(query, total);
                        } else {
                            map.put(query, freq + 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            PriorityQueue queue = new PriorityQueue(10, new PairComparator());
            for (Iterator keyIterator = map.keySet().iterator(); keyIterator.hasNext(); ) {
                String q = (String) keyIterator.next();
                queue.add(new Pair(q, (Long) map.get(q)));
            }
            StringBuffer sb = new StringBuffer();
            String pairString = null;
            sb.append(queue.size() + "\t");
            while (queue.size() > 0) {
                pairString = ((Pair) queue.poll()).pairToString();
                sb.append(pairString + "\t");
            }
            valueText.set(sb.toString().trim());
            context.write(key, valueText);
        }
    }
    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new MergeWisdomByYYID(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = this.getConf();

        Job job = new Job(conf);
        job.setJobName("MergeWisdomByYYID jsmith");

        job.setJarByClass(MergeWisdomByYYID.class);
        job.setMapperClass(ComputeMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ComputeReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        int reduceNum = Integer.parseInt(args[3]);
        job.setNumReduceTasks(reduceNum);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        TextInputFormat.setInputPaths(job, new Path[]{new Path(args[0]), new Path(args[1])});
        TextOutputFormat.setOutputPath(job, new Path(args[2]));

        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
