/*
 * Scores each tab-separated session line by the share of its fields whose query text exactly
 * matches a line of pornQuery.txt, then writes one line per distinct ratio, field count and
 * leading query. Mapper setup loads the list into a static map before any map call. map splits off
 * the leading query, scores the rest with checkRatio, and packs ratio, field count and query into
 * the key, with the session text as the value. The reducer keeps the first value for each key. run
 * builds the job from the command-line output directory, reducer count and input paths.
 */
package com.evrovan.wisdsugg.uigs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UigsSessionFeature_PornRatio extends Configured implements Tool {

    /**
     * One parsed session field: the query text and the numeric score written before it.
     */
    private static class SessionItem {
        private String query;
        private double score;

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public double getScore() {
            return score;
        }

        public void setScore(double score) {
            this.score = score;
        }
    }

    /**
     * Expects each of the first 11 tab-separated fields as a decimal score, one space, then the
     * query, and ignores fields past the 11th. Only the first space splits, so "0.8 foo bar" gives
     * score 0.8 and query "foo bar".
     */
    private static List<SessionItem> GetSessionItem(String line) {
        List<SessionItem> items = new ArrayList<SessionItem>();
        String[] tokens = line.trim().split("\t");

        String token = null;
        double score = 0.0;
        String query = null;
        SessionItem session = null;
        int idx = -1;

        for (int i = 0; i < tokens.length && i < 11; i++) {
            token = tokens[i];
            idx = token.indexOf(" ");
            score = Double.parseDouble(token.substring(0, idx));
            query = token.substring(idx + 1);
            session = new SessionItem();
            session.setQuery(query);
            session.setScore(score);
            items.add(session);
        }
        return items;
    }

    /**
     * 输出(key ratio \t 字段数 \t query, value session)
     */
    private static class UigsFormatSourceIdMapper
            extends Mapper<Object, Text, Text, Text> {
        /**
         * Reused for every record; context.write serializes the Text when called, so overwriting
         * it for the next record leaves earlier output unchanged.
         */
        private static Text keyText = new Text();
        private static Text valueText = new Text();
        /**
         * Exact query strings read from pornQuery.txt; only key presence matters and every value
         * is 1. Being static, it is shared by all mapper instances in one JVM, and reloading it in
         * a later setup only re-puts the same keys.
         */
        private static HashMap<String, Integer> pornQueryMap = new HashMap<String, Integer>();

        /**
         * Yes/no form of checkRatio: it uses the same query extraction over the first 11 fields
         * and returns true at the first match.
         */
        private boolean check(String line) {
            String[] tokens = line.trim().split("\t");

            String token = null;
            String query = null;
            int i = 0;

            token = tokens[i++];
            query = token.substring(token.indexOf(" ") + 1);
            if (pornQueryMap.containsKey(query)) {
                return true;
            }

            for (; i < tokens.length && i < 11; i++) {
                token = tokens[i];
                query = token.substring(token.indexOf(" ") + 1);
                if (pornQueryMap.containsKey(query)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Exact-match hits among the queries of the first 11 fields (the text after a field's
         * score and space, or the whole field when it has no space), divided by the total field
         * count, so fields past the 11th still count in the denominator. For example, 1 hit in 4
         * fields gives 0.25, and 20 fields can give at most 11/20 = 0.55. split always returns at
         * least one element, so tokens[0] exists and the divisor is never zero.
         */
        private float checkRatio(String line) {
            String[] tokens = line.trim().split("\t");

            String token = null;
            String query = null;
            int i = 0;
            int count = 0;

            token = tokens[i++];
            query = token.substring(token.indexOf(" ") + 1);
            if (pornQueryMap.containsKey(query)) {
                count++;
            }

            for (; i < tokens.length && i < 11; i++) {
                token = tokens[i];
                query = token.substring(token.indexOf(" ") + 1);
                if (pornQueryMap.containsKey(query)) {
                    count++;
                }
            }
            return (float)count / (float)tokens.length;
        }

        @Override
        protected void setup(Context context)
                throws IOException, InterruptedException {
            // The relative path is resolved against the task's working directory, so the file has
            // to be present there. It is decoded as GBK, so its lines match the input's queries
            // only if the file really is GBK-encoded.
            InputStreamReader isr = new InputStreamReader(new FileInputStream("pornQuery.txt"), "gbk");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                // Lines are stored untrimmed, so a trailing space or carriage return becomes part
                // of the key and that entry never matches.
                pornQueryMap.put(line, Integer.parseInt("1"));
            }
            br.close();
            System.out.println("Load pornQuery.txt OK!");
        }

        public void map(Object key, Text value, Context context) {
            String line = value.toString();
            if (line == null || line.length() < 1) return;

            String[] tokens = line.trim().split("\t");
            try {
                // A line with no tab after trimming has no session fields and produces no output.
                if (tokens.length > 1) {
                    int idx = -1;
                    // The query is cut at the first tab of the untrimmed line, while tokens comes
                    // from the trimmed split, so tokens.length counts the query field too:
                    // "q\ta\tb" gives 3.
                    idx = line.indexOf("\t");
                    if (idx != -1) {
                        String query = line.substring(0, idx);
                        String session_str = line.substring(idx + 1);
                        float ratio = checkRatio(session_str);
                        // Example key "0.5\t3\tq". The ratio leads the key, so the byte-sorted
                        // keys are grouped by ratio string before count and query.
                        keyText.set(ratio + "\t" + tokens.length + "\t" + query);
                        valueText.set(session_str);
                        context.write(keyText, valueText);
                    }
                }
            } catch (IOException e) {
                // Only write failures are caught: the record is skipped and the task carries on.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static class UigsFormatSourceIdReducer
            extends Reducer<Text, Text, Text, Text> {

        protected void setup(Context context)
                throws IOException, InterruptedException {
        }

        protected void reduce(
                Text key,
                Iterable<Text> values,
                Context context
        )
                throws IOException, InterruptedException {
            int i = 0;
            List<Text> texts = new ArrayList<Text>();
            // Writes only the first value and returns, so sessions that share ratio, field count
            // and query collapse to a single output line.
            for (Text val : values) {
                context.write(key, new Text(val.toString()));
                return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new UigsSessionFeature_PornRatio(), args);
        System.exit(ret);
    }

    public int run(String[] args) throws Exception {
        Configuration conf = getConf();

        Job job = new Job(conf);
        job.setJobName("UigsSessionFeature");

        int i = 0;
        // The arguments are the output directory, the reducer count, then one or more input paths.
        String outputDir = args[i++];
        int reduceNum = Integer.parseInt(args[i++]);

        job.setJarByClass(UigsSessionFeature_PornRatio.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(UigsFormatSourceIdReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(reduceNum);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        // Every remaining argument becomes an input path read by the mapper through
        // MultipleInputs, which sets the input format and mapper for that path.
        while (i < args.length) {
            MultipleInputs.addInputPath(job, new Path(args[i++]),
                    TextInputFormat.class,
                    UigsFormatSourceIdMapper.class);
        }
        TextOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);

        System.err.println("output: " + outputDir);

        // main passes this on as the process exit code: 0 on success, 2 on failure.
        return succeed ? 0 : 2;
    }
}
