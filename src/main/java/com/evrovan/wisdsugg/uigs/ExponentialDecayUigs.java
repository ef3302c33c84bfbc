/*
 * Computes, for each user id and normalized search query, a sum of exponentially decayed pv counts
 * over the last 90 days of base log data. run() lists the day directories that exist under the
 * root given in args[0], stores that root in the job configuration, and starts one MapReduce job.
 * ComputeMapper turns each pv line into a weight of 100·e^(−0.05·days), taking days from the
 * file's directory name so that yesterday counts as 0. ComputeReducer adds up the weights for each
 * id/query key, and each output line holds the id, the query and the summed weight, separated by
 * tabs.
 */
package com.evrovan.wisdsugg.uigs;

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
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 输出每个uigs_id/key下不同query的指数衰减的频率
 */
public class ExponentialDecayUigs extends Configured implements Tool {
  
  // 计算频度的mapper
  private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
    
    /**
     * Reused for every emitted record instead of allocating new writables per line.
     */
    private static Text keyText = new Text();
    private static DoubleWritable valueText = new DoubleWritable();
    /**
     * Default root; setup replaces it with the value that run() stores in the configuration, so
     * tasks on other machines also use the args[0] root.
     */
    public static String path_prefix = "/user/web_nlp/jdoe/ime_personalization/uigs/base/"; // 存放uigs基础数据根目录
    /**
     * Decay rate per day: a weight halves about every ln2/0.05 ≈ 13.9 days, e.g. 100 at 0 days and
     * about 60.65 at 10 days.
     */
    private static double alpha = 0.05; // 衰减系数
    
    /**
     * Counts calendar days from dateStr1 to dateStr2 as the difference of their day-of-year values
     * plus the length of every year begun before the later year. Returns -1 if either string does
     * not parse as yyyyMMdd or if the first date is later.
     */
    public static int getDaysBetween(String dateStr1, String dateStr2) {

      try {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
        Date date1 = myFormatter.parse(dateStr1);
        Date date2 = myFormatter.parse(dateStr2);

        Calendar d1 = Calendar.getInstance();
        d1.setTime(date1);
        Calendar d2 = Calendar.getInstance();
        d2.setTime(date2);
        // 比较末尾时间早异常
        if (d1.after(d2)) { return -1; }
        int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);
        int y2 = d2.get(Calendar.YEAR);
        // Across a year boundary the day-of-year difference is negative; e.g. from day 364 of a
        // 365-day year to day 2 of the next, 2 − 364 = −362, and adding 365 gives 3.
        if (d1.get(Calendar.YEAR) != y2) {

          d1 = (Calendar) d1.clone();
          do {
            // getActualMaximum gives 366 for leap years, so leap days are counted.
            days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
            d1.add(Calendar.YEAR, 1);
          } while (d1.get(Calendar.YEAR) != y2);

        }

        return days;

      } catch (Exception e) {
        return -1;
      }

    }
    
    // 计算某天距离此次计算日期的距离
    public static int daysBeforeToday(String dateStr) {

      // Formatting today as yyyyMMdd drops the time of day, so yesterday's date string yields 1
      // whatever hour the job runs.
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
      Calendar cal = Calendar.getInstance();
      String today = df.format(cal.getTime());

      return getDaysBetween(dateStr, today);

    }
    
    @Override
    protected void setup(Context context) {
      path_prefix = context.getConfiguration().get("path_prefix", path_prefix);
    }
    
    // base数据记录key：uigs_id+query，value：频度
    public void map(Object key, Text value, Context context) {

      // Each line that passes every check yields one record, keyed by id and query, whose value is
      // the decayed weight of a single occurrence; any other line produces no output.
      String line = value.toString();
      // line format: PC6DA58AS203E141 三初月    2   1   1352906292  UigsPC
      // UIGS/11072324    1   0
      if (line == null || line.length() < 1) { return; }
      InputSplit inputSplit = context.getInputSplit();
      Path input = ((FileSplit) inputSplit).getPath();
      String path = input.toString();
      // The file path must contain path_prefix (the root from args[0]) followed by month/day, so
      // tokens[1] is the yyyyMMdd directory.
      int pos = path.indexOf(path_prefix);
      String subpath = path.substring(pos + path_prefix.length());
      String[] tokens = subpath.split("/");
      String month = tokens[0];
      String day = tokens[1];
      // daysBeforeToday counts yesterday as 1, so subtracting one makes yesterday's data 0 days
      // old and gives it the full weight of 100.
      int days = daysBeforeToday(day) - 1; // 前一天的数据距离为0天

      tokens = line.trim().split("\t");
      // 字段数不对
      if (tokens.length < 12) { return; }

      String log_type = tokens[7];
      // 非搜索行为
      if (!log_type.equalsIgnoreCase("pv")) { return; }

      String query;
      String yyid, yyid_query;
      long freq = 1;
      double freqDecayed;

      yyid = tokens[2];
      if (yyid == null || yyid.equalsIgnoreCase("-")) { return; }

      // An exception from normalizing or writing drops only this line.
      try {
        query = QueryNormalizer.normalizeQuery(tokens[36]);
        // Character 1 separates id and query inside the key; the reducer turns it into a tab for
        // output.
        yyid_query = yyid + (char) 1 + query; // yyid + (char) 1 + query  一个yyid 多个query
        // freq is always 1, so e.g. days = 10 gives 100·e^(−0.5) ≈ 60.65.
        freqDecayed = (double) freq * 100 * Math.pow(Math.E, -1 * alpha * days);
        keyText.set(yyid_query);
        valueText.set(freqDecayed);
        context.write(keyText, valueText);
      } catch (Exception e) {
        return;
      }

    }
  }
  
  /**
   * Sums the decayed weights of one id/query key across all days; e.g. one occurrence yesterday
   * (100) and one 10 days earlier (≈60.65) give ≈160.65.
   */
  public static class ComputeReducer extends
      Reducer<Text, DoubleWritable, Text, DoubleWritable> {
    
    private static Text keyText = new Text();
    private static DoubleWritable valueText = new DoubleWritable();
    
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
      String outputLine = key.toString().replace((char) 1, '\t');
      keyText.set(outputLine);
      valueText.set(freq_sum);
      context.write(keyText, valueText);
    }
  }
  
  public static void main(String[] args) throws Exception {
    
    int ret = ToolRunner.run(new ExponentialDecayUigs(), args);
    System.exit(ret);
    
  }
  
  // 获取基础数据文件中存在的日志文件列表
  private static Path[] getFileList(String inputdir, Configuration conf) {
    // Steps back one day at a time from now for 90 steps, so the candidate directories run from
    // yesterday back to 90 days ago, each as inputdir/yyyyMM/yyyyMMdd. Missing directories are
    // only reported; an exception ends the walk and returns the paths found so far.
    List<Path> pathes = new ArrayList<Path>();
    try {
      FileSystem fs = FileSystem.get(conf);
      Date myDate = new Date();
      for (int i = 1; i < 91; ++i) {

        // Subtracts 86400 seconds, one day, from the running date, so the first step already lands
        // on yesterday.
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
      e.printStackTrace();
    }
    return pathes.toArray(new Path[pathes.size()]);
  }
  
  /**
   * Expects args[0] as the input root, args[1] as the output directory and args[2] as the number
   * of reduce tasks; returns 0 on success and 2 on failure.
   */
  public int run(String[] args) throws Exception {
    
    Configuration conf = getConf();
    // Set before the Job is built, because the Job takes its own copy of the configuration; setup
    // in each mapper reads it back.
    conf.set("path_prefix", args[0]);
    Job job = new Job(conf);
    job.setJobName("ExponentialDecayUigs asmith");
    job.setJarByClass(ExponentialDecayUigs.class);
    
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
    // This assignment only reaches mappers running in this JVM; tasks elsewhere get the root
    // through the configuration.
    ComputeMapper.path_prefix = args[0];
    Path[] paths = getFileList(args[0], conf);
    TextInputFormat.setInputPaths(job, paths);
    TextOutputFormat.setOutputPath(job, new Path(args[1]));
    
    boolean success = job.waitForCompletion(true);
    return success ? 0 : 2;
  }
  
}
