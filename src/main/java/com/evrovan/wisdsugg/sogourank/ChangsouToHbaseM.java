/*
 * Sums per-user query counts in a MapReduce job that reads tab-separated yyid, query and count
 * lines from several input directories. It writes one line for each yyid, type and day, listing
 * every query with its summed count. The mapper takes type and day from its input file's directory
 * names and packs them with yyid and the normalized query into a four-field key. The partitioner
 * hashes only the yyid, and the sort then places keys sharing a yyid, type and day prefix next to
 * each other. The reducer buffers one such group and writes it when the prefix changes, then once
 * more in cleanup.
 */
package com.evrovan.wisdsugg.sogourank;

import com.evrovan.wisdsugg.tools.DateUtil;
import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ChangsouToHbaseM extends Configured implements Tool {
    /**
     * Routes a record by the text before its first tab, the yyid, so type, day and query do not
     * affect which reducer gets it; the reducer's group flushing relies on this.
     */
    public static class FirstHashPartitioner extends Partitioner<Text, Object>
    {
        @Override
        public int getPartition(Text key, Object val, int numPartitions) 
        {
            String strKey = key.toString();// yyid/type/day/query
            String[] splits = strKey.split("\t");
            String first ="";
            if(splits.length>0)
            {
                first = splits[0];//yyid
            }
            
            // Masking clears the sign bit so a negative hash still lands in range: a hashCode of
            // -7 becomes 2147483641 before the modulo.
            return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }
    
    private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
        /**
         * These writables are shared and reused for every record, since each write serializes
         * their current contents.
         */
        private static Text keyText = new Text();
        private static DoubleWritable valueText = new DoubleWritable();
        private static double alpha = 0.1;
        private static double old_alpha = 0.05;
        private String day ="";
        private String type="";
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            String path = null;
            InputSplit inputSplit = context.getInputSplit();
            Class<? extends InputSplit> splitClass = inputSplit.getClass();
            FileSplit fileSplit = null;
            // Inputs added through MultipleInputs arrive wrapped in TaggedInputSplit, which is not
            // public, so its getInputSplit method is called by reflection to reach the inner
            // FileSplit and its path.
            if (!splitClass.equals(FileSplit.class) && splitClass.getName().equals(    //multiinput 通过字段获取路径（路径在基类）.
                            "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
                try {                    
                        Method getInputSplitMethod = splitClass.getDeclaredMethod("getInputSplit");
                        getInputSplitMethod.setAccessible(true);
                        fileSplit = (FileSplit) getInputSplitMethod.invoke(inputSplit);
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
            
            path = fileSplit.getPath().toString();
            System.err.println("path:" + path);
            String[] arr = path.split("/");
            // Day is the directory just above the file and type the one three levels above it: for
            // a/T/x/D/part-00000 the mapper gets day D and type T.
            day = arr[arr.length-2];
            type = arr[arr.length-4];
        }   

        @Override
        public void map(Object key, Text value, Context context) {
            String line;
            line = value.toString();
            if (line == null || line.length() < 1) {
                return;
            }
            
            if (day==null || day.length()==0 || type==null || type.length()==0) {
                System.err.println("Error: parse hour for path failed:"
                        + ((FileSplit) context.getInputSplit()).getPath());
                return;
            }
            int days = DateUtil.daysBeforeToday(day) - 1;
            String[] tokens = line.trim().split("\t");
            // Lines must hold exactly yyid, query and count; anything else is dropped.
            if (tokens.length != 3) //请勿修改
            {
                return;
            }
            try {
                String yyid = tokens[0];
                String query = QueryNormalizer.normalizeQuery(tokens[1]);
                // The reducer splits this key back on tabs and needs exactly four fields in this
                // order, so the layout here must match its parsing.
                String yyid_query=yyid + "\t" + type + "\t"+day+"\t"+query;//yyid,type,day,query作为key
                // A count that is not a number throws here, and the catch below skips the line.
                double freq = Double.parseDouble(tokens[2]);
                double freqDecayed = 0;
                freqDecayed = freq;
                keyText.set(yyid_query);
                valueText.set(freqDecayed);//每个中间key,可能有多个value，与之对应
                context.write(keyText, valueText);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Builds one output line per yyid, type and day group. State carries across reduce calls, so
     * it depends on all keys of a group arriving one after another.
     */
    public static class ComputeReducer extends Reducer<Text, DoubleWritable, Text, Text> {
        public int MAX_QUERY_LEN = 20;
        public int MIN_VALUE = 0;
        private String last_key = "";
        /**
         * Maps each query to its summed count for the group named by last_key.
         */
        HashMap<String,Double> map=new HashMap<String,Double>();
          
        protected void setup(Context context) throws IOException, InterruptedException 
        {
            try{
                last_key = "";
                Configuration conf=context.getConfiguration();
                int min_value = conf.getInt("min_value", 0);
                // Configured values replace the defaults only when greater than zero, so a missing
                // or zero setting keeps them.
                if(min_value >0)
                {
                    MIN_VALUE = min_value;
                }
                int min_query_len = conf.getInt("min_query_len", 0);
                if(min_query_len > 0)
                {
                    MAX_QUERY_LEN = min_query_len;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }            
        }
        
        @Override
        protected void reduce(Text key, Iterable<DoubleWritable> values, Context context)
                throws IOException, InterruptedException {
            double freq_sum = 0;
            int count = 0;
            double freq = 0;
            String[] items = key.toString().split("\t");
            System.err.println(key.toString());
            if(items.length != 4)
            {
                return;
            }
            int i=0;
            String yyid = items[i++];
            String type = items[i++];
            String day = items[i++];
            String query = items[i++];
            query=query.trim();
            yyid=yyid.trim();
            // Records whose trimmed yyid is not exactly 32 characters are dropped before they can
            // start or join a group.
            if(yyid.length()!= 32 )
            {
                return;
            }
            String key_str =  yyid+"\t"+type+"\t"+day;
            System.err.println("key:"+key_str);
            System.err.println("last:"+last_key);
            // A new prefix means the previous group is complete, so it is written and cleared
            // before this key's counts are added. last_key still names the old group while output
            // runs.
            if(last_key.length()>0 && !last_key.equals(key_str))
            {
                System.err.println("out");
                output(context);
                map.clear();
            }
            //sum value
            for (DoubleWritable v : values) {
            try {
                    freq = v.get();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    freq = 0;
                }

                    freq_sum += freq;
            }
            //add to query map
            last_key = yyid+"\t"+type+"\t"+day;
            // At most 1000 queries are kept per group; once the map is full, new queries and
            // further sums for kept ones are ignored. Two keys whose queries differ only in
            // surrounding whitespace merge here after the trim.
            if(map.size() < 1000)
            {
                if(map.containsKey(query))
                {
                    double total = map.get(query) + freq_sum;
                    map.remove(query);
                    map.put(query, total);
                }
                else
                {
                    map.put(query,freq_sum);
                }
            }
        }
        /**
         * Writes the buffered group as yyid, type, day and then each query joined to its sum by a
         * U+0001 character. The whole line goes in the key, with an empty value.
         */
        private void output(Context context)
        {
            Iterator<String> iterator1 = map.keySet().iterator();
            //yyid,type,day
            String[] items = last_key.toString().split("\t");
            // Before any record has been reduced, last_key is empty and splits to one field, so
            // cleanup on an empty task writes nothing.
            if(items.length != 3)
            {
                return;
            }
            int i=0;
            String yyid = items[i++];
            String type = items[i++];
            String day = items[i++];
            String column_name = type+"\t"+day;            
            StringBuffer words = new StringBuffer();
            while (iterator1.hasNext()) {
                //总共几个query， 将  query   词频 放入map，循环遍历
                String q = iterator1.next();
                // A query abc with sum 3 becomes abc, U+0001, 3.0 and a tab. Because this is a
                // HashMap, queries appear in no set order.
                words.append(q+'\01'+map.get(q)).append("\t");//词+词频为1item,生成字符串
            }
                        
            try {
                // trim drops the tab left after the last pair.
                context.write(new Text(yyid+"\t" + column_name+"\t"+words.toString().trim()),new Text());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Flushes the last group, which no later key change would trigger.
         */
        protected void cleanup(Context context) throws IOException, InterruptedException {
            output(context);
        }
    }

    public static void main(String args[]) throws Exception {
        int ret = ToolRunner.run(new ChangsouToHbaseM(), args);
        System.exit(ret);
    }

    /**
     * Lists up to 91 existing day directories of the form inputdir/yyyyMM/yyyyMMdd, walking back
     * one day at a time. An exception stops the walk and returns the paths found so far.
     */
    public static Path[] getFileList(String inputdir, Configuration conf) 
    {
        List<Path> pathes = new ArrayList<Path>();
        try {
                FileSystem fs = FileSystem.get(conf);
            
                Date myDate = new Date();
                for (int i = 0; i < 91; i++) {
                        // The clock moves back a day before formatting, so the first directory
                        // checked is yesterday's, not today's.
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
    
    /**
     * Arguments are the output directory, the reducer count, then one or more input directories.
     */
    public int run(String[] args) throws Exception {
    
        Configuration conf = getConf();
        
        int i=0;
        String outputTable = args[i++];
        Job job = new Job(conf);
        int reduceNum = Integer.parseInt(args[i++]);
        job.setNumReduceTasks(reduceNum);
        job.setJobName("changsou to hbase");
        job.setJarByClass(ChangsouToHbaseM.class);
        job.setPartitionerClass(FirstHashPartitioner.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(DoubleWritable.class);
        List<Path> pathes = new ArrayList<Path>();
        for (; i < args.length; i++) 
        {
            // Each input directory gets its own tagged split, which is why the mapper's setup
            // unwraps TaggedInputSplit.
            MultipleInputs.addInputPath(job, new Path(args[i]), 
                    TextInputFormat.class, ComputeMapper.class);//多路径，files01.txt&files02.txt
        }

        job.setReducerClass(ComputeReducer.class);
        
        org.apache.hadoop.mapreduce.lib.output.TextOutputFormat.setOutputPath(job, new Path(outputTable));
        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: "+outputTable);
        // Returns 0 on success and 2 on failure, and main passes this to System.exit.
        return (succeed?0:2);
    }
};
