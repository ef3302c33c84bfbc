/*
 * Keeps the full log lines of every user id that issued at least one query from a list file. The
 * mapper emits each valid line under "id\t1" and, when its query is listed, an empty marker under
 * "id\t0". The partitioner hashes only the id, so both keys reach one reducer. There the default
 * Text order puts "id\t0" just before "id\t1". The reducer remembers the previous id across calls
 * and writes the lines of an "id\t1" key only when its marker key came right before it.
 */
package com.evrovan.wisdsugg.usersession;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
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

public class SessionStrByCase extends Configured implements Tool {
	public static class FirstHashPartitioner extends Partitioner<Text, Object> {
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String first = "";
			if (splits.length > 0) {
				first = splits[0];
			}
			return (first.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();
		private String input_path;
		
		/**
		 * Static, so it is shared by all mapper instances in a task JVM; only key presence is
		 * checked.
		 */
		private static HashMap<String, Integer> queryMap = new HashMap<String, Integer>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// The list file comes from the query_path setting (default gamequery.txt) and is read
			// as GBK; each line is trimmed, and lines starting with # are skipped.
			String query_path=context.getConfiguration().get("query_path","gamequery.txt");
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					query_path), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				line=line.trim();
				if(line.startsWith("#")) continue;
				queryMap.put(line, Integer.parseInt("1"));
			}
			br.close();
			
			String file = null;
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> splitClass = inputSplit.getClass();
			FileSplit fileSplit = null;
			// With MultipleInputs the split is a TaggedInputSplit wrapping the real FileSplit, so
			// the wrapped split is fetched through its getInputSplit method.
			if (!splitClass.equals(FileSplit.class)
					&& splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				// TaggedInputSplit is not public, so its wrapped split is read via reflection

				try {
					Method getInputSplitMethod = splitClass
							.getDeclaredMethod("getInputSplit");
					getInputSplitMethod.setAccessible(true);
					fileSplit = (FileSplit) getInputSplitMethod
							.invoke(inputSplit);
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
			file = fileSplit.getPath().toString();
			System.out.println("file=" + file);
			if (file != null) {
				// input_path becomes the parent directory name of the split's file, so
				// .../logs/day1/part-00000 gives day1; a path with two or fewer segments leaves it
				// null.
				String[] arr = file.split("/");
				if (arr.length > 2)
					this.input_path = arr[arr.length - 2];
			}
			System.out.println("Load pornQuery.txt OK! path=" + input_path);
		}

		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null || line.length() < 1)
				return;
			String[] tokens = line.trim().split("\t");
			// Needs at least four fields, an id of five or more characters and a query of 1 to 15
			// characters after trimming; field 1 is skipped.
			if(tokens.length<4) return;
			int i=0;
			String yyid=tokens[i++];
			i++;
			String session_id=tokens[i++];
			String query=tokens[i++];
			if (yyid.length() < 5)
				return;
			query=query.trim();
			if(query.length()<1) return;
			if(query.length()>15) return;
			try {

				// Every passing line is emitted untrimmed under the id's "\t1" key, so it can be
				// written later if a marker for the same id exists.
				keyText.set(yyid+"\t1");
				valueText.set(line);
				context.write(keyText, valueText);

				// One marker is emitted per listed query occurrence; duplicates share the key
				// "id\t0" and arrive in a single reduce call.
				if (queryMap.containsKey(query)) {
					keyText.set(yyid+"\t0");
					valueText.set("");
					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(line);
			}

		}
	}
	/**
	 * Joins keys with tabs in HashMap iteration order; an empty map gives an empty string.
	 */
	public static String Map2Str(HashMap<String, Integer> map) {

		StringBuffer sb = new StringBuffer();
		int count = 0;
		Set<String> key = map.keySet();
		for (Iterator<String> it = key.iterator(); it.hasNext();) {
			if (count == 0)
				sb.append(it.next());
			else
				sb.append("\t").append(it.next());
			count++;
		}
		return sb.toString();
	}

	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {

		private String last_key;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			last_key = null;
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String cur_key = null;
			String tag = null;
			String[] splits = key.toString().split("\t");
			if (splits.length == 2) {
				cur_key = splits[0];
				tag=splits[1];
			}else{
				return;
			}
			// Within a partition the two keys of one id sort next to each other, "\t0" first,
			// because ids come from a tab split and hold no tab. An id with only a "\t1" key
			// writes nothing.
			if (last_key != null && last_key.equals(cur_key)) {
				for(Text v:values){
					context.write(v,new Text(""));
				}
			}
			last_key = cur_key;

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new SessionStrByCase(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("SessionStrByCase");
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(SessionStrByCase.class); // class is required

		job.setPartitionerClass(FirstHashPartitioner.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// Each argument after the output directory and reducer count is an input path read by this
		// mapper.
		for (; i < args.length; ++i) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, UigsFormatSourceIdMapper.class);

		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}
}
