/*
 * Runs a Hadoop job over hourly log files that have no output hour yet, collecting the mid values
 * found in request and response lines, then copies the job's result into local text files. run
 * asks getFilePath for the pending hours. getFilePath lists the current day, plus the previous day
 * when the current day is sparse, through getHdfsPathAll and getHdfsPath, and diffPath removes the
 * finished hours. The job writes into the latest hour that has enough files. Afterwards run
 * creates directories for the other such hours, reads the part files into two local files, and
 * deletes the output day from five days earlier.
 */
package com.evrovan.wisdsugg.app.usercenter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.LineReader;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class StatUserCenter extends Configured implements Tool {


	/**
	 * Decodes each line with the configured encoding and keeps info lines that hold a request or
	 * response marker. It emits the parsed mid as key and the mid minus its first four characters
	 * as value, e.g. "abcd1234" gives "1234". Mids shorter than four characters are dropped, and a
	 * line carrying both markers is emitted by both parsers.
	 */
	private static class ComputeMapper extends Mapper<Object, Text, Text, Text> {
		private static String encoding = "GBK";

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {

			encoding = context.getConfiguration().get("encoding");
			encoding = (encoding == null) ? "GBK" : encoding;
		}

		@Override
		public void map(Object key, Text value, Context context) {
			try {
				String INFO_TAG = "[remind_daemon:LM_INFO]";
				String RESP_TAG = "method=/data";
				String REQ_TAG = "uri:/useract?";
				// The backing array of a Text can be longer than its content, so only getLength
				// bytes are decoded.
				String line = new String(value.getBytes(), 0, value.getLength(), encoding);
				if (!line.startsWith(INFO_TAG)) {
					return;
				}
				if (!line.contains(RESP_TAG) && !line.contains(REQ_TAG)) {
					return;
				}
				if (line.contains(REQ_TAG)) {
					UserCenterReqLogItem item = new UserCenterReqLogItem();
					item.buildLog(value.getBytes());
					if (item.getMid() == null)
						return;
					String key_str = item.getMid();
					if (key_str.length() < 4)
						return;
					String val_str = key_str.substring(4);
					context.write(new Text(key_str), new Text(val_str));
				}
				// After the request branch, the same line is also tried as a response line when it
				// holds the response marker.
				if (!line.contains(RESP_TAG)) {
					return;
				}
				UserCenterRespLogItem item = new UserCenterRespLogItem();
				item.buildLog(value.getBytes());
				if (item.getMid() == null)
					return;
				String key_str = item.getMid();
				if (key_str.length() < 4) {
					return;
				}
				String val_str = key_str.substring(4);
				context.write(new Text(key_str), new Text(val_str));
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

		}
	}

	public static class ComputeReducer extends Reducer<Text, Text, Text, Text> {

		protected void setup(Context context) throws IOException, InterruptedException {
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

			// Every value for a key is that key minus four characters, so writing only the first
			// one emits each mid once.
			Iterator iterator = values.iterator();
			if (iterator.hasNext()) {
				Text val = (Text) iterator.next();
				context.write(key, val);
			}
		}



	}





	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new StatUserCenter(), args);
		System.exit(ret);
	}

	/**
	 * Lists the children of inputPath/<date in dateF>, which with the default format is a month
	 * directory and then a day directory; a missing directory or an I/O error gives an empty array
	 * rather than null.
	 */
	private Path[] getHdfsPath(FileSystem fs, String inputPath, String dateF, Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateF);
		Path path = new Path(inputPath + "/" + dateFormat.format(date));
		try {
			if (!fs.exists(path)) {
				return new Path[0];
			}

			FileStatus[] files = fs.listStatus(path);
			Path[] filePaths = new Path[files.length];
			for (int i = 0; i < files.length; ++i) {
				filePaths[i] = files[i].getPath();
			}
			return filePaths;
		} catch (IOException e) {
			return new Path[0];
		}
	}

	private Path[] getHdfsPathAll(FileSystem fs, String inputPath, String dateF, Date cur_date) {
		Date last_date = new Date(cur_date.getTime() - 3600 * 1000 * 24);
		Path[] all_hdfs = null;
		//get current date input path

		Path[] hdfs = getHdfsPath(fs, inputPath, dateF, cur_date);
		//the min number input files every day
		Path[] last_hdfs = null;
		// When the current day has fewer than 100 files, the previous day's files are added after
		// the current day's.
		if (hdfs == null || hdfs.length < 100)
			last_hdfs = getHdfsPath(fs, inputPath, dateF, last_date);

		int len = 0;
		if (hdfs != null) {
			len += hdfs.length;
		}

		if (last_hdfs != null) {
			len += last_hdfs.length;
		}

		all_hdfs = new Path[len];
		int i = 0;
		if (hdfs != null) {
			for (i = 0; i < hdfs.length; ++i) {
				all_hdfs[i] = hdfs[i];
			}
		}
		if (last_hdfs != null) {
			for (int j = 0; j < last_hdfs.length; ++j) {
				all_hdfs[i + j] = last_hdfs[j];
			}
		}
		return all_hdfs;
	}

	/**
	 * Returns the first match of regex in input, or an empty string, which diffPath treats as a
	 * path without a date.
	 */
	public String extract_date(String input, String regex) {
		Pattern compile = Pattern.compile(regex);
		Matcher matcher = compile.matcher(input);
		if (matcher.find()) {
			return matcher.group();
		} else {
			return "";
		}

	}

	/**
	 * Groups the paths whose names parse to the same timestamp; compareTo subtracts the
	 * timestamps, so sorting puts the earliest hour first.
	 */
	static class FileItem implements Comparable<Object> {
		List<Path> file_paths;
		long file_date;

		@Override
		public int compareTo(Object o) {
			FileItem other = (FileItem) o;
			return (int) (file_date - other.file_date);
		}
	}

	/**
	 * Buckets input and output paths by the hour parsed from their names, with key_map giving each
	 * timestamp's list index, and sorts both lists. It returns the input hours that have no
	 * matching output hour; paths without a parseable date are left out.
	 */
	private FileItem[] diffPath(Path[] hdfsInput, String inputFileRegex, String inputFileDateF, Path[] hdfsOutput,
			String outputFileRegex, String outputFileDateF) {
		ArrayList<FileItem> input_lists = new ArrayList<FileItem>();
		ArrayList<FileItem> output_lists = new ArrayList<FileItem>();
		Map<Long, Integer> key_map = new HashMap<Long, Integer>();


		SimpleDateFormat inputdateFormat = new SimpleDateFormat(inputFileDateF);
		for (Path p : hdfsInput) {
			String date_str = extract_date(p.toString(), inputFileRegex);
			if (date_str.length() > 0) {
				Date file_date = null;
				try {
					file_date = inputdateFormat.parse(date_str);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				long date_key = file_date.getTime();
				FileItem item = null;
				if (key_map.containsKey(date_key)) {
					item = input_lists.get(key_map.get(date_key));
				} else {
					item = new FileItem();
					item.file_paths = new ArrayList<Path>();
					item.file_date = date_key;
					key_map.put(date_key, input_lists.size());
					input_lists.add(item);
				}

				item.file_paths.add(p);
			}

		}
		Collections.sort(input_lists);
		System.err.println("parse ok input.size=" + input_lists.size());

		key_map.clear();
		SimpleDateFormat outputdateFormat = new SimpleDateFormat(outputFileDateF);
		for (Path p : hdfsOutput) {
			String date_str = extract_date(p.toString(), outputFileRegex);
			if (date_str.length() > 0) {
				Date file_date = null;
				try {
					file_date = outputdateFormat.parse(date_str);
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}
				long date_key = file_date.getTime();
				FileItem item = null;
				if (key_map.containsKey(date_key)) {
					item = output_lists.get(key_map.get(date_key));
				} else {
					item = new FileItem();
					item.file_paths = new ArrayList<Path>();
					item.file_date = date_key;
					key_map.put(date_key, output_lists.size());
					output_lists.add(item);
				}

				item.file_paths.add(p);
			}

		}
		Collections.sort(output_lists);
		System.err.println("parse ok output.size=" + output_lists.size());

		// 差集
		int i = 0;
		int j = 0;

		ArrayList<FileItem> result_lists = new ArrayList<FileItem>();
		// Merge walk over both sorted lists. Equal hours count as done, and input hours before the
		// first output hour are skipped while j is still 0. Input hours that fall between output
		// hours are kept, and the tail loop keeps every input hour after the last output hour.
		// E.g. inputs 10,11,12,13 with outputs 10,12 give 11 and 13; with no outputs every input
		// is kept.
		while (i < input_lists.size() && j < output_lists.size()) {
			FileItem input_item = input_lists.get(i);
			FileItem output_item = output_lists.get(j);
			if (output_item.file_date > input_item.file_date) {
				i++;
				if (j != 0)
					result_lists.add(input_item);
			} else if (output_item.file_date == input_item.file_date) {
				i++;
				j++;
			} else {
				j++;
			}
		}
		while (i < input_lists.size()) {
			FileItem input_item = input_lists.get(i++);
			result_lists.add(input_item);
		}
		System.err.println("press diff ok result.size=" + result_lists.size());

		return result_lists.toArray(new FileItem[result_lists.size()]);

	}

	/**
	 * Input and output are both listed from the current clock time; with no input, an empty result
	 * returns before the output side is read.
	 */
	private FileItem[] getFilePath(FileSystem fs, String inputPath, String inputPathDateF,
			String inputFileRegex, String inputFileDateF, String outputPath, String outputPathDateF,
			String outputFileRegex, String outputFileDateF) {
		long timestamp = System.currentTimeMillis();
		Date cur_date = new Date(timestamp);
		Path[] hdfsInput = getHdfsPathAll(fs, inputPath, inputPathDateF, cur_date);
		if (hdfsInput == null || hdfsInput.length == 0) {
			return new FileItem[0];
		}

		Path[] hdfsOutput = getHdfsPathAll(fs, outputPath, outputPathDateF, cur_date);

		System.err.println("hdfsInput.size=" + hdfsInput.length);
		System.err.println("hdfsOutput.size=" + hdfsOutput.length);

		for (int i = 0; i < hdfsInput.length; ++i)
			System.err.println("input:" + i + " :" + hdfsInput[i].toString());
		for (int i = 0; i < hdfsOutput.length; ++i)
			System.err.println("ouput:" + i + " :" + hdfsOutput[i].toString());

		return diffPath(hdfsInput, inputFileRegex, inputFileDateF, hdfsOutput, outputFileRegex, outputFileDateF);

	}

	/**
	 * Reads four arguments in order: local output directory, HDFS output directory, reducer count
	 * and HDFS input directory.
	 */
	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("output reducenum input");
		}
		int i = 0;

		String outputPath = args[i++];
		String outputDir = args[i++];
		int reduceNum = Integer.parseInt(args[i++]);
		String inputDir = args[i++];

		Configuration conf = getConf();

		@SuppressWarnings("deprecation")
		Job job = new Job(conf);
		FileSystem fs = null;
		try {
			fs = FileSystem.get(conf);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("fs error");
			return 1;
		}

		Date cur_date = new Date();
		// The directory and file-name date formats can be overridden in the configuration; by
		// default, input hours come from names like yyyy-MM-dd_HH and output hours from names like
		// yyyyMMddHH.
		String inputPathDateF = conf.get("inputPathDateF", "yyyyMM/yyyyMMdd");
		String outputPathDateF = conf.get("outputPathDateF", "yyyyMM/yyyyMMdd");
		String inputFileRegex = conf.get("inputFileRegex", "([0-9]{4}[-][0-9]{2}[-][0-9]{2}[_][0-9]{2})");
		String inputFileDateF = conf.get("inputFileDateF", "yyyy-MM-dd_HH");
		String outputFileRegex = conf.get("outputFileRegex", "([0-9]{4}[0-9]{2}[0-9]{2}[0-9]{2})");
		String outputFileDateF = conf.get("outputFileDateF", "yyyyMMddHH");
		// Minimum number of input files an hour needs (default 8) before its output directory is
		// recorded as processed.
		int file_count_per = conf.getInt("file_count_per", 8);

		FileItem[] inputPaths = getFilePath(fs, inputDir, inputPathDateF, inputFileRegex, inputFileDateF, outputDir,
				outputPathDateF, outputFileRegex, outputFileDateF);

		if (inputPaths.length < 1) {
			System.err.println("no input");
			return 1;
		}

		for (i = 0; i < inputPaths.length; i++) {
			for (int j = 0; j < inputPaths[i].file_paths.size(); j++) {
				System.err.println(inputPaths[i].file_date + " " +
						inputPaths[i].file_paths.get(j).toString());
			}
		}

		job.setJobName("Stat usercenter imei");
		job.setJarByClass(StatUserCenter.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ComputeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceNum);


		List<Path> processed_list = new ArrayList<Path>();

		SimpleDateFormat outputPathFiledateFormat = new SimpleDateFormat(outputPathDateF + "/" + outputFileDateF);
		// Every pending file is fed to the job, but only hours with at least file_count_per files
		// are recorded. E.g. an hour with 5 files is read now yet gets no output directory, so a
		// later run can find it pending again.
		for (i = 0; i < inputPaths.length; i++) {
			for (int j = 0; j < inputPaths[i].file_paths.size(); j++)
				MultipleInputs.addInputPath(job, inputPaths[i].file_paths.get(j),
						TextInputFormat.class, ComputeMapper.class);

			if (inputPaths[i].file_paths.size() >= file_count_per) {
				// An hour's output directory is outputDir/<outputPathDateF>/<outputFileDateF>, the
				// same names diffPath parses on the output side.
				String hdfs_output_suffix = outputPathFiledateFormat.format(new Date(inputPaths[i].file_date));
				processed_list.add(new Path(new Path(outputDir), new Path(hdfs_output_suffix)));
			}
		}

		//did not have enough data
		if (processed_list.size() < 1) {
			System.err.println("no input process");
			return 1;
		}

		// processed_list follows the ascending sort, so its last entry, which receives the job
		// output, is the latest recorded hour.
		Path outputHdfsPath = processed_list.get(processed_list.size() - 1);
		TextOutputFormat.setOutputPath(job, outputHdfsPath);
		boolean succeed = job.waitForCompletion(true);
		if (!succeed) {
			System.err.println("task failure");
			return 1;
		}

		System.err.println("hdfs output: " + outputHdfsPath.toString());

		// make dir
		for (i = 0; i < processed_list.size() - 1; i++)
			if (!fs.exists(processed_list.get(i))) {
				// The other recorded hours get empty directories only after the job succeeds, so
				// diffPath counts them as done on the next run.
				fs.mkdirs(processed_list.get(i));
				System.err.println("mkdir " + processed_list.get(i).toString());

			}

		// Skips names that start with an underscore, such as the _SUCCESS marker, which leaves the
		// part files.
		FileStatus[] files = fs.listStatus(outputHdfsPath, new PathFilter() {
			@Override
			public boolean accept(Path path) {
				return (!path.getName().startsWith("_"));
			}
		});
		InputStream in = null;
		LineReader lineReader = null;
		BufferedWriter writer = null;
		BufferedWriter mid_writer = null;

		try {
			SimpleDateFormat outputFiledateFormat = new SimpleDateFormat(outputFileDateF);
			String output_suffix = outputFiledateFormat.format(cur_date);

			File file = new File(outputPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			String outputfile = file.getAbsolutePath() + "/" + output_suffix + ".txt";
			System.err.println("output: " + outputfile);

			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file.getAbsolutePath() + "/" + output_suffix + ".txt", false), "gbk"));

			// The key column goes to a file of the same name in a mid_data directory beside
			// outputPath.
			mid_writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file.getAbsolutePath() + "/../mid_data/" + output_suffix + ".txt", false), "gbk"));
		} catch (IOException e) {
			System.err.println("writer error");
			e.printStackTrace();
			return 1;
		}

		int all_line = 0;
		for (FileStatus filestatus : files) {

			Path f_path = filestatus.getPath();
			long end = filestatus.getLen();

			in = fs.open(f_path);
			System.err.println("procee: " + f_path.toString());
			lineReader = new LineReader(in, 4096);
			Text value = new Text();
			int remain = 0;
			do {
				// readLine returns the bytes it consumed, newline included, so the loop ends once
				// their sum reaches the file length.
				remain += lineReader.readLine(value, Integer.MAX_VALUE, Integer.MAX_VALUE);

				String line = value.toString();
				String[] splits = line.split("\t");
				// Reducer lines are key, tab, value: the value goes to the main file and is
				// counted, and the key goes to the mid file; e.g. "abcd1234\t1234" writes 1234 and
				// abcd1234.
				if (splits.length > 1) {
					all_line++;
					writer.write(splits[1]);
					writer.newLine();
				}
				mid_writer.write(splits[0]);
				mid_writer.newLine();
			} while (remain < end);
			lineReader.close();
			in.close();
		}
		System.err.println("line: " + all_line);
		writer.close();
		mid_writer.close();

		SimpleDateFormat deloutputPathdateFormat = new SimpleDateFormat(outputPathDateF);
		// Removes the output directory named for the date five days before now, which with the
		// default format is a whole day under its month.
		String del_output_suffix = deloutputPathdateFormat.format(new Date(System.currentTimeMillis() - 3600l * 1000 * 24 * 5));

		Path del_outputHdfsPath = new Path(new Path(outputDir), new Path(del_output_suffix));

		fs.delete(del_outputHdfsPath);
		System.err.println("del output: " + del_outputHdfsPath.toString());

		return 0;

	}
}
