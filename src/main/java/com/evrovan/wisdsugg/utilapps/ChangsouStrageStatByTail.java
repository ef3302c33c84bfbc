/*
 * Counts suggestion requests and clicks per source, user type, strategy bit set and last hex digit
 * of the user id, then writes click/request ratios as one table. ReqMapper and ClickMapper each
 * keep one four-dimensional int array per task, bump one cell per valid line, and emit the whole
 * array as a single tab-separated line under the key "req" or "click" in cleanup. BaseReducer sums
 * those lines back into two arrays with readStat and writes every non-empty cell in cleanup. run
 * launches the job, then reads every non-underscore file in the output directory and writes their
 * lines into one local GBK file.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.LineReader;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ChangsouStrageStatByTail extends Configured implements Tool {
	// source
	private static int  PER_SOURCE_SOGOU= 0; // 搜狗
	private static int  PER_SOURCE_DAOHANG_QQ = 1; // 导航qq
	private static int  PER_SOURCE_HAO_QQ = 2; // hao_qq
	private static int  PER_SOURCE_WAIGOU_SOGOU = 3; // 外购搜狗
	
	/**
	 * Indexed by the source code, the first array index; SOURCE_NUM is derived from the largest
	 * code, so codes must stay contiguous from 0.
	 */
	private static Map<Integer, String> source_map = new HashMap<Integer, String>();	// 来源地图
	static {
		source_map.put(PER_SOURCE_SOGOU, "sogou");
		source_map.put(PER_SOURCE_DAOHANG_QQ, "daohang.qq");
		source_map.put(PER_SOURCE_HAO_QQ, "hao.qq");
		source_map.put(PER_SOURCE_WAIGOU_SOGOU, "waigou.sogou");
	}
	
	private static int  PER_TYPE_YYID = 1; // yyid 用户
	private static int  PER_TYPE_SUV = 2; // suv 用户
	
	private static int  DEFAULT_TYPE = 0x00;
	
	/**
	 * Names for st2, the second array index; ST2_NUM is the largest code plus one, so 0, 1 and 2
	 * are valid.
	 */
	private static Map<Integer, String> st2_map = new HashMap<Integer, String>();
	static {
		st2_map.put(DEFAULT_TYPE, "default");
		st2_map.put(PER_TYPE_YYID, "yyid");
		st2_map.put(PER_TYPE_SUV, "suv");
	}
	
	/**
	 * st is a bit set: getStName names every flag that is set, and ST1_NUM is one shift above the
	 * highest flag, so any mix of these nine flags is a valid third index.
	 */
	private static int  HISTORY_QUERY = 0x01; // 历史查询
	private static int  HOT_QUERY = 0x02; // 流行cache查询
	private static int  HISTORY_QUERY_INST = 0x04;
	private static int  HISTORY_NOR_QUERY = 0x08;
	private static int  LOW_UV_QUERY = 0x010;
	private static int  BROWSE_QUERY = 0x020;
	private static int  Solid_QUERY = 0x040;
	private static int  CF_QUERY = 0x080;
	private static int  HISTORY_NOR_QUERY_INST = 0x0100;
	private static Map<Integer, String> st_map = new HashMap<Integer, String>(); // st map
	static {
		st_map.put(DEFAULT_TYPE, "default");
		st_map.put(HISTORY_QUERY, "history");
		st_map.put(HOT_QUERY, "hot");
		st_map.put(HISTORY_QUERY_INST, "history_inst");
		st_map.put(HISTORY_NOR_QUERY, "history_nor");
		st_map.put(LOW_UV_QUERY, "low_uv");
		st_map.put(BROWSE_QUERY, "browse");
		st_map.put(Solid_QUERY, "solid");
		st_map.put(CF_QUERY, "cf");
		st_map.put(HISTORY_NOR_QUERY_INST, "history_nor_inst");
	}
	
	/**
	 * Maps the last character of a user id to the fourth array index; tail_str_map is its reverse
	 * and gives names in upper case.
	 */
	private static Map<String, Integer> tail_map = new HashMap<String, Integer>();
	private static Map<Integer, String> tail_str_map = new HashMap<Integer, String>();
	static {
		int tail_idx = 0;

		tail_map.put("0", tail_idx ++);
		tail_map.put("1", tail_idx ++);
		tail_map.put("2", tail_idx ++);
		tail_map.put("3", tail_idx ++);
		tail_map.put("4", tail_idx ++);
		tail_map.put("5", tail_idx ++);
		tail_map.put("6", tail_idx ++);
		tail_map.put("7", tail_idx ++);
		tail_map.put("8", tail_idx ++);
		tail_map.put("9", tail_idx ++);
		
		// 大小写字母共用同一个下标
		tail_map.put("a", tail_idx);
		tail_map.put("A", tail_idx ++);
		tail_map.put("b", tail_idx);
		tail_map.put("B", tail_idx ++);
		tail_map.put("c", tail_idx);
		tail_map.put("C", tail_idx ++);
		tail_map.put("d", tail_idx);
		tail_map.put("D", tail_idx ++);
		tail_map.put("e", tail_idx);
		tail_map.put("E", tail_idx ++);
		tail_map.put("f", tail_idx);
		tail_map.put("F", tail_idx ++);
		tail_map.put("-", tail_idx ++); // 为了统一，最后一项表示无效其他
		// Ten digits, six letters and "-" give 17. TAIL_NUM has no initializer of its own, so this
		// value stays.
		TAIL_NUM = tail_idx;
		
		tail_idx = 0;
		tail_str_map.put(tail_idx ++, "0");
		tail_str_map.put(tail_idx ++, "1");
		tail_str_map.put(tail_idx ++, "2");
		tail_str_map.put(tail_idx ++, "3");
		tail_str_map.put(tail_idx ++, "4");
		tail_str_map.put(tail_idx ++, "5");
		tail_str_map.put(tail_idx ++, "6");
		tail_str_map.put(tail_idx ++, "7");
		tail_str_map.put(tail_idx ++, "8");
		tail_str_map.put(tail_idx ++, "9");
		tail_str_map.put(tail_idx ++, "A");
		tail_str_map.put(tail_idx ++, "B");
		tail_str_map.put(tail_idx ++, "C");
		tail_str_map.put(tail_idx ++, "D");
		tail_str_map.put(tail_idx ++, "E");
		tail_str_map.put(tail_idx ++, "F");
		tail_str_map.put(tail_idx ++, "-");
	}	

	private static int  SOURCE_NUM = PER_SOURCE_WAIGOU_SOGOU + 1;
	private static int  ST2_NUM = PER_TYPE_SUV + 1;
	/**
	 * 0x100 << 1 is 512, so st values 0 to 511 fit.
	 */
	private static int  ST1_NUM = HISTORY_NOR_QUERY_INST << 1;
	private static int  TAIL_NUM;
	
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new ChangsouStrageStatByTail(), args);
		System.exit(res);
	}

	/**
	 * Each array holds 4 × 3 × 512 × 17 = 104,448 ints; each mapper task keeps one and each reduce
	 * task keeps two.
	 */
	private static int[][][][] initStat() {
		int[][][][] stat = new int[SOURCE_NUM][ST2_NUM][ST1_NUM][TAIL_NUM];
		for (int i=0; i<SOURCE_NUM; i++) {
			for (int j=0; j<ST2_NUM; j++){
				for (int m=0; m<ST1_NUM; m++){ 
					for (int n=0; n<TAIL_NUM; n++) {
						stat[i][j][m][n] = 0;
					}
				}
			}
		}
		return stat;
	}

	/**
	 * Drops any out-of-range combination instead of throwing; callers ignore the false result, so
	 * such lines are neither counted nor marked as errors.
	 */
	private static boolean increStat(int[][][][] stat, int i, int j, int m, int n) {
		if (i < PER_SOURCE_SOGOU || i > PER_SOURCE_WAIGOU_SOGOU
				|| j < DEFAULT_TYPE || j > PER_TYPE_SUV
				|| m < DEFAULT_TYPE || m >= ST1_NUM
				|| n < 0 || n >= TAIL_NUM) {
			return false;
		}
		stat[i][j][m][n] ++;
		return true;
	}

	/**
	 * Reads cells in the same i, j, m, n order that printStat writes them, so the two must change
	 * together. The trailing empty field is dropped by split, extra fields are ignored, missing
	 * ones leave cells unchanged, and a non-integer field throws NumberFormatException.
	 */
	private static void readStat(int[][][][] stat, String line) {
		String[] split = line.split("\t");
		int s_i = 0;
		for (int i=0; i<SOURCE_NUM; i++) {
			for (int j=0; j<ST2_NUM; j++){
				for (int m=0; m<ST1_NUM; m++){ 
					for (int n=0; n<TAIL_NUM; n++) {
						if (s_i < split.length) {
							stat[i][j][m][n] += Integer.parseInt(split[s_i++]);
						}
					}
				}
			}
		}
	}

	/**
	 * Same summing as readStat, but also adds every sogou value to the STAT_RED counter
	 * sogou_red_2.
	 */
	public static void readStatDebug(int[][][][] stat, String line, Reducer.Context context) {
		String[] split = line.split("\t");
		int s_i = 0;
		for (int i=0; i<SOURCE_NUM; i++) {
			for (int j=0; j<ST2_NUM; j++){
				for (int m=0; m<ST1_NUM; m++){ 
					for (int n=0; n<TAIL_NUM; n++) {
						if (s_i < split.length) {
							int val = Integer.parseInt(split[s_i++]);
							stat[i][j][m][n] += val;
							if (i == PER_SOURCE_SOGOU)
								context.getCounter("STAT_RED", "sogou_red_2").increment(val);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes all 104,448 cells in i, j, m, n order, each followed by a tab, so the string ends
	 * with a tab.
	 */
	private static String printStat(int[][][][] stat) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<SOURCE_NUM; i++) {
			for (int j=0; j<ST2_NUM; j++){
				for (int m=0; m<ST1_NUM; m++){ 
					for (int n=0; n<TAIL_NUM; n++) {
						sb.append(stat[i][j][m][n]).append("\t");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Same layout as printStat, with the sogou cells also summed into the STAT_MAP counter
	 * sogou_map_1.
	 */
	public static String printDebugStat(int[][][][] stat, Mapper.Context context) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<SOURCE_NUM; i++) {
			for (int j=0; j<ST2_NUM; j++){
				for (int m=0; m<ST1_NUM; m++){ 
					for (int n=0; n<TAIL_NUM; n++) {
						if (i == PER_SOURCE_SOGOU)
							context.getCounter("STAT_MAP", "sogou_map_1").increment(stat[i][j][m][n]);
						sb.append(stat[i][j][m][n]).append("\t");
					}
				}
			}
		}
		return sb.toString();
	}
	
	private static String getSrName(int idx) {
		return source_map.get(idx);
	}

	private static String getSt2Name(int idx) {
		return st2_map.get(idx);
	}

	/**
	 * Joins the names of all set flags with "|" in the map's iteration order, then appends the raw
	 * number. For example, 5 sets history (1) and history_inst (4), giving those two names
	 * followed by "|5". Key 0 never matches, so 0 gives just "|0".
	 */
	private static String getStName(int idx) {
		StringBuffer sb = new StringBuffer();
		Set<Integer> key_set = st_map.keySet();
		Iterator<Integer> it = key_set.iterator();
		int i = 0;
		while (it.hasNext()) {
			int key = it.next();
			if ((idx & key) != 0) {
				if(i != 0)
					sb.append("|");
				sb.append(st_map.get(key));
				i++;
			}
		}
		sb.append("|").append(idx);
		return sb.toString();
	}
	
	private static String getTailName(int idx) {
		return tail_str_map.get(idx);
	}
	
	/**
	 * The order is source, tail, st2, then st. For example, (0, 1, 5, 10) gives
	 * "sogou_A_yyid_history|history_inst|5".
	 */
	private static String getName(int i, int j, int m, int n) {
		StringBuffer sb = new StringBuffer();
		sb.append(getSrName(i)).append("_").append(getTailName(n)).append("_")
			.append(getSt2Name(j)).append("_").append(getStName(m));
		return sb.toString();
	}
	
	enum BeanType {
		REQ,
		CLICK
	}
	
	/**
	 * Parses one request or click line. loop becomes true only when the field count is right and
	 * every numeric field parses.
	 */
	public static class ReqBean {
		private String tail; // yyid尾号的16进制
		private int st; // 类型
		private int st2; // 请求类型:yyid/suv
		private String yyid; // 用户id
		private int source; // 来源
		private boolean loop = false;
		
		public ReqBean(String line, BeanType bean_type) {
			String[] splits = line.split("\t");
			switch (bean_type) {
			case REQ:
				// Request layout: keyword, "st|st2", tail, yyid, source. The st field must split
				// into exactly two parts on "|".
				if (splits.length == 5) {
					int i = 0;
					i++; // keyword
					String type = splits[i++]; // st
					String[] starr = type.split("\\|");
					if (starr.length == 2) {
						try {
							st = Integer.parseInt(starr[0]);
							st2 = Integer.parseInt(starr[1]);
							tail = splits[i++]; // tail
							yyid = splits[i++]; // yyid
							source = Integer.parseInt((splits[i++])); // client
							loop = true;
						} catch (Exception e) {
							e.printStackTrace();
							System.err.println(line);
						}
					}
				}
				break;
			case CLICK:
				// Click layout: keyword, st, tail, yyid, source, st2. Here st2 is its own field,
				// and it comes last.
				if (splits.length == 6) {
					int i = 0;
					i++; // keyword
					try {
						st = Integer.parseInt(splits[i++]); // st
						tail = splits[i++]; // tail
						yyid = splits[i++]; // yyid
						source = Integer.parseInt((splits[i++])); // client
						st2 = Integer.parseInt(splits[i++]); // st2
						loop = true;
					} catch (Exception e) {
						e.printStackTrace();
						System.err.println(line);
					}
				}
				break;
			default:
				break;
			}
		}
		
		public String getTail() {
			return tail;
		}
		public void setTail(String tail) {
			this.tail = tail;
		}
		public int getSt() {
			return st;
		}
		public void setSt(int st) {
			this.st = st;
		}
		public int getSt2() {
			return st2;
		}
		public void setSt2(int st2) {
			this.st2 = st2;
		}
		public String getYyid() {
			return yyid;
		}
		public void setYyid(String yyid) {
			this.yyid = yyid;
		}
		public int getSource() {
			return source;
		}
		public void setSource(int source) {
			this.source = source;
		}
		public boolean isLoop() {
			return loop;
		}
		/**
		 * The tail index comes from the last character of yyid, not from the tail field. For
		 * example, a yyid ending in "f" gives 15. An empty yyid or a non-hex last character gives
		 * the "-" index, 16.
		 */
		public int getTailByYYID() {
			if (yyid.length() > 0) {
				String last_char = yyid.substring(yyid.length() - 1, yyid.length());
				if (tail_map.containsKey(last_char)) {
					return tail_map.get(last_char);
				}
			}
			return tail_map.get("-");
		}
		
	}
	/**
	 * Handles the request input. Counts are held in memory for the whole task and emitted once, so
	 * each task writes one output record.
	 */
	public static class ReqMapper extends Mapper<LongWritable, Text, Text, Text> {
		private int[][][][] stat;
		
		protected void setup(Context context)
				throws IOException, InterruptedException {
			stat = initStat();
			String file = null;
			InputSplit inputSplit = context.getInputSplit();
	        Class<? extends InputSplit> splitClass = inputSplit.getClass();
	        
	        FileSplit fileSplit = null;
	        // Under MultipleInputs the split arrives wrapped in TaggedInputSplit, so reflection is
	        // used to reach the inner FileSplit. The path is only logged.
	        if (!splitClass.equals(FileSplit.class)
	                && splitClass.getName().equals(
	                "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit"))
	        {
	            try {
	                Method getInputSplitMethod = splitClass.
	                    getDeclaredMethod("getInputSplit");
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
	        System.err.println("file=" + file);
		}
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			// Decodes only the first getLength bytes as GBK, because the backing array of Text can
			// be longer than its valid content.
			String line = new String(value.getBytes(), 0, value.getLength(), charset);
			ReqBean bean = new ReqBean(line, BeanType.REQ);
			System.out.println("req " + bean.isLoop());
			if (bean.isLoop()) {
				int sr = bean.getSource();
				int st2 = bean.getSt2();
				int st = bean.getSt();
				int tail = bean.getTailByYYID();
				// The array indices are source, st2, st and tail, matching the nesting used by
				// printStat and readStat.
				increStat(stat, sr, st2, st, tail);
			} else {
				context.getCounter("STAT_MAP", "req_error").increment(1);
			}
		}
		/**
		 * Emits the whole task's counts under the key "req", so all request partials meet in one
		 * reduce call.
		 */
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			String valStr = printStat(stat);
			context.write(new Text("req"), new Text(valStr));
		}
	}
	/**
	 * Same flow as ReqMapper, but it parses the click layout and emits under "click".
	 */
	public static class ClickMapper extends Mapper<LongWritable, Text, Text, Text> {
		private int[][][][] stat;
		
		protected void setup(Context context)
				throws IOException, InterruptedException {
			stat = new int[SOURCE_NUM][ST2_NUM][ST1_NUM][TAIL_NUM];
			stat = initStat();
			String file = null;
			InputSplit inputSplit = context.getInputSplit();
	        Class<? extends InputSplit> splitClass = inputSplit.getClass();
	        
	        FileSplit fileSplit = null;
	        if (!splitClass.equals(FileSplit.class)
	                && splitClass.getName().equals(
	                "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit"))
	        {
	            try {
	                Method getInputSplitMethod = splitClass.
	                    getDeclaredMethod("getInputSplit");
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
	        System.err.println("file=" + file);
		}
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = new String(value.getBytes(), 0, value.getLength(), charset);
			ReqBean bean = new ReqBean(line, BeanType.CLICK);
			if (bean.isLoop()) {
				int sr = bean.getSource();
				int st2 = bean.getSt2();
				int st = bean.getSt();
				int tail = bean.getTailByYYID();
				increStat(stat, sr, st2, st, tail);
			} else {
				context.getCounter("STAT_MAP", "click_error").increment(1);
			}
		}
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			String valStr = printStat(stat);
			context.write(new Text("click"), new Text(valStr));
		}
	}
	
    /**
     * Sums the partial arrays from the mappers and prints the table only in cleanup. A ratio pairs
     * request and click counts only when both keys reach the same reduce task.
     */
    public static class BaseReducer extends Reducer<Text, Text,Text, Text> {
        
        private int[][][][] req_stat;
        private int[][][][] click_stat;
        
        protected void setup(
                Context context)
                throws java.io.IOException, InterruptedException
        {
        	req_stat = initStat();
        	click_stat = initStat();
        }
        
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
        	
        	String 	keyStr =	key.toString();
        	
        	// Keys other than "req" and "click" are ignored. Each value is one full array line
        	// from a mapper task.
        	if(keyStr.equals("req")){
        		for (Text val : values) {
        			readStat(req_stat, val.toString());
        		}
        	} else if(keyStr.equals("click")){
        		for (Text val : values){
        			readStat(click_stat, val.toString());
        		}
        	}
        }
        
        /**
         * Writes one line per cell that has requests or any non-zero clicks: name, clicks,
         * requests and ratio, with an empty value. For example, 3 clicks and 12 requests give
         * 0.25.
         */
        private String printAllStat(Context context) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<SOURCE_NUM; i++) {
				for (int j=0; j<ST2_NUM; j++){
					for (int m=0; m<ST1_NUM; m++){ 
						for (int n=0; n<TAIL_NUM; n++) {
							int req_count = req_stat[i][j][m][n];
							int click_count = click_stat[i][j][m][n];
							if (req_count > 0 || (req_count <= 0 && click_count != 0)) {
								try {
									String name = getName(i, j, m, n);
									float ratio = 0;
									// With no requests the ratio stays 0 instead of dividing by
									// zero.
									if (req_count != 0)
										ratio = (float)click_count / req_count;
									sb.append(name).append("\t").
										append(click_count).append("\t").
										append(req_count).append("\t").
										append(ratio);
									context.write(new Text(sb.toString()), new Text());
									// Clears the buffer so each written key holds only its own
									// row.
									sb.setLength(0);
								} catch (java.io.IOException e) {
									e.printStackTrace();
									context.getCounter("STAT_RED", "sogou_req_click_exp1").increment(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
									context.getCounter("STAT_RED", "sogou_req_click_exp2").increment(1);
								}
							}
						}
					}
				}
			}
			return sb.toString();
		}
        
        protected void cleanup(Context context)
        		throws IOException, InterruptedException {
        	printAllStat(context);
        }
        
    }

    void write(String out_file, List<String> strs) throws IOException {
		BufferedWriter writer = null;
		
		try {
			// Overwrites out_file in GBK. An IOException is printed and rethrown, so run returns 3.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file, false), encoding));
		
			for(String line: strs){
				
				writer.write(line);
				writer.newLine();
			}
			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
    }
    
	private static String encoding =  "GBK";
	private static String charset =  "GBK";
	
	/**
	 * Arguments are output file, output directory, reduce count, request input and click input. It
	 * returns 1 for too few arguments, 2 if the job failed, 3 on any exception, and 0 otherwise.
	 */
	public int run(String[] args) throws Exception {
		try {
			if (args.length < 5) {
            	System.out.println("<output_file> <output> <reduce=1> <req_input> <click_input> ...");
            	return 1;
			}
			
			int i = 0;
			// 输出文件
			String outputfile = args[i++];
			String outputDir = args[i++]; // dir
			
            int reduceCount = Integer.parseInt(args[i++]);
            
            Configuration conf = getConf();
            Job job = new Job(conf, "ChangsouStrageStat");
            job.setJarByClass(ChangsouStrageStatByTail.class);

            job.setReducerClass(BaseReducer.class);
            
            job.setMapOutputKeyClass(Text.class);
            job.setMapOutputValueClass(Text.class);
            job.setOutputKeyClass(Text.class);
            job.setOutputValueClass(Text.class);
            
            job.setNumReduceTasks(reduceCount);

            // Each input path gets its own mapper class, which decides the line layout and the
            // output key.
            MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, ReqMapper.class);
            MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, ClickMapper.class);
            
            Path outputPath = new Path(outputDir);        	
        	
            FileOutputFormat.setOutputPath(job, outputPath);
            
			job.setOutputFormatClass(GBKOutputFormat.class);

            boolean flag = false;
			// The result is checked only after the output has been copied, so the output directory
			// is still read when the job fails.
			flag = job.waitForCompletion(true);
            
			List<String> strs = new ArrayList<String>();
			FileSystem fs = FileSystem.get(conf);
			FileStatus[] files = fs
					.listStatus(outputPath, new PathFilter() {
						public boolean accept (Path path) {
							return !path.getName().startsWith("_");
						}
					});

			InputStream in = null;
			LineReader lineReader = null;
			for (FileStatus filestatus : files) {
				Path f_path = filestatus.getPath();
				long end = filestatus.getLen();
				in = fs.open(f_path);

				lineReader = new LineReader(in, 1024 * 4);

				Text value = new Text();
				int remain = 0;
				// Adds up the bytes consumed by each readLine and stops at the file length. An
				// empty part file still adds one empty line, because the loop body runs once.
				do {
					remain += lineReader.readLine(value, Integer.MAX_VALUE, Integer.MAX_VALUE);
					
					strs.add(value.toString());
				} while (remain < end);

				lineReader.close();
				in.close();
			}
			
			// Lines from all part files go into one list in listing order, then into the single
			// local file.
			write(outputfile, strs);
           
            System.err.println("output: " + outputDir);

			if (!flag || !job.isSuccessful()) {
                return 2;
            }
            return 0;
        } catch(Exception e) {
        	e.printStackTrace();
            return 3;
        }
	}
}
