/*
 * For each value of the first tab field in three-field input lines, builds one output line listing
 * its second fields with their scores, highest score first. Each mapper passes well-formed lines
 * through as keys. FirstHashPartitioner sends every line with the same first field to one reducer,
 * and KeyDescComparator sorts them by first field, then by score descending. The reducer keeps a
 * running buffer across reduce calls, starts a new line whenever the first field changes, and
 * flushes the last one in cleanup, so it depends on that partitioning and sort order.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.IOException;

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

public class UigsSessionQueryTopK extends Configured implements Tool {
  /*
   * Partitions by the first tab-separated field of the key, so all lines
   * sharing that field reach the same reducer.
   */
  public static class FirstHashPartitioner extends Partitioner<Text, Object> {
    @Override
    public int getPartition(Text key, Object val, int numPartitions) {
      String strKey = key.toString();
      String[] splits = strKey.split("\t");
      String first="";
      if(splits.length > 0){
      	first = splits[0];
      }
      // Masking with Integer.MAX_VALUE clears the sign bit, so a negative hash still gives a
      // partition in 0..numPartitions-1; for example a hash of -1 becomes 2147483647 before the
      // modulo.
      return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }

  /**
   * Sort order for map output keys: first tab field ascending, then third field as a number
   * descending, so each first field's entries reach the reducer highest score first, then second
   * field ascending.
   */
  public static class KeyDescComparator extends WritableComparator {
    /**
     * Passing true makes the parent create Text instances, so serialized keys are deserialized
     * before this compare method sees them.
     */
    protected KeyDescComparator() {
      super(Text.class, true);
    }

    public int compare(@SuppressWarnings("rawtypes")
    WritableComparable w1, @SuppressWarnings("rawtypes")
    WritableComparable w2) {
      Text t1 = (Text) w1;
      Text t2 = (Text) w2;
      String q1 = null;
      String q2 = null;
      String r1 = null;
      String r2 = null;
      double s1 = 0.0;
      double s2 = 0.0;
      // query session query count
      String[] splits = t1.toString().split("\t");
      // Fields stay null when a key does not split into exactly three parts; the mapper only emits
      // three-field keys, which keeps the compareTo calls below from receiving null.
      if (splits.length == 3) {
        q1 = splits[0];
        r1 = splits[1];
        s1 = Double.parseDouble(splits[2]);
      }
      splits = t2.toString().split("\t");
      if (splits.length == 3) {
        q2 = splits[0];
        r2 = splits[1];
        s2 = Double.parseDouble(splits[2]);
      }

      int compare = q1.compareTo(q2); // 比较query 升序
      if (compare == 0) {
        // 比较count 降序
        compare = Double.compare(s2, s1);
      }
      if (compare == 0) {
        // Equal first field and score fall back to the second field ascending, so a\tx\t5 sorts
        // before a\ty\t5.
        return r1.compareTo(r2);
      }
      return compare;
    }
  }
  

  /**
   * Emits every line with exactly three tab-separated fields as the key,
   * with an empty value.
   */
	private static class UigsFormatSourceIdMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * Both Text objects are static and reused for every record; context.write serializes their
		 * contents immediately, so the next call can overwrite them.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		@Override
		public void map(Object key, Text value, Context context) {
      String line = value.toString();
      if (null == line || line.length() < 1) {
        return;
      }
      // trim also strips leading and trailing tabs, so empty edge fields do not count toward the
      // three.
      String[] tokens = line.trim().split("\t");
      try {
	      if (tokens.length == 3) {
	      	// The trimmed line, whose field count was taken, becomes the key.
	      	keyText.set(line.trim());
					// The value carries nothing; all data travels in the key so the comparator can
					// sort on it.
					valueText.set("");
					context.write(keyText,valueText);
	      }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
			return;
        }
    }

  public static class UigsFormatSourceIdReducer extends
      Reducer<Text, Text, Text, Text> {
  	/**
  	 * State carried across reduce calls within one task: the previous key's first field, how many
  	 * entries after the first have been appended for it, and the output line being built.
  	 */
  	private String last_key;
  	private int count;
  	private StringBuffer out;

    protected void setup(Context context) throws IOException,
        InterruptedException {
    	last_key = null;
    	count = 0;
    	out = new StringBuffer();
    }

    /*
     * Keys arrive sorted by their first field, then by score descending.
     * Joins the leading entries of each first field into one output line.
     */
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
    	String[] splits = key.toString().split("\t");
			String cur_key = "";
			String score = "";
			String cur_query = "";
	  	if(splits.length == 3){
	  		cur_key = splits[0];
	  		cur_query = splits[1];
	  		score = splits[2];
		    // The first key of the task only opens the buffer, since there is no earlier group to
		    // write.
		    if(last_key != null){
		    	if(!last_key.equals(cur_key)){
			    	// A new first field means the previous group is complete, so its line is
			    	// written and the buffer and counter are reset; the empty Text value makes
			    	// TextOutputFormat end each line with a tab separator.
			    	context.write(new Text(out.toString()), new Text());
			    	out.setLength(0);
			    	count = 0;
			    	out.append(cur_key).append("\t").append(score).append(" ").append(cur_query);
			    }else if(count < 100){
			    	out.append("\t").append(score).append(" ").append(cur_query);
			    	count ++;
			    }
		    }else{
		    	// For sorted keys a\ty\t5, a\tx\t3, b\tz\t1 the lines become "a\t5 y\t3 x" and
		    	// then "b\t1 z", with the score copied as text.
		    	out.append(cur_key).append("\t").append(score).append(" ").append(cur_query);
		    }
		    // Updated for every three-field key, including dropped ones, so the group boundary is
		    // still detected after the 100-entry limit.
		    last_key = cur_key;
	  	}
    }
    
    protected void cleanup(Context context) throws IOException,
    InterruptedException {
    	// Flushes the last group, which reduce never writes because no later first field arrives;
    	// with no keys at all it writes an empty line.
    	context.write(new Text(out.toString()), new Text());
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new UigsSessionQueryTopK(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    Job job = new Job(conf);
    job.setJobName("UigsSession");

    int i = 0;
    // Arguments are the output directory, the reducer count, then one or more input paths.
    String outputDir = args[i++];
    int reduceNum = Integer.parseInt(args[i++]);
    job.setJarByClass(UigsSessionQueryTopK.class);

    // Map
    // Will set mapper in MultipleInput
    job.setPartitionerClass(FirstHashPartitioner.class);
    job.setSortComparatorClass(KeyDescComparator.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    // Reduce
    job.setReducerClass(UigsFormatSourceIdReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setNumReduceTasks(reduceNum);

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    
    
    for (; i < args.length; i++) {
    	// addInputPath switches the job to a delegating input format and mapper, replacing the
    	// input format set above, so each path is read with this mapper.
    	MultipleInputs.addInputPath(job, new Path(args[i]), TextInputFormat.class,
        UigsFormatSourceIdMapper.class);
    }
    TextOutputFormat.setOutputPath(job, new Path(outputDir));

    boolean succeed = job.waitForCompletion(true);

    System.err.println("output: " + outputDir);

    // Exit code 0 on success, 2 on failure.
    return (succeed ? 0 : 2);
  }
}
