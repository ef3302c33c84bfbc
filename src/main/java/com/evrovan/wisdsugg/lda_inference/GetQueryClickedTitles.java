/*
 * Joins, per query, the types it is tagged with and its clicked titles from several inputs, then
 * keeps queries with enough clicks. The mapper recognises two line shapes. A single query '\1'
 * type column is emitted as "TYPE:" plus the type. A query followed by title columns is emitted as
 * the rest of the line from its first tab. The reducer gathers distinct types, concatenates title
 * text and counts titles with at least MIN_CLICK_NUM clicks. It writes the query with its types
 * and all its titles only when those counts pass fixed thresholds.
 */
package com.evrovan.wisdsugg.lda_inference;

import java.io.IOException;
import java.util.HashSet;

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

/*
该程序的功能：把mos和tft中的query对应的titles等全部聚集到一起
        args[0..3]	input paths
        args[4]		output path
        args[5]		reduce_num
 */

public class GetQueryClickedTitles extends Configured implements Tool {
  //////  mapper  //////
  private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    public void map(Object key, Text value, Context context) {
      String line = value.toString().trim();
      if ( line==null || line.length()<1 )
        return;
      try {
        String[] tokens = line.trim().split("\t");
        String query = null, type = null;
        // A single-column line without '\1' makes infos[1] throw; the catch logs it and skips the
        // line.
        if ( tokens.length==1 ) {  //query type
          String[] infos = tokens[0].split(String.valueOf('\1'));
          query = infos[0];
          type  = infos[1];
          keyText.set( query );
          valueText.set( "TYPE:"+type );
          context.write(keyText, valueText);
        }
        else if ( tokens.length>1 ) {  //	query title1 freq1 title2 freq2 ...
          query = tokens[0];
          // The substring keeps the leading tab, so when the reducer concatenates several such
          // values every title field stays tab-separated.
          String titles = line.substring( line.indexOf("\t") );
          keyText.set( query );
          valueText.set( titles );
          context.write(keyText, valueText);
        }
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }
  }

  //////  reducer  //////
  public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
    private static Text valueText = new Text();
    private static int MIN_CLICK_NUM = 3; //minimum title click number
    protected void reduce(Text key, Iterable<Text> values, Context context)
          throws IOException, InterruptedException {
      HashSet<String> types_set = new HashSet<String>();
      String titles = "";
      for ( Text val : values ) {
        if ( val.toString().startsWith("TYPE:") ) {
          // A type containing ':' splits into more than two parts and is dropped, as is an empty
          // type.
          String[] pair = val.toString().split(":");
          if ( pair.length==2 && pair[1].length()>0 )
            types_set.add( pair[1] );
        }
        else
          titles += val.toString();  //title1 freq1 title2 freq2 ...
      }

      // Queries without any type or without any title text produce no output.
      if ( types_set.size()<1 ) return;
      if ( titles==null || titles.length()<1 ) return;

      //filter titles by frequency, also caculate total click and clicked url numbers
      String[] tokens, pair;
      int total_click_num = 0;
      int total_url_num   = 0;
      // The leading tab yields an empty first token. That token, and any token not of the form
      // title '\1' count, is skipped.
      tokens = titles.split("\t");
      pair = null;
      for ( String token : tokens ) {
        pair = token.split( "\1" );
        if ( pair.length!=2 )
          continue;
        try {
          // Only titles clicked at least MIN_CLICK_NUM (3) times count toward the totals. For
          // example, a'\1'4, b'\1'2 and c'\1'3 give total_click_num 7 and total_url_num 2.
          if ( Integer.parseInt( pair[1] ) >= MIN_CLICK_NUM ) {
            total_click_num += Integer.parseInt( pair[1] );
            total_url_num ++;
          }
        } catch (Exception e) {
          e.printStackTrace(System.out);
        }
      }

      // Logs every key's click total to the task's stdout, whether or not the key is written.
      System.out.println( key.toString()+"\t"+total_click_num );
      // Requires at least 5 qualifying clicks across at least 2 qualifying titles. The example
      // above passes and writes all three titles, including b, because the filter only affects the
      // totals.
      if ( total_click_num>=5 && total_url_num>=2 ) {
        StringBuffer types = new StringBuffer();
        for ( String str : types_set ) {
          if ( types.length()<1 )
            types.append( str );
          else
            types.append( String.valueOf('\1')+str );
        }
        // Types are joined with '\1'. Because titles already starts with a tab, the output line
        // has an empty field between the types and the first title.
        valueText.set( types.toString()+"\t"+titles );
        context.write( key, valueText );
      }
    }
  }

  //////  main  //////
  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new GetQueryClickedTitles(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    Configuration conf = new Configuration();
    // A fresh Configuration is built here, so generic options parsed by ToolRunner do not apply;
    // only the task heap is set.
    conf.set("mapred.child.java.opts", "-Xmx4G");
    Job job = new Job(conf);
    job.setJobName("GetQueryClickedTitles analyst");
    job.setJarByClass(GetQueryClickedTitles.class);

    job.setMapperClass(ComputeMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ComputeReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    int reduceNum = Integer.parseInt(args[5]);
    job.setNumReduceTasks( reduceNum );

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    TextInputFormat.setInputPaths(job, new Path(args[0]), new Path(args[1]), new Path(args[2]), new Path(args[3]));
    TextOutputFormat.setOutputPath(job, new Path(args[4]));

    boolean success = job.waitForCompletion(true);
    return success ? 0 : 2;
  }
}
