/*
 * Runs a Hadoop job that attaches an LDA topic vector to each line of its tab-separated inputs.
 * Each mapper loads a word segmenter and an LDA model once in setup. It then segments a line's
 * second field into space-joined words, infers topic weights and emits the raw line as key with
 * the weights as value. The reducer passes every value through under its key, so identical lines
 * end up grouped together. run takes the output directory, reducer count and input paths from its
 * arguments.
 */
package com.evrovan.wisdsugg.querylda;

import com.evrovan.nlp.wordseg.WordSegmentorJNI;
import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;
import com.evrovan.wisdsugg.querylda.lda.Constants;
import com.evrovan.wisdsugg.querylda.lda.LDA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class QueryLda extends Configured implements Tool {

  /**
   * Returning false keeps each input file in one split, so a single map task reads a whole file.
   */
  private static class SingleFileInputFormat extends TextInputFormat {
    @Override
    protected boolean isSplitable(JobContext jobcontext, Path file) {
      return false;
    }
  }

  private static class BaseMapper extends Mapper<Object, Text, Text, Text> {
    private LDA lda = new LDA();
    /**
     * Charset for decoding input bytes; setup replaces it with the "encoding" setting, or utf-8
     * when that is unset.
     */
    String encoding = "utf-8";

    @Override
    protected void setup(Context context)
        throws InterruptedException {

      System.err.println("Begin load seg...");
      WordSegmentorJNI.initWordSeg(10240);
      WordSegmentorJNI.setupSegmentor(true, true, true, 1);
      System.err.println("End load seg...");

      System.err.println("Begin Read LDA...");
      // Both paths come from the job configuration and are read as files by LDA.init, which exits
      // the process if either cannot be read.
      String wordmapFilePath = context.getConfiguration().get("wordmapFilePath");
      String modelFilePath = context.getConfiguration().get("modelFilePath");
      lda.init(wordmapFilePath, modelFilePath);
      System.err.println("End Read LDA...");

      encoding = context.getConfiguration().get("encoding");
      encoding = encoding == null ? "utf-8" : encoding;

      System.err.println("encoding:" + encoding);

    }

    @Override
    public void map(Object key, Text value, Context context)
        throws IOException, InterruptedException {
      // Decodes only the first getLength bytes, since the Text backing array can be longer than
      // its content.
      String line = new String(value.getBytes(), 0, value.getLength(), encoding);

      // Empty or short lines are still emitted with an empty value, so every input line reaches
      // the output.
      if (line == null || line.length() < 1) {
        context.write(value, new Text(""));
        return;
      }
      String[] tokens = line.trim().split("\t");
      if (tokens.length < 3) {
        context.write(value, new Text(""));
        return;
      }

      String oq = tokens[0];
      // The second tab field is the text fed to the model; a line needs at least three fields to
      // get this far.
      String query = tokens[1];

      List<String> words = new ArrayList<String>();
      List<String> postags = new ArrayList<String>();
      List<String> opts = new ArrayList<String>();
      WordSegmentorJNI.segment_opt(query, words, opts, postags);
      StringBuffer sb = new StringBuffer();
      // Joins segmented words with single spaces, the form LDA.getLDAInput splits on.
      if (words.size() > 0) {
        sb.append(words.get(0));
      }
      for (int i = 1; i < words.size(); i++) {
        sb.append(" ").append(words.get(i));
      }

      // A null result, returned when no segmented word is in the wordmap, becomes K zeros in
      // convertResult.
      ArrayList<Double> thetas = lda.ldaPredictAll(sb.toString());
      context.write(value, new Text(convertResult(thetas)));
    }

    /**
     * Builds Constants.K values, each preceded by a space, such as " 0.8 0.0 ..."; a non-null list
     * must hold at least K entries.
     */
    private String convertResult(ArrayList<Double> thetas) {
      StringBuffer sb = new StringBuffer();

      if (thetas != null)
        sb.append(" ").append(thetas.get(0));
      else
        sb.append(" ").append("0");

      for (int i = 1; i < Constants.K; i++) {
        if (thetas != null)
          sb.append(" ").append(thetas.get(i));
        else
          sb.append(" ").append("0");
      }
      return sb.toString();
    }

    @Override
    protected void cleanup(Context context)
        throws IOException, InterruptedException {
      // Frees the native segmenter that setup initialised.
      WordSegmentorJNI.releaseWordSeg();
    }

  }

  public static class BaseReducer extends Reducer<Text, Text, Text, Text> {

    protected void setup(Context context) throws IOException, InterruptedException {

    }

    @Override
    protected void reduce(Text key, Iterable<Text> values,
        Context context) throws IOException,
        InterruptedException {
      HashMap<String, Integer> vec = new HashMap<String, Integer>();

      for (Text v : values) {
        context.write(key, v);
      }
    }
  }

  /**
   * Runs the query LDA map/reduce job.
   */
  public static void main(String[] args) throws Exception {

    int ret = ToolRunner.run(new QueryLda(), args);
    System.exit(ret);
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    Job job = new Job(conf);
    // The my.job.libs setting must be present; each of its comma-separated paths is added to the
    // task classpath.
    String[] mylibs = conf.get("my.job.libs").split(",");
    for (String mylib : mylibs) {
      System.out.println("add lib " + mylib);
      job.addFileToClassPath(new Path(mylib));
    }
    job.setJobName("QueryLda");

    int i = 0;
    // Arguments are the output directory, the reducer count, then one or more input paths, each
    // read by BaseMapper.
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);

    job.setJarByClass(QueryLda.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setReducerClass(BaseReducer.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(LongWritable.class);

    job.setNumReduceTasks(reduceNum);

    job.setOutputFormatClass(TextOutputFormat.class);
    // This later call replaces TextOutputFormat, so records are written through GBKOutputFormat.
    job.setOutputFormatClass(GBKOutputFormat.class);

    for (; i < args.length; i++) {
      MultipleInputs.addInputPath(job, new Path(args[i]),
          QueryLda.SingleFileInputFormat.class, QueryLda.BaseMapper.class);
    }

    TextOutputFormat.setOutputPath(job, new Path(outputDir));

    boolean succeed = job.waitForCompletion(true);

    System.err.println("output: " + outputDir);
    // Exit status is 0 on success and 2 when the job fails.
    return succeed ? 0 : 2;
  }
}
