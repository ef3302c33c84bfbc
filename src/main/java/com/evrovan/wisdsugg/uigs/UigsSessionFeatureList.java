/*
 * Selects sessions that mention a query from a GBK-encoded list file and emits each of their
 * fields as a separate pair. Mapper setup loads "pornQuery.txt" into a static map. map then splits
 * each line at the first tab into query and session. When check finds a listed query among the
 * session's first 11 fields, every tab field of the session is written under that query. The
 * reducer keeps only the first field it receives per query, and the output is written with
 * GBKOutputFormat.
 */
package com.evrovan.wisdsugg.uigs;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool entry point: ToolRunner applies the generic Hadoop options to the configuration and then
 * calls run.
 */
public class UigsSessionFeatureList extends Configured 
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
        // Only the first 11 tab fields of the trimmed line are parsed. Each field needs a space
        // preceded by a number: "1.5 red shoes" gives score 1.5 and query "red shoes".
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

    
    /*
     * 按第一个tab拆分每行，只输出含黄色词的session中的各项
     */
    private static class UigsFormatSourceIdMapper 
            extends Mapper<Object, Text, Text, Text> {

        /**
         * Reused for every record; each write serializes the pair at once, so overwriting the
         * objects afterwards leaves earlier output intact.
         */
        private static Text keyText = new Text();
        private static Text valueText = new Text();
        /**
         * Keys are the lines of the list file and the value is always 1, so only membership is
         * used. The map is static, so all mapper instances in one JVM share it. Each setup adds
         * the lines again, and a repeated line just overwrites its own entry.
         */
        private static HashMap<String, Integer> pornQueryMap = new HashMap<String, Integer>();
        
        /*
         * 判断session中是否有黄色词
         */
        private boolean check (String line) {
            // Each tab-separated field's query, the text after its score and space (the whole field
            // when it has no space), is looked up. It matches only if the list holds exactly that
            // text.
            String[] tokens = line.trim().split("\t");
            String token = null;
            String query = null;
            int i = 0;
            
            // The first field is tested before the loop. The loop stops after index 10, so a
            // listed query beyond the 11th field is never seen. The method returns at the first
            // hit.
            token = tokens[i ++];
            query = token.substring(token.indexOf(" ") + 1);
            if (pornQueryMap.containsKey(query)) {
                return true;
            }
            
            for (; i < tokens.length && i < 11; ++i) {
                token = tokens[i];
                query = token.substring(token.indexOf(" ") + 1);
                if (pornQueryMap.containsKey(query)) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Counts listed queries among the first 11 fields but divides by the total number of
         * fields. Example: 13 fields with 2 hits in the first 11 gives 2/13 ≈ 0.154, and hits in
         * fields 12 and 13 are not counted.
         */
        private float checkRatio(String line) {
            String[] tokens = line.trim().split("\t");
            String token = null;
            String query = null;
            int i = 0;
            int count = 0;
            
            token = tokens[i ++];
            query = token.substring(token.indexOf(" ") + 1);
            if (pornQueryMap.containsKey(query)) {
                count ++;
            }
            
            for (; i < tokens.length && i < 11; ++i) {
                token = tokens[i];
                query = token.substring(token.indexOf(" ") + 1);
                if (pornQueryMap.containsKey(query)) {
                    count ++;
                }
            }
            
            return (float)count / (float)tokens.length;
        }
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // Opens the list by a relative path, so the file is read from the task's working
            // directory. Each line is decoded as GBK and stored exactly as read, without trimming.
            InputStreamReader isr = new InputStreamReader(
                    new FileInputStream("pornQuery.txt"), "gbk");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while((line = br.readLine()) != null)
            {
                // Integer.parseInt("1") just yields the constant 1.
                pornQueryMap.put(line, Integer.parseInt("1"));
            }
            System.out.println("Load pornQuery.txt OK!");
        }

        @Override
        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null || line.length() < 1) {
                return;
            }
            
            // Records with fewer than two tab fields after trimming are skipped. The split at the
            // first tab is taken on the untrimmed line.
            String[] tokens = line.trim().split("\t");
            try {
                if (tokens.length > 1) {
                    int idx = -1;
                    
                    idx = line.indexOf("\t");
                    if (idx != -1) {
                        String query = line.substring(0, idx);
                        String session_str = line.substring(idx + 1);
                        
                        // On a match, every field of the session is written, not only the 11 that
                        // were checked, and each field keeps its score. Example: "shoes\t0.9
                        // a\t0.4 b" writes (shoes, "0.9 a") and (shoes, "0.4 b").
                        if (check(session_str)) {
                            keyText.set(query);
                            tokens = session_str.split("\t");
                            for (int i = 0; i < tokens.length; i ++) {
                                valueText.set(tokens[i]);
                                
                                context.write(keyText, valueText);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // A failed write is printed and that record is dropped; the task keeps going.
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
            // Only the first value in each key's group is written, so a query keeps a single
            // score-query field. Which field that is depends on the shuffle order.
            if (iterator.hasNext()) {
                Text val = iterator.next();
                context.write(key, new Text(val.toString()));
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new UigsSessionFeatureList(), args);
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
        // The arguments are positional: output directory, reduce task count, then input paths. A
        // missing argument or a count that is not an integer fails before the job is submitted.
        String outputDir = args[i ++];
        int reduceNum = Integer.parseInt(args[i ++]);

        job.setJarByClass(UigsSessionFeatureList.class);
        
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        
        // Reduce
        job.setReducerClass(UigsFormatSourceIdReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(reduceNum);
        
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        // This second call replaces the output format set on the line above, so the later one
        // takes effect.
        job.setOutputFormatClass(GBKOutputFormat.class);

        // Each remaining argument becomes an input path bound to the mapper through
        // MultipleInputs, which stands in for setting a mapper class on the job.
        for (; i < args.length; i ++) {
            MultipleInputs.addInputPath(job, new Path(args[i]), 
                    TextInputFormat.class, UigsFormatSourceIdMapper.class);
        }

        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        // Waits for the job with progress output and maps success to 0 and failure to 2.
        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
    }
}
