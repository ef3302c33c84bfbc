package com.evrovan.wisdsugg.sogourank;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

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

public class MergeByYYID extends Configured implements Tool {

    private static class ComputeMapper extends Mapper<Object,Text,Text,Text> {

        private static Text keyText = new Text();
            private static Text valueText = new Text();

        @Override
            public void map(Object object,Text value,Context context) {

                String line = value.toString();
                    if(line == null) {
                        return;
                    }
                    if(line.equals("")) {
                        return;
                    }

            String[] tokens = line.trim().split("\t");

                    if(tokens.length != 3) {
                        return;
                    }

            String yyid = tokens[0];
                    String query = tokens[1].trim();
                    if(query.length() < 1) {
                        return;
                    }

                    double freq = 0;

                    try {
                        freq = Double.parseDouble(tokens[2]);
                    }catch(Exception e) {
                        e.printStackTrace(System.out);
                        return;
                    }

                    try {
                        keyText.set(yyid);
                            valueText.set(query + "\u0001" + freq);
                            context.write(keyText,valueText);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }

            }

    }

    public static class ComputeReducer extends Reducer<Text,Text,Text,Text> {

        public class Pair {
            public String query;
                public long freq;

                public String pairToString() {
                    if(query == null) {
                        return null;
                    }

                    return query + "\u0001" + freq;
                }

                public Pair(String query,long freq) {
                    this.query = query;
                    this.freq = freq;
                }

        }

        public static class PairComparator implements Comparator<Object> {

            @Override
                public int compare(Object o1,Object o2) {
                    long f1 = ((Pair) o1).freq;
                    long f2 = ((Pair) o2).freq;

                    if(f1 > f2) {
                        return -1;
                    } else if(f1 >= f2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
        }

        private static Text valueText = new Text();

        //minimum frequency of a query
        public static int MIN_VALUE = 10;

        @Override
            public void setup(Reducer.Context context) {

                try {
                    Configuration conf = context.getConfiguration();
                        int min_value = Integer.parseInt(conf.get("min_value"));
                        if(min_value > 0) {
                            MIN_VALUE = min_value;
                        }
                } catch(Exception e) {
                    e.printStackTrace();
                }

        }

        @Override
            protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

                HashMap<String, Long> map = new HashMap<String, Long>();
                    String[] tokens = null;
                    String query = null;
                    long freq = 0;
                    long total = 0;

                    for(Text val : values) {
                        tokens = val.toString().split("\u0001");

                                //-_-||，多少有点hardcode...
                                //value = querystr+"\001"+num
                                //if num is missing, skip it
                        if(tokens.length != 2) {
                                continue;
                            }
                                try {
                                    query = tokens[0];

                                            if(query.trim().length() < 1) {
                                                continue;
                                            }

                                    freq = (long)Double.parseDouble(tokens[1]);

                        //merge the same query in the query list of a user
                                        if(map.containsKey(query)) {
                                            total = map.get(query) + freq;
                                            map.remove(query);
                                            map.put(query, total);
                                        } else {
                                        map.put(query, freq+1);
                                        }

                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                    }

                    //merge the same query of a yyid and sort the query list by frequency
                                PriorityQueue<Pair> queue = new PriorityQueue<Pair>(10, new PairComparator());
                                Iterator<String> iterator = map.keySet().iterator();
                                        while(iterator.hasNext()){
                                            String q = iterator.next();
                                                    queue.add(new Pair(q, map.get(q)));
                                        }

                    StringBuffer sb = new StringBuffer();
                                    Pair p = null;
                                    int count = 0;
                                    while(queue.size() > 0) {
                                        p = queue.poll();
                                                if(p.freq < MIN_VALUE) {
                                                    continue;
                                                }
                                        sb.append(p.pairToString() + "\t");
                                                count++;
                                    }

                    if(sb.toString().trim().length() < 1){
                        return;
                    }

                    valueText.set(count + "\t" + sb.toString().trim());

                                    context.write(key, valueText);
        }
    }

    public static void main(String[] args) throws Exception {

        int ret = ToolRunner.run(new MergeByYYID(), args);
                System.exit(ret);
    }

    @Override
        public int run(String[] args) throws Exception {

            Configuration conf  = getConf();

            String minValue = args[6];
            conf.set("min_value", minValue);

            Job job = new Job(conf);
                job.setJobName("MergeByYYID asmith");

            job.setJarByClass(MergeByYYID.class);

            job.setMapperClass(ComputeMapper.class);
                job.setMapOutputKeyClass(Text.class);
                job.setMapOutputValueClass(Text.class);

                job.setReducerClass(ComputeReducer.class);
                job.setOutputKeyClass(Text.class);
                job.setOutputValueClass(Text.class);

            int reduceNum = Integer.parseInt(args[5]);
                job.setNumReduceTasks(reduceNum);

                job.setInputFormatClass(TextInputFormat.class);
                job.setOutputFormatClass(TextOutputFormat.class);

            FileSystem fs = FileSystem.get(conf);
                List<Path> pathes = new ArrayList<Path>();

                for(int i=0;i<4;i++) {
                    Path path = new Path(args[i]);

                    if (fs.exists(path)) {
                        pathes.add(path);
                            System.out.println(path.toString());
                    } else {
                        System.out.println(path.toString() + ": doesn't exist:");
                    }
                }

            TextInputFormat.setInputPaths(job, pathes.toArray(new Path[pathes.size()]));

            TextOutputFormat.setOutputPath(job, new Path(args[4]));

            boolean success = job.waitForCompletion(true);

                return success ? 0 : 2;
        }
}
