package com.evrovan.wisdsugg.sugglog;

import com.evrovan.wisdsugg.tools.QueryNormalizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Job that scores each (yyid, query) pair by summing exponentially decayed counts over up to 90
 * daily input directories. Arguments are input root, output dir and reducer count.
 */
public class ExponentialDecaySugglog extends Configured implements Tool {
	
	private static class ComputeMapper extends Mapper<Object, Text, Text, DoubleWritable> {
		
		// key, value
		private static Text keyText  = new Text();
		/**
		 * Static and reused for every write; each map call sets both before writing.
		 */
		private static DoubleWritable valueText = new DoubleWritable();
		
		// constant 
        public static String path_prefix = "/user/web_nlp/someuser/wisdsugg/personal_query/";
        /**
         * Daily decay rate. A line d days old weighs 100*e^(-0.05*d), so 100 at d=0, about 36.8 at
         * d=20 and about 1.2 at d=89, the oldest directory read.
         */
        private static double alpha= 0.05;
        
        /**
         * Days from dateStr1 to dateStr2 (both yyyyMMdd), -1 if dateStr1 is later or unparsable.
         */
        public static int getDaysBetween(String dateStr1, String dateStr2) { 
        	try {
	            SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd"); 
	            Date date1=myFormatter.parse(dateStr1); 
	            Date date2=myFormatter.parse(dateStr2);     
	            Calendar d1 = Calendar.getInstance(); 
	            d1.setTime(date1); 
	            Calendar d2 = Calendar.getInstance(); 
	            d2.setTime(date2);
	            
	            if (d1.after(d2)) { // d1 must not be after d2
	                return -1;
	            }
	            // Day-of-year difference corrected by whole-year lengths. 20131231 to 20140102
	            // gives 2 - 365 = -363, plus 365 for 2013, which is 2.
	            int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR); 
	            int y2 = d2.get(Calendar.YEAR); 
	            if (d1.get(Calendar.YEAR) != y2) { 
	                d1 = (Calendar) d1.clone(); 
	                do { 
	                    // Uses the actual year length, so a leap year adds 366.
	                    days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
	                    d1.add(Calendar.YEAR, 1);
	                } while (d1.get(Calendar.YEAR) != y2);
	            }
	            return days;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	// Unparsable input returns the same -1 as a reversed range.
	        	return -1;
	        }
        }
        
        /**
         * Days from dateStr (yyyyMMdd) to today.
         */
        public static int daysBeforeToday(String dateStr) {
        	// Today comes from the JVM clock and default time zone, so the result depends on when
        	// and where the task runs.
        	SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");  
        	Calendar cal = Calendar.getInstance(); 
        	
        	String today = df.format(cal.getTime());
        	return getDaysBetween(dateStr, today);
        }
		
		@Override
		public void map(Object key, Text value, Context context) {
			// get line
			String line = value.toString();
			
			// filter invalid line
			if (line == null || line.length() < 1) return;
			
			// get input dir yyyyMM/day, such as: input/yyyyMM/yyyyMMdd
			Path input = ((FileSplit) context.getInputSplit()).getPath();
            // The split path is path_prefix (args[0], set in run) followed by yyyyMM/yyyyMMdd.
            // tokens[1] is the day directory whose age sets the decay.
            String path = input.toString();
			int pos = path.indexOf(path_prefix);
			String subpath = path.substring(pos+path_prefix.length());
			String[] tokens = subpath.split("/");
			String month = tokens[0];
			String day = tokens[1];
			
			// day interval
			int days = daysBeforeToday(day) - 1;
			
			// split log line
			tokens = line.trim().split("\t");
			// Only lines of exactly two tab-separated fields, yyid and query, are counted. Other
			// lines are dropped silently.
			if (tokens.length != 2) return;
			
			try {
				String query = QueryNormalizer.normalizeQuery(tokens[1]);
				// \001 joins yyid and the normalized query into one key; the reducer turns it back
				// into a tab.
				String yyid_query = tokens[0] + "\001" + query;
				
				// value
				long freq = 1;
                // Each line counts once. Yesterday's directory gives days = 0 and weight 100; a
                // directory 11 days back gives days = 10 and about 60.7.
                double freqDecayed = freq * 100 * Math.pow(Math.E, -1.0*alpha*days); // log(Q(q,u,d)) = log(100) - alpha*d
                
                // set key text, value text
				keyText.set(yyid_query);
				valueText.set(freqDecayed);
				context.write(keyText, valueText);
			} catch(Exception e) {
				// A failing normalization or write loses only this line.
				e.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Sums the decayed weights of one key. Output lines are yyid, query and score, separated by
	 * tabs.
	 */
	public static class ComputeReducer extends Reducer<Text, DoubleWritable, Text, DoubleWritable> {
		
		 // key, value
		private static Text keyText  = new Text();
		private static DoubleWritable valueText = new DoubleWritable();
		
		@Override
		protected void reduce(Text key, Iterable<DoubleWritable> values, Context context) throws IOException, InterruptedException {
		
			// sum of decayed frequencies
			double freq_sum = 0;
			double freq = 0;
			for(DoubleWritable v : values) {
				try {
					freq = v.get();
				} catch(Exception e) {
					e.printStackTrace(System.out);
					freq = 0;
				}
				
				freq_sum += freq;
			}
			
			keyText.set(key.toString().replace("\001", "\t"));
			valueText.set(freq_sum);
			context.write(keyText, valueText);
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new ExponentialDecaySugglog(), args);
		System.exit(ret);
	}
	
	 /**
     * Existing inputdir/yyyyMM/yyyyMMdd paths of the last 90 days.
     */
    public static Path[] getFileList(String inputdir, Configuration conf) throws IOException {
        // Steps back one day per iteration from now, so i=1 is yesterday and i=90 is 90 days back;
        // today's directory is never read. Missing days are logged and skipped. A file-system
        // error fails the run.
        List<Path> pathes = new ArrayList<Path>();

        try {
        	FileSystem fs = FileSystem.get(conf);
        	
            Date myDate = new Date(); 
            
            for(int i = 1; i < 91; i++) {
                // Subtracts 86400 seconds; the divide and multiply also drop the milliseconds.
                long myTime=(myDate.getTime()/1000)-60*60*24;  
                myDate.setTime(myTime*1000);
                SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
                String day = myFormatter.format(myDate);
                
                myFormatter = new SimpleDateFormat("yyyyMM");
                String month = myFormatter.format(myDate);
                
                Path path = new Path(inputdir+"/"+month+"/"+day);
                if(fs.exists(path)) {
                    pathes.add(path);
                    System.out.println(path.toString());
                } else {
                    System.out.println(path.toString()+": doesn't exist:");
                }
            }
        } catch(Exception e) {
            throw new IOException(e);
        }
        
        // to path array
        return pathes.toArray(new Path[pathes.size()]);
    }

	@Override
	public int run(String[] args) throws Exception {
		// --------job conf--------
		Configuration conf = getConf();
		// Built from getConf, so generic options parsed by ToolRunner apply.
		Job job = new Job(conf);
		
		// --------job setting--------
		job.setJobName("ExponentialDecay someuser");
		job.setJarByClass(ExponentialDecaySugglog.class);
		
		// mapper/combiner/reducer
		job.setMapperClass(ComputeMapper.class);
		
		// map output key/value class
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(DoubleWritable.class);
		
		// reducer
		job.setReducerClass(ComputeReducer.class);
		
		// reduce output key/value class
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(DoubleWritable.class);
		
		// set reduce task count
		int reduceNum = Integer.parseInt(args[2]);
		job.setNumReduceTasks(reduceNum);
		
		// set input/output format
		job.setInputFormatClass(TextInputFormat.class); 
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// set input/output path
		ComputeMapper.path_prefix = args[0];
		Path[] paths = getFileList(args[0], conf);
        TextInputFormat.setInputPaths(job, paths);
		TextOutputFormat.setOutputPath(job, new Path(args[1]));
		
		// wait completion
		boolean success = job.waitForCompletion(true);
		// 2 tells the caller of main that the job failed.
		return success ? 0 : 2;
	}
}
