/*
 * Turns query-session text lines into one feature line per query. The mapper splits each input
 * line at its first tab into a query key and a session string. The framework groups the pairs by
 * query. The reducer keeps the first session it receives for each query and rewrites it through
 * GeFeature as the tab-joined queries of its first 11 fields, with the scores dropped. run binds
 * the mapper to every input path, sets the reduce task count and blocks until the job ends.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool entry point: ToolRunner parses the generic Hadoop options into the configuration before it
 * calls run with the remaining arguments.
 */
public class UigsSessionFeature extends Configured 
    implements Tool {

    /**
     * Holds one parsed "score query" field of a session.
     */
    private static class SessionItem {
        private String query;
        private double score;
        
        public String getQuery() {
            return query;
        }
        public void setQuery(String query) {
            this.query = query;
        }
        public double getScore() {
            return score;
        }
        public void setScore(double score) {
            this.score = score;
        }
    }
    
    /*
     * 解析session中的"打分 query"项（最多11个）
     */
    private static List<SessionItem> GetSessionItem(String line) {
        // The line is trimmed and split on tabs, and only the first 11 fields are parsed. Each
        // field must contain a space with a number before it, so "0.8 cheap flights" becomes score
        // 0.8 and query "cheap flights".
        List<SessionItem> items = new ArrayList<SessionItem>();
        String[] tokens = line.trim().split("\t");
        String token = null;
        double score = 0.0;
        String query = null;
        SessionItem session = null;
        int idx = -1;
        int i = 0;
        
        for (i = 0; i < tokens.length && i < 11; ++i) {
            token = tokens[i];
            idx = token.indexOf(" ");
            
            score = Double.parseDouble(token.substring(0, idx));
            query = token.substring(idx + 1);
            
            session = new SessionItem();
            session.setQuery(query);
            session.setScore(score);
            
            items.add(session);
        }
        
        return items;
    }

    private static String GeFeature(String line) {
        String[] tokens = line.trim().split("\t");
        StringBuffer sb = new StringBuffer();
        
        String token = null;
        String query = null;
        int idx = -1;
        int i = 0;
        
        // The first field is read outside the loop, so the result starts with a query and has no
        // leading tab. Splitting a trimmed string yields at least one element, so tokens[0] exists
        // even for an empty line.
        token = tokens[i ++];
        idx = token.indexOf(" ");
        if (idx != -1) {
            query = token.substring(idx + 1);
        } else {
            query = token;
        }
        sb.append(query);
        
        // The loop stops after index 10, so at most 11 queries are kept and any later fields are
        // dropped.
        for (; i < tokens.length && i < 11; ++i) {
            token = tokens[i];
            // With no space, indexOf gives -1 and substring(0) keeps the whole field, the same as
            // for the first field. Example: "0.9 a\t0.5 b\tc" gives "a\tb\tc".
            idx = token.indexOf(" ");
            query = token.substring(idx + 1);
            
            sb.append("\t").append(query);
        }
        
        return sb.toString();
    }
    
    /**
     * Routes keys by the text before the first tab only, so keys that share that field go to the
     * same reduce task whatever follows it.
     */
    public static class FirstHashPartitioner 
            extends Partitioner<Text, Object>{
        @Override
        public int getPartition(Text key, Object val, int numPartitions) {
            String strKey = key.toString();
            String[] splits = strKey.split("\t");
            String first = "";
            if (splits.length > 0) {
                first = splits[0];
            }
            // Masking the sign bit keeps the hash non-negative before the modulo. For example, a
            // hash of -7 becomes 2147483641, which gives partition 1 when there are 4 partitions.
            return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    /**
     * Orders three-field tab keys "query\tx\tscore" ascending by query, then from high to low
     * score. Example: "a\tx\t2.0" sorts before "a\ty\t1.0", and both sort before "b\tz\t9.0".
     */
    public static class KeyDescComparator extends WritableComparator {
        
        protected KeyDescComparator() {
            // Passing true makes the base class create Text instances, so the byte-level compare
            // deserializes both keys and calls the object compare below.
            super(Text.class, true);
        }

        public int compare(WritableComparable w1, WritableComparable w2) {
            Text t1 = (Text)w1;
            Text t2 = (Text)w2;

            String q1 = null;
            String q2 = null;
            double s1 = 0;
            double s2 = 0;

            String[] splits = t1.toString().split("\t");
            if (splits.length == 3) {
                q1 = splits[0];
                s1 = Double.parseDouble(splits[2]);
            }
            
            splits = t2.toString().split("\t");
            if (splits.length == 3) {
                q2 = splits[0];
                s2 = Double.parseDouble(splits[2]);
            }
            
            int compare = q1.compareTo(q2);
            if (compare == 0) {
                // The arguments are swapped so that a higher score sorts first.
                return Double.compare(s2, s1);
            } else {
                return compare;
            }
        }
    }
    
    /*
     * 按第一个tab将每行拆分为query和session串
     */
    private static class UigsFormatSourceIdMapper 
            extends Mapper<Object, Text, Text, Text> {

        /**
         * Output objects are shared and refilled for each record. context.write serializes the
         * pair when it is called, so refilling them does not change pairs already written.
         */
        private static Text keyText = new Text();
        private static Text valueText = new Text();
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
        }

        @Override
        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null || line.length() < 1) {
                return;
            }
            
            // Records with fewer than two tab fields after trimming are skipped. The split that
            // follows uses the untrimmed line at its first tab, so the key is everything before
            // that tab and the session keeps all remaining fields, tabs included.
            String[] tokens = line.trim().split("\t");
            try {
                if (tokens.length > 1) {
                    int idx = -1;
                    
                    idx = line.indexOf("\t");
                    if (idx != -1) {
                        String query = line.substring(0, idx);
                        String session_str = line.substring(idx + 1);
                        
                        keyText.set(query);
                        valueText.set(session_str);
                        
                        context.write(keyText, valueText);
                    }
                }
            } catch (IOException ex) {
                // A failed write is only printed; that record is dropped and the task continues.
                ex.printStackTrace();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    } 

    /*
     * 对中间数据去重
     */
    public static class UigsFormatSourceIdReducer 
            extends Reducer<Text, Text, Text, Text> {
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
        }
        
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) 
                throws IOException, InterruptedException {
            int i = 0;
            List<Double> scoreList = new ArrayList<Double>();
            
            Iterator<Text> iterator = values.iterator();
            // Only the first value in each key's group is used, so several sessions for one query
            // collapse to a single line. Which session comes first depends on the shuffle order.
            if (iterator.hasNext()) {
                Text val = iterator.next();
                context.write(key, new Text(GeFeature(val.toString())));
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        // The process exit code is whatever run returns.
        int ret = ToolRunner.run(new UigsSessionFeature(), args);
        System.exit(ret);
    }

    /*
     * 参数-1：result；
     * 参数-2：reduce个数；
     * 参数-3~N：session；
     */
    public int run(String[] args) 
        throws Exception {
        
        Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("UigsSessionFeature");

        int i = 0;
        // The arguments are positional: output directory, reduce task count, then input paths.
        // Fewer than two arguments, or a count that is not an integer, fails here before any job
        // is submitted.
        String outputDir = args[i ++];
        int reduceNum = Integer.parseInt(args[i ++]);

        job.setJarByClass(UigsSessionFeature.class);
        
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        
        // Reduce
        job.setReducerClass(UigsFormatSourceIdReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(reduceNum);
        
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        // MultipleInputs binds each path to the mapper, which is why no mapper class is set on the
        // job directly. Every argument after the first two is read as a path.
        for (; i < args.length; i ++) {
            MultipleInputs.addInputPath(job, new Path(args[i]), 
                    TextInputFormat.class, UigsFormatSourceIdMapper.class);
        }

        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        // Blocks until the job finishes and prints its progress. Returns 0 on success and 2
        // otherwise.
        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
    }
}
