package com.evrovan.wisdsugg.sogourank;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 根据yyid合并查询词及其频率
 * 
 * 每个yyid频率最高的前11个查询词不做频率阈值过滤
 */
public class MergeByYYIDForChangsouExp extends Configured implements Tool  {

	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		@Override
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if (line == null) {
				return;
			}

			if (line.equals("")) {
				return;
			}

			String[] tokens = line.trim().split("\t");
			if (tokens.length != 3) {
				return;
			}

			String yyid = tokens[0];
			String query = tokens[1].trim();

			if(query.length() < 1) {
				return;
			}

			double freq = 0;
			try {
				freq = Double.parseDouble(tokens[2]);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return;
			}

			try {
				keyText.set(yyid);
				valueText.set(query + "\u0001" + freq);
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return;
			}
		}

	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {

		public class Pair {
			public String query;
			public long freq;

			public String pairToString() {
				if (query == null) {
					return null;
				}
				return query + "\u0001" + freq;
			}

			public Pair(String q, long f) {
				query = q;
				freq = f;
			}
		}

		public static class PairComparator implements Comparator<Object> {
			public int compare(Object o1, Object o2) {
				long f1 = ((Pair) o1).freq;
				long f2 = ((Pair) o2).freq;

				if (f1 > f2) {
					return -1;
				} else if (f1 >= f2) {
					return 0;
				} else {
					return 1;
				}
			}
		}

		private static Text valueText = new Text();
		public static int MIN_VALUE = 5;

		public void setup(Context context) {
			try {
				Configuration conf = context.getConfiguration();
				int min_value = Integer.parseInt(conf.get("min_value"));
				if (min_value > 0) {
					MIN_VALUE = min_value;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			HashMap<String, Long> map = new HashMap<String, Long>();

			String[] tokens = null;
			String query = null;
			long freq = 0;
			long total = 0;
			for (Text val : values) {
				tokens = val.toString().split("\u0001");
				if (tokens.length == 2) {
					try {
						query = tokens[0];
						if(query.trim().length() < 1) {
							continue;
						}
						freq = (long)Double.parseDouble(tokens[1]);						
						if (map.containsKey(query)) {
							total = map.get(query) + freq;
							map.remove(query);
							map.put(query, total);
						} else {
							map.put(query, freq+1); // 首次出现时额外加1
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
			}//end of for

			PriorityQueue<Pair> queue = new PriorityQueue<Pair>(10, new PairComparator()); 
			for(Iterator<String> keyIterator=map.keySet().iterator(); keyIterator.hasNext();){
				String q = keyIterator.next();
				queue.add(new Pair(q, map.get(q)));
			}
			StringBuffer sb = new StringBuffer();
			int count = 0;
			while(queue.size() > 0){
				Pair p = queue.poll();
				if(count > 10 && p.freq < MIN_VALUE) {
					continue;//低于MIN_VALUE频的不取, 前11个不做频率阈值过滤
				}
				sb.append(p.pairToString() + "\t");
				count++;
			}
			if(sb.toString().trim().length() < 1) {
				return;
			}
			valueText.set(count+"\t"+sb.toString().trim());
			context.write(key, valueText);
		}//end of reduce
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new MergeByYYIDForChangsouExp(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = this.getConf();
		String minValue = args[4];
		conf.set("min_value", minValue);

		Job job = new Job(conf);
		job.setJobName("MergeByYYID jsmith");

		job.setJarByClass(MergeByYYIDForChangsouExp.class);
		job.setMapperClass(ComputeMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ComputeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		int reduceNum = Integer.parseInt(args[3]);//"input path1 input path2 output path reducenum min_value"
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		FileSystem fs = FileSystem.get(conf);
		List<Path> pathes = new ArrayList<Path>();
		for(int i=0; i<2; i++){
			Path path = new Path(args[i]);
			if (fs.exists(path)) {
				pathes.add(path);
				System.out.println(path.toString());
			}else{
				System.out.println(path.toString()+": doesn't exist:");
			}
		}
		
		TextInputFormat.setInputPaths(job, pathes.toArray(new Path[pathes.size()]));
		TextOutputFormat.setOutputPath(job, new Path(args[2]));

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
