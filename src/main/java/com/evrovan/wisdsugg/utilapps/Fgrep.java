/*
 * Searches text inputs with a map-only Hadoop job for lines that contain any of several words,
 * then shows or fetches the hits. run URL-encodes the words in GBK and stores them in the job
 * configuration under "words". Each FgrepMapper decodes them in setup, decodes every line in the
 * configured charset and, on the first word found, writes the source file path and the line.
 * Matches are summed into a job counter. run reads that counter to decide whether to print the
 * part files to the console or merge them into a local file named by the saveAs setting.
 */
package com.evrovan.wisdsugg.utilapps;

import com.evrovan.wisdsugg.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 在输入文件中查找包含任一指定词的行
 */
public class Fgrep extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new Fgrep(), args);
        System.exit(status);
    }
    
    public static class FgrepMapper extends
            Mapper<LongWritable, Text, Text, Text> {
        String[] words;
        String file;
        String encoding = "gbk";
        /**
         * Per-task tally, added to the shared counter once in cleanup.
         */
        long matches = 0;

        Text keyText = new Text();
        Text valueText = new Text();

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            words = context.getConfiguration().getStrings("words");
            if (words == null) {
                throw new RuntimeException("no word specified!");
            }
            for (int i = 0; i < words.length; i++) {
                // Reverses the encoding done in run. Because setStrings joins values with commas
                // and getStrings splits on them, encoding keeps a word that contains a comma from
                // being split in two.
                words[i] = URLDecoder.decode(words[i], "gbk");
            }
            System.out.println(Arrays.toString(words));

            Path path = ((FileSplit) context.getInputSplit()).getPath();
            file = path.toString();
            encoding = context.getConfiguration().get("encoding");
            // Falls back to gbk when no encoding property is set; ToolRunner lets it be given as
            // -Dencoding=... on the command line.
            encoding = encoding == null ? "gbk" : encoding;
        }

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            // getBytes returns the backing buffer, which can be longer than the current record, so
            // only getLength bytes are decoded.
            String line = new String(value.getBytes(), 0, value.getLength(),
                    encoding);
            for (String word : words) {
                if (line.contains(word)) {
                    keyText.set(file);
                    valueText.set(line);
                    context.write(keyText, valueText);
                    matches++;
                    // Stops at the first hit, so a line matching several words is written and
                    // counted once.
                    break;
                }
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            Counter counter = context.getCounter("User Defined Counters",
                    "matches");
            counter.increment(matches);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        int i = 0;
        // 设置路径
        String output = args[args.length - 1];
        output = output.trim();
        if (output.lastIndexOf('/') == output.length() - 1)
            output = output.substring(0, output.length() - 1);
        String inputs = args[args.length - 2];
        String[] words = new String[args.length - 2];
        for (i = 0; i < words.length; i++) {
            System.out.println(args[i]);
            words[i] = URLEncoder.encode(args[i], "gbk");
            System.out.println(words[i]);
        }
        // Must be set before the Job is built, because the Job takes its own copy of the
        // configuration.
        getConf().setStrings("words", words);

        // 构建job
        Job job = new Job(getConf());
        job.setJobName("fgrep " + Arrays.toString(words));
        job.setJarByClass(Fgrep.class);

        // 设置map属性
        job.setMapperClass(FgrepMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setOutputFormatClass(GBKOutputFormat.class);

        // 设置输入与输出
        FileInputFormat.setInputPaths(job, inputs);
        FileOutputFormat.setOutputPath(job, new Path(output));

        job.setNumReduceTasks(0);

        // 运行job
        boolean ok = job.waitForCompletion(true);
        long matches = job.getCounters()
                .findCounter("User Defined Counters", "matches").getValue();

        System.err.println("matches: " + matches);
        
        System.err.println("output: " + output);
        // saveAs defaults to "-", which means print to the console. Any other value is the local
        // target for -getmerge.
        String saveAs = getConf().get("saveAs", "-");
        if ("-".equals(saveAs)) {
            // Console printing is limited to fewer than 1000 matches. Larger results stay in the
            // output directory.
            if (matches < 1000) {
                String[] command = { "-cat", output + "/part*" };
                FsShell shell = new FsShell(getConf());
                shell.run(command);
            } else {
                System.err.println("The result is too big to print.");
            }
        } else {
            String[] command = { "-getmerge", output, saveAs };
            FsShell shell = new FsShell(getConf());
            shell.run(command);
        }

        return ok ? 0 : 1;
    }

}
