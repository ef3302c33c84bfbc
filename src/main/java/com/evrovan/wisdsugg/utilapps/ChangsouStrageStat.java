/*
 * Counts request and click log records in one MapReduce job and writes the click-through ratio for
 * each combination of source, st2 type and st flag value. MultipleInputs sends the request
 * directory to ReqMapper and the click directory to ClickMapper. Each mapper parses lines into a
 * ReqBean, counts them in a 4×3×257 int array and emits that whole array once from cleanup, under
 * the key "req" or "click". A single BaseReducer adds the arrays and writes one ratio line per
 * cell that has requests. run() then copies the job's output part files into one local GBK file.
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

/**
 * 使用MultipleInputs读取两个不同的输入目录（请求和点击）
 */
public class ChangsouStrageStat extends Configured implements Tool {

	/**
	 * Source codes, used directly as the first array index. increStat accepts only 0 to 3, so a
	 * record with any other source is not counted.
	 */
	private static int	PER_SOURCE_SOGOU	        = 0;
    private static int  PER_SOURCE_DAOHANG_QQ       = 1;
    private static int  PER_SOURCE_HAO_QQ           = 2;
    private static int  PER_SOURCE_WAIGOU_SOGOU     = 3;

    /**
     * Gives getName the source part of an output label.
     */
    private static Map<Integer, String>	source_map              = new HashMap<Integer, String>();

    static {
        source_map.put(PER_SOURCE_SOGOU,            "sogou");
        source_map.put(PER_SOURCE_DAOHANG_QQ,       "daohang.qq");
        source_map.put(PER_SOURCE_HAO_QQ,           "hao.qq");
        source_map.put(PER_SOURCE_WAIGOU_SOGOU,     "waigou.sogou");
    }

	/**
	 * st2 codes 0 to 2, used as the second array index. DEFAULT_TYPE (0) also serves as the lowest
	 * st value.
	 */
	private static int	DEFAULT_TYPE	                = 0;
    private static int  PER_TYPE_YYID               = 1;
    private static int  PER_TYPE_SUV                = 2;

    private static Map<Integer, String> st2_map     = new HashMap<Integer, String>();
    static {
        st2_map.put(DEFAULT_TYPE, "default");
        st2_map.put(PER_TYPE_YYID, "yyid");
        st2_map.put(PER_TYPE_SUV,  "suv");
    }


    /**
     * st values are bit flags, but the third index is the raw st value. A combined value such as 3
     * (history and hot) gets its own cell, and any st above 256 is dropped.
     */
    private static int  HISTORY_QUERY                   = 1 << 0;       //1
    private static int  HOT_QUERY                       = 1 << 1;       //2
    private static int  HISTORY_QUERY_INST              = 1 << 2;       //4
    private static int  HISTORY_NOR_QUERY               = 1 << 3;       //8
    private static int  LOW_UV_QUERY                    = 1 << 4;       //16
    private static int  BROWSE_QUERY                    = 1 << 5;       //32
    private static int  Solid_QUERY                     = 1 << 6;       //64
    private static int  CF_QUERY                        = 1 << 7;       //128
    private static int  HISTORY_NOR_QUERY_INST          = 1 << 8;       //256

    /**
     * Lets getStName turn each set bit of an st value into a label.
     */
    static private Map<Integer, String>  st_map  = new HashMap<Integer, String>();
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
     * Array sizes are the largest code plus one. This gives 4 × 3 × 257 = 3084 cells, so every st
     * from 0 to 256 can index the array directly.
     */
    private static int  SOURCE_NUM  = PER_SOURCE_WAIGOU_SOGOU + 1;
    private static int  ST2_NUM     = PER_TYPE_SUV + 1;
    private static int  ST1_NUM     = HISTORY_NOR_QUERY_INST + 1;

    /**
     * encoding sets how write() encodes the local output file; charset sets how mappers decode
     * input bytes.
     */
    private static String	encoding     = "GBK";
    private static String   charset     = "GBK";

	public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new ChangsouStrageStat(), args));
	}

    /**
     * Returns a zeroed counter array sized by the constants above. Each mapper and the reducer get
     * their own array.
     */
    private static int[][][]  initStat() {
        int stat[][][] = new int[SOURCE_NUM][ST2_NUM][ST1_NUM];
        for(int i=0; i<SOURCE_NUM; i++) {
            for(int j=0; j<ST2_NUM; j++) {
                for(int m=0; m<ST1_NUM; m++) {
                    stat[i][j][m] = 0;
                }
            }
        }
        return stat;
    }

    /**
     * Raises one cell only when all three indexes are inside the array bounds. Out-of-range
     * records are skipped without an error.
     */
    private static void     increStat(int stat[][][], int i, int j, int m) {
        if(i >= PER_SOURCE_SOGOU && i <= PER_SOURCE_WAIGOU_SOGOU &&
           j >= DEFAULT_TYPE && j <= PER_TYPE_SUV &&
           m >= DEFAULT_TYPE && m <= HISTORY_NOR_QUERY_INST) {
            stat[i][j][m]++;
        }
    }

    /**
     * Adds a tab-separated line from printStat into stat in the same i, j, m order. With fewer
     * than 3084 fields, the cells after the last field are left unchanged. A non-numeric field
     * throws NumberFormatException.
     */
    private static void readStat(int stat[][][], String line) {
        String [] split = line.split("\t");
        int s_i = 0;
        for(int i=0; i<SOURCE_NUM; i++) {
            for(int j=0; j<ST2_NUM; j++) {
                for(int m=0; m<ST1_NUM; m++) {
                    if(s_i < split.length) {
                        stat[i][j][m] += Integer.parseInt(split[s_i++]);
                    }
                }
            }
        }
    }
    /**
     * Flattens the array as 3084 numbers, each followed by a tab, with m changing fastest.
     * readStat depends on this exact nesting order. String.split drops the trailing empty field
     * when the line is read back.
     */
    private static String printStat(int stat[][][]) {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<SOURCE_NUM; i++) {
            for(int j=0; j<ST2_NUM; j++) {
                for(int m=0; m<ST1_NUM; m++) {
                    sb.append(stat[i][j][m]).append("\t");
                }
            }
        }
        return sb.toString();
    }

    private static String       getSrName(int idx) {
        return source_map.get(idx);
    }
    private static String       getSt2Name(int idx) {
        return st2_map.get(idx);
    }
    /**
     * Joins the label of every st_map key whose bit is set in idx, in the map's iteration order,
     * then appends "|" and the raw value. For example, 1 gives "history|1". Key 0 can never match,
     * so idx 0 gives just "|0".
     */
    private static String       getStName(int idx) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        Set<Integer> key_set = st_map.keySet();
        for(Iterator<Integer> it = key_set.iterator(); it.hasNext(); ) {
            int key = it.next();
            if((idx & key) != 0) {
                if(i != 0) {
                    sb.append("|");
                }
                sb.append(st_map.get(key));
                i++;
            }
        }
        // The raw value keeps labels distinct even when no known bit is set.
        sb.append("|").append(idx);
        return sb.toString();
    }
    /**
     * Builds the output label. For example, (0, 1, 1) gives "sogou_yyid_history|1", which is the
     * label printAllStat checks. A code missing from a map would print as "null".
     */
    private static String       getName(int i, int j, int m) {
        StringBuffer sb = new StringBuffer();
        sb.append(getSrName(i)).append("_").append(getSt2Name(j)).
                append("_").append(getStName(m));
        return sb.toString();
    }

    /**
     * Chooses which column layout ReqBean expects.
     */
    enum BeanType {
	    REQ,
        CLICK,
    }

    /**
     * Parsed form of a single request or click line. Callers should read the fields only when
     * isLoop() is true.
     */
    public static class ReqBean {
        private String tail;
        private int st;
        private int st2;
        private String yyid;
        private int source;
        private boolean loop = false;

        /**
         * REQ lines need exactly 5 tab-separated columns; CLICK lines need exactly 6. Any other
         * count, or a failed number parse, leaves loop false so the record is ignored. A failed
         * parse also prints the stack trace and the line to stderr.
         */
        public ReqBean(String line, BeanType bean_type) {
            String [] splits = line.split("\t");
            switch (bean_type) {
                case REQ:
                    if(splits.length == 5) {
                        int i = 0;
                        i++;    //跳过第一列
                        String type = splits[i++];
                        // The second REQ column holds "st|st2". The pipe is escaped because split
                        // takes a regular expression.
                        String [] starr = type.split("\\|");
                        if(starr.length == 2) {
                            try {
                                st  = Integer.parseInt(starr[0]);
                                st2 = Integer.parseInt(starr[1]);
                                tail = splits[i++];
                                yyid = splits[i++];
                                source = Integer.parseInt(splits[i++]);
                                // Set last, so a parse failure part way through never marks a
                                // partly filled bean as usable.
                                loop = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.err.println(line);
                            }
                        }

                    }
                    break;
                case CLICK:
                    // CLICK columns after the skipped id are st, tail, yyid, source and then st2.
                    // This order differs from the REQ layout.
                    if(splits.length == 6) {
                        int i = 0;
                        i++;    //跳过req_id
                        try {
                            st  = Integer.parseInt(splits[i++]);
                            tail = splits[i++];
                            yyid = splits[i++];
                            source = Integer.parseInt(splits[i++]);
                            st2 = Integer.parseInt(splits[i++]);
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

        /**
         * True only when every numeric field parsed.
         */
        public boolean isLoop() {
            return loop;
        }
    }

    /**
     * Counts request records across one input split. The totals are emitted once from cleanup
     * rather than once per record.
     */
    public static class ReqMapper extends Mapper<LongWritable, Text, Text, Text> {
        private int stat[][][];
        /**
         * MultipleInputs wraps each split in a TaggedInputSplit, so the inner FileSplit is reached
         * by reflection through its non-public getInputSplit method. The resulting path is only
         * logged to stderr.
         */
        @Override
        protected void setup(Context context) throws IOException ,InterruptedException {
            stat = initStat();

            String file = null;
            InputSplit inputSplit = context.getInputSplit();
            Class<? extends InputSplit> splitClass = inputSplit.getClass();
            FileSplit fileSplit = null;
            if (splitClass.equals(FileSplit.class)) {
                //直接为FileSplit时不处理
            } else if (splitClass.getName().equals(
                    "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
                //通过反射取出被包装的FileSplit
                try {
                    Method getInputSplitMethod = splitClass
                            .getDeclaredMethod("getInputSplit");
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
            System.err.println("file="+ file);
        }

        @Override
        protected void map(LongWritable key, Text value, Context context)
		throws IOException, InterruptedException {
            // Decodes the raw bytes as GBK instead of using Text.toString, which decodes UTF-8.
            // getLength bounds the read because the backing array can be longer than the record.
            String line = new String(value.getBytes(),0,value.getLength(),charset);

            ReqBean bean = new ReqBean(line, BeanType.REQ);
            System.out.println("req "+ bean.isLoop());
            if(bean.isLoop()) {
                int sr = bean.getSource();
                int st2 = bean.getSt2();
                int st = bean.getSt();

                // Arguments go source, st2, st, matching the array order [source][st2][st].
                increStat(stat, sr, st2, st);
                // The per-record counter follows one cell, sogou/suv/history, so it can be
                // compared with the cleanup total "req1".
                if(sr == PER_SOURCE_SOGOU && st2 == PER_TYPE_SUV && st == HISTORY_QUERY) {
                    context.getCounter("STAT_REQ", "req").increment(1);
                }
            }

        }

        /**
         * Emits all 3084 counts as a single value under the fixed key "req". Every request
         * mapper's output therefore meets in one reduce call.
         */
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            String valStr = printStat(stat);
            context.write(new Text("req"), new Text(valStr));

            // This total should equal the per-record "req" counter for the same task.
            context.getCounter("STAT_REQ", "req1").increment(stat[PER_SOURCE_SOGOU][PER_TYPE_SUV][HISTORY_QUERY]);
        }
    }

    /**
     * Mirrors ReqMapper for click logs. It uses the CLICK column layout and the key "click".
     */
    public static class ClickMapper extends Mapper<LongWritable, Text, Text, Text> {
        private int stat[][][];

        @Override
        protected void setup(Context context) throws IOException ,InterruptedException {
            stat = new int[SOURCE_NUM][ST2_NUM][ST1_NUM];
            stat = initStat();

            String file = null;
            InputSplit inputSplit = context.getInputSplit();
            Class<? extends InputSplit> splitClass = inputSplit.getClass();
            FileSplit fileSplit = null;
            if (splitClass.equals(FileSplit.class)) {
                //直接为FileSplit时不处理
            } else if (splitClass.getName().equals(
                    "org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
                //通过反射取出被包装的FileSplit
                try {
                    Method getInputSplitMethod = splitClass
                            .getDeclaredMethod("getInputSplit");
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
            System.err.println("file="+ file);
        }

        @Override
        protected void map(LongWritable key, Text value, Context context)
		throws IOException, InterruptedException {
            String line = new String(value.getBytes(),0,value.getLength(),charset);

            // Only lines with the six-column click layout are counted.
            ReqBean bean = new ReqBean(line, BeanType.CLICK);
            if(bean.isLoop()) {
                int sr = bean.getSource();
                int st2 = bean.getSt2();
                int st = bean.getSt();

                increStat(stat, sr, st2, st);
                // Uses the same cell as the request counter, so the "click" and "req" counters
                // give the raw numbers for that cell's ratio.
                if(sr == PER_SOURCE_SOGOU && st2 == PER_TYPE_SUV && st == HISTORY_QUERY) {
                    context.getCounter("STAT_REQ", "click").increment(1);
                }
            }


        }

        /**
         * Writes the click totals under "click" so the reducer can keep them apart from request
         * totals.
         */
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            String valStr = printStat(stat);
            context.write(new Text("click"), new Text(valStr));

            // Cell total for the same cell the per-record "click" counter tracks.
            context.getCounter("STAT_REQ", "click1").increment(stat[PER_SOURCE_SOGOU][PER_TYPE_SUV][HISTORY_QUERY]);
        }
    }

	/**
	 * Collects the request and click arrays from every mapper. The ratio lines are written only in
	 * cleanup, once both keys have been reduced.
	 */
	public static class BaseReducer extends Reducer<Text, Text, Text, Text> {
        private int req_stat[][][];
        private int click_stat[][][];
        protected void setup(Context context)
                throws IOException, InterruptedException {
            req_stat = initStat();
            click_stat = initStat();
        }

		/**
		 * Each key's values are the flattened arrays from every mapper of that kind, and readStat
		 * adds them cell by cell. Keys other than "req" and "click" are ignored.
		 */
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException,InterruptedException {
            String keyStr = key.toString();
            if(keyStr.equals("req")) {
                for(Text val : values) {
                    readStat(req_stat, val.toString());
                    System.out.println("req="+val.toString());
                }
            } else if(keyStr.equals("click")) {
                for(Text val : values) {
                    readStat(click_stat, val.toString());
                    System.out.println("click="+val.toString());
                }
            }
		}

        /**
         * Writes one line per cell with at least one request: label, clicks, requests and clicks
         * divided by requests. The line is the output key and the value is empty. The req_count
         * check avoids dividing by zero. Cells with clicks but no requests are not written.
         */
        private String printAllStat(Context context) {
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<SOURCE_NUM; i++) {
                for(int j=0; j<ST2_NUM; j++) {
                    for(int m=0; m<ST1_NUM; m++) {
                        int req_count   = req_stat[i][j][m];
                        int click_count = click_stat[i][j][m];
                        if(req_count > 0) {
                            try {
                                String name = getName(i, j, m);
                                // Prints one chosen cell's indexes and counts to stdout.
                                if("sogou_yyid_history|1".equals(name)) {
                                    System.out.println(name + " " + i +" "+j + "  " + m + " " + req_count + " " +click_count);
                                }

                                // Float division. For example, 30 clicks over 120 requests gives
                                // 0.25.
                                float ratio = (float)click_count / req_count;
                                sb.append(name).append("\t").append(click_count).append("\t").
                                        append(req_count).append("\t").append(ratio);
                                context.write(new Text(sb.toString()), new Text());
                                // Clears the buffer so each output line holds exactly one cell.
                                sb.setLength(0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return sb.toString();
        }
        /**
         * Output happens here because both arrays are complete only after every reduce call has
         * run.
         */
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            printAllStat(context);
        }
	}

    /**
     * Overwrites out_file rather than appending, writing each string as one line in GBK. An
     * IOException is printed and then rethrown to run().
     */
    void    write(String out_file, List<String> strs) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(out_file, false), encoding));
            for (String line : strs) {
                writer.write(line);
                writer.newLine();
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }


	/**
	 * Arguments: local output file, job output directory, a reduce count, request input, then
	 * click input. Returns 1 for too few arguments, 0 on job success, 2 on job failure and 3 on
	 * any exception.
	 */
	public int run(String[] args) throws Exception {
        try {
            if (args.length < 5) {
                System.out.println("<output_file> <output> <reduce=1> <req_input> <click_input> ...");
                return 1;
            }

            int i = 0;
            String outputfile   = args[i++];            //单机聚合后的文件
            String outputDir    = args[i++];            //分布式聚合后的文件
            // The argument must still be a valid integer, or the parse throws and run returns 3.
            int reduceCount     = Integer.parseInt(args[i++]);
            // Forcing one reducer sends both "req" and "click" to the same BaseReducer, which is
            // what lets it pair the two arrays.
            reduceCount = 1;
            Configuration conf = getConf();
            Job job = new Job(conf, "ChangsouStrageStat");
            job.setJarByClass(ChangsouStrageStat.class);

            job.setReducerClass(BaseReducer.class);

            job.setMapOutputKeyClass(Text.class);
            job.setMapOutputValueClass(Text.class);
            job.setOutputKeyClass(Text.class);
            job.setOutputValueClass(Text.class);
            job.setNumReduceTasks(reduceCount);


            // Input order follows the arguments: the fourth is read by ReqMapper, the fifth by
            // ClickMapper.
            MultipleInputs.addInputPath(job, new Path(args[i++]),
                    TextInputFormat.class, ReqMapper.class);

            MultipleInputs.addInputPath(job, new Path(args[i++]),
                    TextInputFormat.class, ClickMapper.class);

            Path outputPath = new Path(outputDir);
            FileOutputFormat.setOutputPath(job, outputPath);

            job.setOutputFormatClass(GBKOutputFormat.class);

            boolean flag = false;
            // The output directory is read even when the job fails. A missing directory then
            // throws, and run returns 3.
            flag = job.waitForCompletion(true);

            //读取输出结果的list,然后写入到给定的文件
            List<String> strs = new ArrayList<String>();
            FileSystem fs = FileSystem.get(conf);
            // Skips names starting with "_", such as Hadoop's _SUCCESS marker, so only part files
            // are copied.
            FileStatus[] files = fs.listStatus(outputPath, new PathFilter() {
                public boolean accept(Path path) {
                    return ! path.getName().startsWith("_");
                }
            });
            InputStream  in = null;
            LineReader lineReader = null;
            for(FileStatus filestatus : files) {
                Path f_path = filestatus.getPath();
                long end    = filestatus.getLen();
                in          = fs.open(f_path);
                lineReader  = new LineReader(in, 4096);
                Text value  = new Text();
                int remain = 0;
                int offset = 0;
                // readLine returns the bytes it consumed, newline included, and reading stops once
                // that sum reaches the file length. For example, a 50-byte file with lines of 20
                // and 30 bytes is read in two calls. An empty file still runs once and adds one
                // empty line.
                do {
                    offset = lineReader.readLine(value, Integer.MAX_VALUE, Integer.MAX_VALUE);
                    remain += offset;
                    strs.add(value.toString());
                } while (remain < end);
                lineReader.close();
                in.close();
            }

            // Lines are written in the order listStatus returned the part files.
            write(outputfile, strs);

            System.err.println("output: " + outputDir);
            return (flag && job.isSuccessful()) ? 0 : 2;
        }
		catch (Exception e) {
			// Any failure, including a bad argument or a file system error, is printed and
			// reported as exit code 3.
			e.printStackTrace();
			return 3;
		}
	}
}
