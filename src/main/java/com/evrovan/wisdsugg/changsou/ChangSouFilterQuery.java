/*
 * Rewrites per-id query lists in a Hadoop job. Each mapper first loads several tab-separated GBK
 * dictionary files into maps keyed by String.hashCode of the trimmed query. It then walks each
 * input line's query/weight items, drops filtered or duplicate ones, and routes each kept item
 * either to a "hot" list (the query, or its click target, is in the hot set) or to a "norm" list
 * (its normalized form). Both lists, plus optional debug text, go out through MultipleOutputs
 * rather than the map context. run() takes the output directory, the reducer count and the input
 * paths, registers every input with the mapper, and declares the three named outputs.
 */
package com.evrovan.wisdsugg.changsou;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ChangSouFilterQuery extends Configured implements Tool {
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * Caps both lists: the item loop stops as soon as either the hot count or the norm count
		 * reaches this value.
		 */
		private int max_count = 300;
		/**
		 * Shared Text buffers, reset before every mos.write call.
		 */
		private static Text keyText = new Text(), valueText = new Text();;
		/**
		 * Hashes of the first column of the hot-query file; the value is always 1, so this map
		 * acts as a set.
		 */
		private HashMap<Integer, Integer> hot_query = new HashMap<Integer, Integer>();
		/**
		 * Union of two files (jingpin and kehu); any item whose hash is here is dropped before any
		 * routing.
		 */
		private HashMap<Integer, Integer> filter_query = new HashMap<Integer, Integer>();
		/**
		 * Maps a query hash to its click query; lines where both sides are equal after trimming
		 * are not stored.
		 */
		private HashMap<Integer, String> query_click_query = new HashMap<Integer, String>();
		/**
		 * Maps a query hash to its normalized form; a later line with the same hash overwrites an
		 * earlier one.
		 */
		private HashMap<Integer, String> normalize_query = new HashMap<Integer, String>();
		private StringBuffer setup_sb = new StringBuffer();
		MultipleOutputs<Text, Text> mos;
		/**
		 * Charset used to decode raw input bytes; setup replaces it with the "encoding" setting,
		 * or utf-8 when that is absent.
		 */
		String encoding = "utf-8";
		boolean log = false;
		StringBuffer init_log_sb = new StringBuffer();
		/**
		 * Matches one character from the Unicode punctuation, symbol or separator categories.
		 */
		private static Pattern p = Pattern.compile("[\\pP\\pS\\pZ]");

		/**
		 * Scans backward from the last char and stops at the first one p does not match, keeping
		 * everything up to it. For example, "abc, !" becomes "abc", an all-punctuation string
		 * becomes "", and leading punctuation is left alone.
		 */
		public static String trimDot(String str) {
			int i = str.length() - 1;
			for (; i >= 0; --i) {
				CharSequence s = str.subSequence(i, i + 1);
				Matcher m = p.matcher(s);
				if (!m.find())
					break;
			}

			// i < 0 means every char matched, or the string was empty.
			if (i < 0)
				return "";
			else
				return str.substring(0, i + 1);
		}

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			log=false;
			mos = new MultipleOutputs<Text, Text>(context);
			// 获取输入文件名称
			String path = null;
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> splitClass = inputSplit.getClass();
			FileSplit fileSplit = null;
			// MultipleInputs wraps each split in TaggedInputSplit, which is not public, so its
			// getInputSplit method is reached by reflection to get the underlying FileSplit.
			if (!splitClass.equals(FileSplit.class)
					&& splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				// begin reflection hackery...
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
			// The path is only logged to stderr.
			path = fileSplit.getPath().toString();
			System.err.println("path:" + path);
			log = context.getConfiguration().getBoolean("LOG", false);
			// load hot querys
			InputStreamReader isr = null;
			BufferedReader br = null;
			String line = null;
			String file_path = null;
			// Every dictionary is read as GBK from a path taken from the configuration, with a
			// relative file name as default. Read errors are printed and leave that map partly or
			// fully empty, and setup continues.
			file_path = context.getConfiguration().get("HOT_QUERY_PATH",
					"query_type_map.txt");
			try {
				isr = new InputStreamReader(new FileInputStream(file_path),
						"gbk");
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					// Only the first column is used, after trim and trimDot, so lookups match the
					// trimmed queries computed in map.
					String[] splits = line.trim().split("\t");
					if (splits.length < 1) {
						continue;
					}
					String query = splits[0].trim();
					query = trimDot(query);
					int hash_code = query.hashCode();
					hot_query.put(hash_code, 1);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.err.println("Load " + file_path + " ok size="
					+ hot_query.size());

			// 精品词
			file_path = context.getConfiguration().get("HOT_QUERY_JINGPING_PATH", "jingpin.txt");
			try {
				isr = new InputStreamReader(new FileInputStream(file_path),
						"gbk");
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					String[] splits = line.trim().split("\t");
					if (splits.length < 1) {
						continue;
					}
					String query = splits[0].trim();
					query = trimDot(query);
					int hash_code = query.hashCode();
					filter_query.put(hash_code, 1);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.err.println("Load " + file_path + " ok size="
					+ filter_query.size());
			
			// 客户词
			file_path = context.getConfiguration().get("HOT_QUERY_KEHU_PATH", "kehu.txt");
			try {
				isr = new InputStreamReader(new FileInputStream(file_path),
						"gbk");
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					String[] splits = line.trim().split("\t");
					if (splits.length < 1) {
						continue;
					}
					String query = splits[0].trim();
					query = trimDot(query);
					int hash_code = query.hashCode();
					// This loads into the same filter map as the jingpin file, so a query listed
					// in either file is filtered.
					filter_query.put(hash_code, 1);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.err.println("Load " + file_path + " ok size="
					+ filter_query.size());
			
			// load clist querys
			file_path = context.getConfiguration().get(
					"CLICK_QUERY_PATH", "click_query.txt");
			try {
				isr = new InputStreamReader(new FileInputStream(file_path),
						"gbk");
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					String[] splits = line.trim().split("\t");
					// Needs a query and a click query; shorter lines are skipped.
					if (splits.length < 2) {
						continue;
					}
					String query = trimDot(splits[0]);
					int hash_code = query.hashCode();
					String click_query = trimDot(splits[1]);
					if (query.equals(click_query)) {
						continue;
					}
					query_click_query.put(hash_code, click_query);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.err.println("Load " + file_path + " ok size="
					+ query_click_query.size());
			
			// load Normalize querys
			file_path = context.getConfiguration().get(
					"QUERY_NORMALIZE_FILE", "query_normalize.cf");
			try {
				isr = new InputStreamReader(new FileInputStream(file_path),
						"gbk");
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					String[] splits = line.trim().split("\t");
					if (splits.length < 2) {
						continue;
					}
					String query = trimDot(splits[0]);
					int hash_code = query.hashCode();
					String norm_query = trimDot(splits[1]);
					// With LOG on, lines whose query hash equals this fixed value are captured in
					// init_log_sb, which is written to mlog under key "init" at the end of setup.
					if(this.log&&hash_code==-571458815) {
						init_log_sb.append("line:"+line+"\n");
						init_log_sb.append("query:"+query+"hash_code:"+hash_code+"norm_query:"+norm_query+"\n");
					}
					normalize_query.put(hash_code, norm_query);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "utf-8":encoding;
			System.err.println("Load " + file_path + " ok size="
					+ normalize_query.size());
			// Requests a collection before printing the heap figures, so they reflect the loaded
			// maps.
			System.gc();
			System.err.println("total men"
					+ Runtime.getRuntime().totalMemory());
			System.err.println("max men" + Runtime.getRuntime().maxMemory());
			System.err.println("free men" + Runtime.getRuntime().freeMemory());
			if(log) {
				keyText.set("init");
				valueText.set(init_log_sb.toString());
				mos.write("mlog", keyText, valueText);
			}
		}

		/**
		 * Length in GBK bytes: a Chinese character counts 2 and an ASCII char 1, so len < 11
		 * allows up to 5 Chinese characters or 10 ASCII ones. On an encoding error it returns 0,
		 * and map then rejects the query as too short.
		 */
		public int getQueryLen(String query) {
			int len = 0;
			try {
				len = query.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return len;
		}

		@Override
		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// Decodes only the first getLength bytes, since Text's backing array can be longer
			// than its valid data.
			String line = new String(value.getBytes(),0,value.getLength(),encoding);
			if(line==null) {
				return ;
			}
			if(line.equals("")) {
				return ;
			}
			// Expected layout: id, a second field that is ignored, then items of the form
			// query\001weight from index 2 on.
			String[] items = line.split("\t");
			if (items.length < 3) {
				return;
			}
			String yyid = items[0].trim();
			// The id must be exactly 32 chars and must not be the all-zero literal.
			if(yyid.length() != 32){
				return ;
			}
			if(yyid.equals("00000000000000000000000000000000")){
				return ;
			}
			
			int new_count = 0,norm_count=0;
			StringBuffer new_sb = new StringBuffer();
			StringBuffer norm_sb = new StringBuffer();
			StringBuffer log_sb = new StringBuffer();
			HashMap<String,Integer> query_set=new HashMap<String,Integer>();
			// Checks run in a fixed priority order: byte length < 2, already emitted, filtered,
			// short hot (< 11 bytes), click rewrite (< 31 bytes), normalization, then longer hot
			// (< 15 bytes). For example, a 12-byte hot query with no normalization entry is
			// emitted by the last step, but with a normalization entry it goes to the norm list
			// instead. Items matching no step are dropped.
			for (int i = 2; i < items.length && new_count < max_count&&norm_count<max_count; i++) {
				String item = items[i];
				String[] i_items = item.split("\001");
				log_sb.append("item:"+item+"\n");
				// An item must contain exactly one \001 separator.
				if(i_items.length != 2) {
					log_sb.append("err item len\n");
					continue;
				}
				String query = i_items[0];
				String weight = i_items[1];
				query = trimDot(query);
				int len = getQueryLen(query);
				int query_hashcode=query.hashCode();
				log_sb.append("query:"+query+" len:"+len+" hashcode:"+query_hashcode+"\n");
				if (len < 2) {
					log_sb.append("err query len\n");
					continue;
				}
				// query_set holds every string emitted so far on either list, so the same text
				// never appears twice for one id. It compares whole strings, while the
				// dictionaries compare hashes.
				if (query_set.containsKey(query)) {
					log_sb.append("err set have\n");
					continue;
				}
				
				if (filter_query.containsKey(query_hashcode)) {
					log_sb.append("err filter \n");
					continue;
				}
				if(len<11&&hot_query.containsKey(query_hashcode)) {
					if (new_count == 0) {
						new_sb.append(query).append("\001").append(weight);
					} else {
						new_sb.append("\t").append(query).append("\001").append(
								weight);
					}
					new_count++;
					query_set.put(query,1);
					context.getCounter("Stat","class_1").increment(1);//hot query len <11
					log_sb.append("hot1:"+query+"\n");
					continue;
				}
				if(len < 31){ //点击词本身较长，则不做点击词转换
					// The click target replaces the query and keeps the original item's weight.
					String query_obj = query_click_query.get(query_hashcode);
					if (query_obj != null) {
						query_obj = trimDot(query_obj);
						int query_obj_hashcode = query_obj.hashCode();
						// The target must itself be hot and not yet emitted; otherwise the item
						// falls through to normalization.
						if (!query_set.containsKey(query_obj)&&hot_query.containsKey(query_obj_hashcode)) {
							if (new_count == 0) {
								new_sb.append(query_obj).append("\001").append(weight);
							} else {
								new_sb.append("\t").append(query_obj).append("\001").append(weight);
							}
							new_count++;
							query_set.put(query_obj,1);
							context.getCounter("Stat","class_2").increment(1);//click query
							log_sb.append("hot2:"+query+"=>"+query_obj+"\n");
							continue;
						}
					}
				} 
				String norm_query = normalize_query.get(query_hashcode);
				if(norm_query!=null) {
					norm_query = trimDot(norm_query);
					// If the normalized form was already emitted, the item falls through to the
					// long-hot check below.
					if (!query_set.containsKey(norm_query)) {
						if(norm_count==0) {
							norm_sb.append(norm_query).append("\001").append(weight);

						}else {
							norm_sb.append("\t").append(norm_query).append("\001").append(weight);

						}
						norm_count++;
						query_set.put(norm_query,1);
						context.getCounter("Stat","class_3").increment(1);//normalize query
						log_sb.append("norm1:"+query+"=>"+norm_query+"\n");
						continue;
					}
				}
				// A hot query 11 to 14 bytes long is accepted only here, after the click and
				// normalization rewrites have had their chance.
				if(len<15&&hot_query.containsKey(query_hashcode)) {
					if (new_count == 0) {
						new_sb.append(query).append("\001").append(weight);
					} else {
						new_sb.append("\t").append(query).append("\001").append(
								weight);
					}
					new_count++;
					query_set.put(query,1);
					context.getCounter("Stat","class_1").increment(1);//hot query len <15
					log_sb.append("hot3:"+query+"\n");
				}
			}
			// The value is the count, then tab-joined query\001weight pairs, keyed by id. A list
			// is written only when it is non-empty.
			if(new_count>0) {
				keyText.set(yyid);
				valueText.set(new_count + "\t" + new_sb.toString());
				mos.write("hot", keyText, valueText);
			}
			if(norm_count>0) {
				keyText.set(yyid);
				valueText.set(norm_count+"\t" + norm_sb.toString());
				mos.write("norm", keyText, valueText);
			}
			// With LOG on, every record's trace goes to mlog, including records that produced no
			// output.
			if(log) {				
				keyText.set(yyid);
				valueText.set(log_sb.toString());
				mos.write("mlog", keyText, valueText);
			}
		}

		/**
		 * Writes any text in setup_sb to mlog under an empty key, then closes mos, which closes
		 * the named-output writers; output from them may be lost if close is skipped.
		 */
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			if (this.setup_sb.length() > 0) {
				keyText.set("");
				valueText.set(this.setup_sb.toString());
				mos.write("mlog", keyText, valueText);
			}
			mos.close();
		}
	}

	/**
	 * Set as the job's reducer; its setup, reduce and cleanup bodies are empty, so it writes
	 * nothing.
	 */
	public static class ComputeReducer extends
			Reducer<Text, Text, Text, Text> {
		private static Text valueText = new Text();

		private int count;
		String key_name;

		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		@Override
		protected void reduce(Text key,
				Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			

		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {

		}
	}

	/**
	 * Runs through ToolRunner so generic Hadoop options are parsed into the configuration before
	 * run() sees the remaining args.
	 */
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new ChangSouFilterQuery(), args);
		System.exit(ret);
	}

	/**
	 * Writes each string as one GBK line, replacing any existing file; an IOException is printed
	 * rather than thrown.
	 */
	void write(String out_file, List<String> strs) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(out_file, false), "gbk"));
			for (String line : strs) {
				writer.write(line);
				writer.newLine();
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * args[0] is the output directory, args[1] the reducer count, and every later arg an input
	 * path; fewer than two args throws.
	 */
	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		// Uses old-style property names to request gzip-compressed job output.
		conf.setBoolean("mapred.output.compress", true);
		conf.setClass("mapred.output.compression.codec", GzipCodec.class,
				CompressionCodec.class);

		Job job = new Job(conf);
		job.setJobName("Query2Id");
		int i = 0;
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		job.setJarByClass(ChangSouFilterQuery.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(GBKOutputFormat.class);

		job.setNumReduceTasks(reduceNum);
		job.setInputFormatClass(TextInputFormat.class);
		// This later call replaces GBKOutputFormat set above, so TextOutputFormat is the job's
		// default format, while the named outputs keep GBKOutputFormat.
		job.setOutputFormatClass(TextOutputFormat.class);

		for (; i < args.length; i++) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, ComputeMapper.class);
		}

		// These names must match the strings the mapper passes to mos.write.
		MultipleOutputs.addNamedOutput(job, "hot", GBKOutputFormat.class,
				Text.class, Text.class);
		MultipleOutputs.addNamedOutput(job, "norm", GBKOutputFormat.class,
				Text.class, Text.class);
		MultipleOutputs.addNamedOutput(job, "mlog", GBKOutputFormat.class,
				Text.class, Text.class);
		TextOutputFormat.setOutputPath(job, new Path(outputDir));
				
		// Blocks until the job ends with progress printed; returns 0 on success and 2 on failure.
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return (succeed ? 0 : 2);
	}
}
