/*
 * Runs a MapReduce job that keeps the tab-separated result lines whose query is on a GBK query
 * list. It tags each kept line with the name of its input file's parent directory and groups the
 * lines by query. Each mapper's setup first loads the list, read from the local path in the
 * query_path setting (default gamequery.txt). Setup then finds the parent directory by unwrapping
 * the MultipleInputs split, so map can rely on both. The reducer counts lines whose second field
 * is above 0.1 as porn and the rest as ok. It writes the key with those counts and its lines.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PornResultGameQuery extends Configured implements Tool {
	
	private static class UigsFormatSourceIdMapper extends
	Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
	    private static Text valueText = new Text();
	    
	    /**
	     * Set once per mapper in setup and prefixed to every emitted value; it stays null when the
	     * file path has 2 or fewer segments.
	     */
	    private String input_path;
	    /**
	     * Static, so it is shared by every mapper instance in one JVM; only its keys are used, as
	     * a set, and each value is 1.
	     */
	    private static HashMap<String, Integer> pornQueryMap = new HashMap<String, Integer>();

		@Override
		protected void setup(Mapper.Context context) throws IOException,
			InterruptedException {
			   	
			   	// The path is opened with FileInputStream, so it names a local file; a relative
			   	// name is resolved against the task's working directory.
			   	String query_path = context.getConfiguration().get("query_path", "gamequery.txt");
			   	
			   	InputStreamReader isr = new InputStreamReader(new FileInputStream(query_path), "gbk");
			   	BufferedReader br = new BufferedReader(isr);
			   	String str = null;
			   	// Each whole line, untrimmed and decoded as GBK, becomes one key, so a match in
			   	// map must be exact, including spaces.
			   	while((str = br.readLine()) != null) {
			   		pornQueryMap.put(str, Integer.parseInt("1"));
			   	}
			   	br.close();
			   	
			   	String file = null;
                InputSplit inputSplit = context.getInputSplit();
                Class<? extends InputSplit> splitClass = inputSplit.getClass();
                FileSplit fileSplit = null;
                // MultipleInputs wraps the real split; unwrap it to reach the file path
                if (!splitClass.equals(FileSplit.class)
                        && splitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
                        try {
                                // The wrapper class can't be named directly from here, so its
                                // getInputSplit is looked up by name and made accessible by
                                // reflection.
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

                file = fileSplit.getPath().toString();
                System.out.println("file="+file);
              
                if(file != null) {
                    // Example: a path like /logs/a/part-00000 splits into "", "logs", "a",
                    // "part-00000", so input_path becomes "a".
                    String[] segments = file.split("/");
                
                    // name of the directory holding the input file
                    if(segments.length > 2) {
                    	input_path = segments[segments.length-2];
                    }
                }
                
			   System.out.println("Load pornQuery.txt OK!");
		}
		@Override
		public void map(Object key, Text value, Context context) {
			String strCur = value.toString();
			if(strCur == null || strCur.length() < 1)
				return ;
			String[] tmpStrings = strCur.trim().split("\t");
			try {
				if(tmpStrings.length <= 3) {
					return;
				}
				int cur = 0;
				cur++;
				cur++;
				String query = tmpStrings[cur++];
				
				// The third field is looked up as it stands, with no trimming or normalizing, and
				// lines whose query is not on the list are dropped.
				if(pornQueryMap.containsKey(query)) {
					keyText.set(query);
					// The directory name is put first, so the reducer's field indexes are one
					// higher than in the raw line.
					valueText.set(new Text(input_path+"\t"+strCur));
					context.write(keyText, valueText);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static class UigsFormatSourceIdReducer extends
	Reducer<Text, Text, Text, Text> {
		protected void setup(Reducer.Context context) throws IOException,
		InterruptedException {

		}
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			StringBuffer sb = new StringBuffer();
      
      int porn_num = 0;
      int ok_num = 0;
			
			for (Text val: values) {   		
				String strCur = val.toString();
				if(strCur == null || strCur.length() < 1)
			return ;
				String[] tmpStrings = strCur.trim().split("\t");
				// More than 4 fields are needed here, one more than the mapper checks, because of
				// the prefixed directory.
				if(tmpStrings.length <= 4) {
					continue;
				}
				int cur = 0;
				// The increment skips field 0, the directory name; field 1 is the probability and
				// field 2 the class.
				cur++;
				double pronProb = Double.parseDouble(tmpStrings[cur++]);
				int pornClass = Integer.parseInt(tmpStrings[cur++]);
        
        if (pronProb > 0.1) {
        	++porn_num;
        } else {
          	++ok_num;
        }

				sb.append(strCur).append("\t");
			}
      
      // No threshold is applied. A key whose lines were all skipped for being too short still gets
      // "0", "0" and an empty list.
      context.write(key, new Text(porn_num + "\t" + ok_num + "\t" + sb.toString()));
		}
	}
	
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new PornResultGameQuery(), args);
		System.exit(res);
	}
	
	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UigsSessionFeature");
		
		int cur = 0;
		// Arguments are the output path, the reducer count, then one or more input paths, each
		// read by the same mapper.
		String outPath = args[cur++];
		int nReduceNum = Integer.parseInt(args[cur++]);
		
		job.setJarByClass(PornResultGameQuery.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(nReduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		for(int i = cur; i < args.length; ++i)
		{
			MultipleInputs.addInputPath(job,	new Path(args[i]), TextInputFormat.class, UigsFormatSourceIdMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outPath));
		boolean success = job.waitForCompletion(true);
		System.err.println("output: " +outPath);
		return success ? 0 : 2;
	}
}
