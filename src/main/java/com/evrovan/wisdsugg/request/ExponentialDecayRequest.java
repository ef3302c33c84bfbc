package com.evrovan.wisdsugg.request;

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

public class ExponentialDecayRequest extends Configured implements Tool{
	private static class ComputeMapper extends Mapper<Object, Text, Text,DoubleWritable>{
		private static Text keyText = new Text();
		private static DoubleWritable valueText = new DoubleWritable();
      public static String path_prefix = "/user/web_nlp/jdoe/ime_personalization/request/request_yyid/";
      private static double alpha = 0.05;

      @Override
      protected void setup(Context context) {
          path_prefix = context.getConfiguration().get("path_prefix", path_prefix);
      }

      public static int getDaysBetween(String dateStr1, String dateStr2) {
          try {
              SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
              Date date1 = myFormatter.parse(dateStr1);
              Date date2 = myFormatter.parse(dateStr2);
              Calendar d1 = Calendar.getInstance();
              d1.setTime(date1);
              Calendar d2 = Calendar.getInstance();
              d2.setTime(date2);

              // d1 must not be after d2
              if (d1.after(d2)) {
                  return -1;
              }

              int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);
              int y2 = d2.get(Calendar.YEAR);
              if (d1.get(Calendar.YEAR) != y2) {
                  d1 = (Calendar) d1.clone();
                  do {
                      days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
                      d1.add(Calendar.YEAR, 1);
                  } while (d1.get(Calendar.YEAR) != y2);
              }
              return days;
          } catch (Exception e) {
              e.printStackTrace();
              return -1;
          }
      }
      public static int daysBeforeToday(String dateStr) {
          SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
          Calendar cal = Calendar.getInstance();
          String today = df.format(cal.getTime());
          return getDaysBetween(dateStr, today);
      }

		@Override
		public void map(Object key, Text value, Context context) {
			String line = value.toString();
			if(line == null || line.length() < 1) return;
         Path input = ((FileSplit) context.getInputSplit()).getPath();
         String path = input.toString();
         int pos = path.indexOf(path_prefix);
         String subpath = path.substring(pos + path_prefix.length() + 1);
         String[] tokens = subpath.split("/");
         String month = tokens[0];
         String day = tokens[1];

         int days = daysBeforeToday(day) - 1;

         tokens = line.trim().split("\t");
			if(tokens.length != 2) return;
			try {
          String query = QueryNormalizer.normalizeQuery(tokens[1]);
          String yyid_query = tokens[0] + "\u0001" + query;
          long freq = 1;  
          double freqDecayed = freq * 100 * Math.pow(Math.E,  -1 * alpha * days);
					keyText.set(yyid_query);
					valueText.set(freqDecayed);
					context.write(keyText, valueText);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
		}
	}

	public static class ComputeReducer extends Reducer<Text, DoubleWritable, Text, DoubleWritable> {
		private static Text keyText = new Text();
		private static DoubleWritable valueText = new DoubleWritable();
		@Override
		protected void reduce(Text key, Iterable<DoubleWritable> values,
				Context context) throws IOException, InterruptedException {
			double freq_sum = 0;
			double freq = 0;
			for (DoubleWritable v : values) {
				try {
					freq = v.get();
				} catch (Exception e) {
					e.printStackTrace(System.out);
					freq = 0;
					continue;
				}
				freq_sum += freq;
			}
			keyText.set(key.toString().replace("\u0001", "\t"));
			valueText.set(freq_sum);
			context.write(keyText, valueText); // 输出词频结果
		}	
	}
	
	public static void main(String[] args) throws Exception {

	int ret = ToolRunner.run(new ExponentialDecayRequest(), args);
	System.exit(ret);
  }


  public static Path[] getFileList(String inputdir, Configuration conf) {
    List<Path> pathes = new ArrayList<Path>();
    try {
      FileSystem fs = FileSystem.get(conf);

        Date myDate = new Date();
        for(int i = 1; i < 91; ++ i) {
            long myTime = (myDate.getTime() / 1000) - 60 * 60 * 24;
            myDate.setTime(myTime * 1000);

            SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
            String day = myFormatter.format(myDate);
            myFormatter = new SimpleDateFormat("yyyyMM");
            String month = myFormatter.format(myDate);
            Path path = new Path(inputdir + "/" + month + "/" + day);
            if (fs.exists(path)) {
              pathes.add(path);
              System.out.println(path.toString());
            } else {
              System.out.println(path.toString() + ": doesn't exist:");

            }
        }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return pathes.toArray(new Path[pathes.size()]);
  }

  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    Job job = new Job(conf);
      job.setJobName("ExponentialDecayRequest jdoe");
      job.setJarByClass(ExponentialDecayRequest.class);
      job.setMapperClass(ComputeMapper.class);
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(DoubleWritable.class);

      job.setReducerClass(ComputeReducer.class);

      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(DoubleWritable.class);

      int reduceNum = Integer.parseInt(args[2]);
      job.setNumReduceTasks(reduceNum);
      job.setInputFormatClass(TextInputFormat.class);
      job.setOutputFormatClass(TextOutputFormat.class);

      job.getConfiguration().set("path_prefix", args[0]);
      Path[] paths = getFileList(args[0], conf);

      TextInputFormat.setInputPaths(job, paths);

      TextOutputFormat.setOutputPath(job, new Path(args[1]));
      boolean success = job.waitForCompletion(true);
      return success ? 0 : 2;
  }
}
