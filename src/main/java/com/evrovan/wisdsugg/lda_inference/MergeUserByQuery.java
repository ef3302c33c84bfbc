/*
 * Spreads each query's topic weights onto the users who searched it. The mapper reads two kinds of
 * line and keys both by query. User lines give a user id, then query '\1' count fields from the
 * third column on; each is emitted as the user's share of their own query counts. Topic lines give
 * query '\1' something, then feature:weight columns, which are emitted unchanged. For one query,
 * the reducer collects all user shares and all topic weights. It writes one line per user, keyed
 * by user id and query, with every topic weight multiplied by that user's share.
 */
package com.evrovan.wisdsugg.lda_inference;

import java.io.IOException;
import java.util.HashMap;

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

public class MergeUserByQuery extends Configured implements Tool {
  //////  mapper  //////
  private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    public void map(Object key, Text value, Context context) {
      String line = value.toString().trim();
      if ( line==null || line.length()<1 )
        return;
      try {
        String[] tokens = line.split("\t");
        // A line counts as a user line only if its third column contains '\1'. Otherwise it is
        // tried as a topic line, and lines matching neither shape are ignored.
        if ( tokens.length>=3 && tokens[2].contains(String.valueOf('\1')) ) {
          // case1: userinfo
          // 	yyid \t ... \t query1\1freq1 \t query2\1freq2 ...
          String yyid = tokens[0];
          // The initial capacity is sized to the number of query fields.
          HashMap<String, Long> map = new HashMap<String, Long>( tokens.length-2 );
          String[] pair = null;
          String query = null;
          long freq = 0, freq_sum = 0;
          for ( int i=2; i<tokens.length; i++ ) {
            pair = tokens[i].split( "\1" );
            if ( pair.length==2 ) {
              query = pair[0].trim();
              if ( query.length()<1 )
                continue;
              try {
                // A count that fails to parse is logged and skipped, so it adds nothing to
                // freq_sum.
                freq = Long.parseLong( pair[1] );
              } catch (Exception e) {
                e.printStackTrace(System.out);
                continue;
              }
              map.put(query, freq);
              freq_sum += freq;
            }
          }
          for ( String str : map.keySet() ) {
            keyText.set( str );
            // Share = count / freq_sum, so with queries a'\1'3 and b'\1'1, a gets 0.75 and b gets
            // 0.25. The value is "yyid" '\1' id '\1' share, which the reducer recognises by its
            // prefix.
            valueText.set( "yyid"+String.valueOf('\1') + yyid + String.valueOf('\1') + Double.toString( ((double)map.get(str))/freq_sum ) );
            context.write(keyText, valueText);
          }
          return;
        }
        else if ( tokens.length>=2 && tokens[1].contains(":") ) {
          // The first column of a topic line must hold exactly one '\1'; only the part before it
          // is used as the key.
          String[] pair = tokens[0].split( "\1" );
          if ( pair.length!=2 ) return;
          String query = pair[0].trim();
          if ( query.length()<1 ) return;
          // default case2: topic weight
          StringBuffer sb = new StringBuffer();
          // Columns from the second one on are passed through tab-joined and unparsed.
          for ( int i=1; i<tokens.length; i++ )
            sb.append( tokens[i]+"\t" );
          keyText.set( query );
          valueText.set( sb.toString().trim() );
          context.write(keyText, valueText);
          return;
        }
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }
  }

  //////  reducer  //////
  public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {
    private static Text keyText = new Text();
    private static Text valueText = new Text();
    /**
     * Because this field is static, the time of the last progress report is shared by all reduce
     * calls in the task JVM.
     */
    private static long startTime = System.currentTimeMillis();
    protected void reduce(Text key, Iterable<Text> values, Context context)
          throws IOException, InterruptedException {
      HashMap<String, Double> yyids  = new HashMap<String, Double>();
      HashMap<String, Double> topics = new HashMap<String, Double>();
      String tmp = null;
      String[] tokens = null;
      String yyid = null;
      double user_weight = 0;
      for ( Text val : values ) {
        tmp = val.toString();
        if ( tmp.startsWith("yyid") ) {  //yyid \1 <user id> \1 0.342
          tokens = tmp.split(String.valueOf('\1'));
          if ( tokens.length!=3 )
            continue;
          yyid = tokens[1];
          try {
            user_weight = Double.parseDouble( tokens[2] );
          } catch (Exception e) {
            e.printStackTrace(System.out);
            continue;
          }
          // A user appearing twice for this query keeps the later share.
          yyids.put(yyid, user_weight);
        }
        else if ( tmp.startsWith("f") ) { //f1:0.123 \t f2:0.142
          tokens = tmp.split("\t");
          String[] pair = null;
          String topic = null;
          double weight = 0;
          for ( int i=0; i<tokens.length; i++ ) {
            pair = tokens[i].split( ":" );
            if ( pair.length==2 && pair[0].startsWith("f") ) {
              topic = pair[0];
              try {
                weight = Double.parseDouble( pair[1] );
              } catch (Exception e) {
                e.printStackTrace(System.out);
                continue;
              }
              topics.put(topic, weight);
            }
          }
        }
      }
      for ( String yyid_tmp : yyids.keySet() ) {
        // context.progress(), every 10s
        long timeInteval = System.currentTimeMillis() - startTime;
        // Reports progress at most about every 10 seconds during a long user loop, so the
        // framework keeps seeing the task as alive.
        if ( timeInteval>10000 ) {
          context.progress();
          System.out.println("["+timeInteval+"]\tcontext.progress()");
          startTime = System.currentTimeMillis();
        }
        // single write
        keyText.set(yyid_tmp + "\t" + key.toString() );
        user_weight = yyids.get(yyid_tmp);
        StringBuffer sb = new StringBuffer();
        double weight = 0;
        for ( String topic : topics.keySet() ) {
          // For example, a share of 0.75 and f1:0.4 gives f1:0.3.
          weight = user_weight * topics.get(topic);
          sb.append( topic+":"+Double.toString(weight)+"\t" );
        }
        // If the query has no topics the value is empty, and the method returns, so none of its
        // users get a line.
        if ( sb.toString().trim().length()<1 ) return;
        valueText.set( sb.toString().trim() );
        context.write(keyText, valueText);	
      }
    }
  }

  //////  main  //////
  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new MergeUserByQuery(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    Configuration conf = new Configuration();
    // Sets the task heap and a map-task count hint on a fresh Configuration, so ToolRunner's
    // generic options are not applied.
    conf.set("mapred.child.java.opts", "-Xmx3G");
    conf.set("mapred.map.tasks", "200");
    Job job = new Job(conf);
    job.setJobName("MergeUserByQuery analyst");
    job.setJarByClass(MergeUserByQuery.class);

    job.setMapperClass(ComputeMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ComputeReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    // args[3] is the reduce count, args[0] and args[1] are the two inputs, and args[2] is the
    // output. User and topic lines are told apart by content, so either input may hold either
    // kind.
    int reduceNum = Integer.parseInt(args[3]);
    job.setNumReduceTasks( reduceNum );

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    TextInputFormat.setInputPaths(job, new Path(args[0]), new Path(args[1]));
    TextOutputFormat.setOutputPath(job, new Path(args[2]));

    boolean success = job.waitForCompletion(true);
    return success ? 0 : 2;
  }
}
