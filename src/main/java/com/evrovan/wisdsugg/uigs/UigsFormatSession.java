/*
 * Builds per-user sessions from log records. The mapper parses each line into a UigsItem, pulls
 * the sourceid URL parameter, and emits a key of user id plus time, with the query and other
 * fields as the value. A partitioner routes on the user id alone, so each user's keys meet in one
 * reducer and arrive in sorted key order, grouped by user and ordered by the time string. The
 * reducer carries the previous key's user and timestamp across reduce calls to number sessions and
 * to report the gap since the previous key.
 */
package com.evrovan.wisdsugg.uigs;

import com.evrovan.wisdsugg.tools.QueryNormalizer;
import com.sohu.logs_process.UigsItem;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsFormatSession extends Configured implements Tool {
	
	public static class YYIDHashPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			String[] splits = strKey.split("\t");
			String yyid = "";
			if (splits.length > 0) {
				yyid = splits[0];
			}
			// Only the part before the first tab is hashed. Masking the sign bit keeps a negative
			// hashCode from giving a negative partition: -7 & Integer.MAX_VALUE is 2147483641
			// before the modulo.
			return (yyid.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}
	
	private static class UigsFormatSourceIdMapper extends
			Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		public void map(Object key, Text value, Context context) {
			String line = value.toString();

			try {
				UigsItem uigs_item = new UigsItem(line);

				String url = uigs_item.fromUrl;

				// A URL without a literal "?" is URL-decoded first, so an encoded "?" can become
				// the separator; if none appears even then, the line is printed and skipped.
				if (!url.contains("?"))
					url = URLDecoder.decode(url);

				int pos1 = url.indexOf("?");

				if (pos1 < 0) {
					System.out.println("error line=" + url);
					return;
				}

				String url_para = url.substring(pos1 + 1);
				String[] res_para = url_para.split("&");
				HashMap<String, String> paramap = new HashMap<String, String>();

				// Parameters without "=" are ignored, and a repeated name keeps its last value; a
				// missing sourceid becomes an empty field.
				for (String item : res_para) {
					int pos2 = item.indexOf("=");
					if (pos2 >= 0) {
						String paraName = item.substring(0, pos2);
						String paraValue = item.substring(pos2 + 1);
						paramap.put(paraName, paraValue);
					}
				}

				String source_id = paramap.get("sourceid");
				if (source_id == null)
					source_id = "";

				String query = uigs_item.ori_query;

				query = QueryNormalizer.normalizeQuery(query);

				String yyid = uigs_item.mid;
				String passportid = uigs_item.puid;
				String time = uigs_item.uigs_t;
				String time_str = uigs_item.timeStr;
				String log_type = uigs_item.log_type;
				String pid = uigs_item.pid;
				// A mid of "-" falls back to suv, and the record is skipped if that is "-" too.
				if (yyid.equals("-")) {
					yyid = uigs_item.suv;
				}
				
				if (yyid.equals("-")) {
					return;
				}

				// Keying on id plus the raw time string makes the shuffle sort each user's records
				// by that string, which the reducer's session numbering depends on.
				keyText.set(yyid + "\t" + time);
				valueText.set(query + "\t" + time_str + "\t" + passportid
						+ "\t" + log_type + "\t" + source_id + "\t" + pid);

				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(line);
			}
		}
	}

	public static class UigsFormatSourceIdReducer extends
			Reducer<Text, Text, Text, Text> {
		
		/**
		 * Per-task state shared across reduce calls. It holds meaning only because the partitioner
		 * keeps all keys of a user in the same task and keys arrive sorted; last_timestamp starts
		 * at 0 by field default, since setup does not set it.
		 */
		private int session_id;
		private String last_yyid;
		private long last_timestamp;
		
		@Override
		 protected void setup(Context context) throws IOException, InterruptedException {
			session_id = 0;
			last_yyid = null;
		}
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String strKey = key.toString();
			String[] keysplits = strKey.split("\t");
			String yyid = "";
			String time = "";
			long timestamp = 0;
			if (keysplits.length > 1) {
				yyid = keysplits[0];
				time = keysplits[1];
				// The first ten characters of the time field are read as the timestamp; a key
				// without a tab, a shorter time or an unparsable prefix leaves it at 0.
				if (time.length() >= 10) {
					try {
						timestamp = Long.parseLong(time.substring(0, 10));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// The gap test uses the previous key's timestamp before any reset, so a jump of more
			// than 600 (for example from 1000000000 to 1000000700) opens a new session number for
			// the same user.
			if ((timestamp - last_timestamp) > (10 * 60)) {
				session_id++;
			}
			
			// A new user overrides that test: the number restarts at 0 and the previous timestamp
			// becomes 0, so the first key of each user reports its whole timestamp as the gap.
			if (last_yyid == null || !last_yyid.equals(yyid)) {
				session_id = 0;
				last_timestamp = 0;
			}
			
			for (Text v : values) {
				try {
					// The output value is the session number, the six mapper fields, then the gap
					// to the previous key; every value under one key gets the same number and gap.
					context.write(key, new Text(session_id + "\t" + v.toString() 
							+ "\t" + (timestamp - last_timestamp)));
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw e;
				}
			}
			
			// These are recorded after writing, so the next key is compared against this one.
			last_yyid = yyid;
			last_timestamp = timestamp;
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new UigsFormatSession(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("UigsFormatSession");
		int i = 0;
		// Arguments are the output directory, the reducer count, then one or more input paths,
		// each bound to the mapper through MultipleInputs, which is why no mapper class is set
		// directly.
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);

		job.setJarByClass(UigsFormatSession.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		//session后需要user排序, 所以需要自定以Partitioner
		job.setPartitionerClass(YYIDHashPartitioner.class);
		
		
		job.setReducerClass(UigsFormatSourceIdReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, UigsFormatSourceIdMapper.class);
		}
		TextOutputFormat.setOutputPath(job, new Path(outputDir));

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);

		return succeed ? 0 : 2;
	}
}
