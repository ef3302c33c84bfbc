/*
 * Runs each feeds job through ToolRunner on a few tab-separated lines written under a fresh
 * temporary folder. It compares the lines JobFiles.read gives from the out folder with expected
 * lists, and for some jobs it also checks the counter.txt written there. Settings go in as -D
 * options ahead of the positional arguments, with the output folder before the input folder.
 */
package com.evrovan.wisdsugg.feeds;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONObject;
import com.evrovan.wisdsugg.JobFiles;

public class FeedsJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Charset GBK = Charset.forName("GBK");

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	/**
	 * counter.txt lies in the job's output folder, with one "name value" line per counter.
	 */
	private List<String> counters() throws Exception {
		return Files.readAllLines(new File(out(), "counter.txt").toPath());
	}

	@Test
	public void featureSparseTurnsFeatureNamesIntoIdxVal() throws Exception {
		// city:bj is found whole and gives 0:1.0, and age is in meta, so age:25 keeps its value as
		// 2:25.0. 男 gives 5:1.0 and unknown is left out. In the second line age:x has no number
		// and city:sh is not indexed, so only the four leading columns remain.
		File index = JobFiles.write(tmp.getRoot(), "index.txt", "city:bj\t0", "age\t2", "男\t5");
		File meta = JobFiles.write(tmp.getRoot(), "meta.txt", "age");
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", "1\tm1\td1\tnews\tcity:bj\tunknown\tage:25\t男",
				"0\tm2\td2\tnews\tage:x\tcity:sh");
		assertEquals(0, ToolRunner.run(new FeatureSparse(), new String[] { "-Dfeature_index_file=" + index,
				"-Dfeature_meta_file=" + meta, out().getPath(), in.getParent() }));
		assertEquals(Arrays.asList("0\tm2\td2\tnews", "1\tm1\td1\tnews\t0:1.0\t2:25.0\t5:1.0"), JobFiles.read(out()));
	}

	@Test
	public void featureRandSampleKeepsNegativesAtTheRatio() throws Exception {
		// The three m1/d2 negatives are identical, leaving three distinct negatives; each appears
		// once beside the positive, and the counters count 3 negatives and 1 positive.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", "1\tm1\td1\tnews\tx", "0\tm1\td2\tnews\tx",
				"0\tm1\td2\tnews\tx", "0\tm1\td2\tnews\tx", "0\tm2\td3\tnews\ty", "0\tm2\td4\tnews\ty");
		assertEquals(0, ToolRunner.run(new FeatureRandSample(),
				new String[] { "-Drand_sample_ratio=0.5", out().getPath(), "1", in.getParent() }));
		// Every kept line gains a trailing tab.
		assertEquals(Arrays.asList("0\tm1\td2\tnews\tx\t", "0\tm2\td3\tnews\ty\t", "0\tm2\td4\tnews\ty\t",
				"1\tm1\td1\tnews\tx\t"), JobFiles.read(out()));
		assertEquals(Arrays.asList("news_error_max_sample_per_user 0", "news_negative 3", "news_positive 1"),
				counters());
	}

	/**
	 * Mend: a record with an empty product is dropped instead of failing the job, and a mid and
	 * product keep at most max_sample_per_user records.
	 */
	@Test
	public void featureRandSampleDropsEmptyProductsAndCapsEachUser() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", "0\tm5\td7\t\tf", "0\tm1\td2\tnews\tx",
				"0\tm1\td2\tnews\tx");
		assertEquals(0, ToolRunner.run(new FeatureRandSample(),
				new String[] { "-Dmax_sample_per_user=1", out().getPath(), "1", in.getParent() }));
		// The two identical m1 lines give one and the error counter counts one. The line with an
		// empty fourth column, the product, shows up in neither the output nor any counter.
		assertEquals(Arrays.asList("0\tm1\td2\tnews\tx\t"), JobFiles.read(out()));
		assertEquals(Arrays.asList("news_error_max_sample_per_user 1", "news_negative 1", "news_positive 0"),
				counters());
	}

	@Test
	public void featureMergeKeepsThePositiveOrLastLinePerProduct() throws Exception {
		// For m1/d1/news the positive b wins over the later negative c, and the lone video
		// negative is kept and counted under video.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", "0\tm1\td1\tnews\ta", "1\tm1\td1\tnews\tb",
				"0\tm1\td1\tnews\tc", "0\tm2\td1\tvideo\td");
		assertEquals(0, ToolRunner.run(new FeatureMerge(), new String[] { out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("0\tm2\td1\tvideo\td\t", "1\tm1\td1\tnews\tb\t"), JobFiles.read(out()));
		assertEquals(Arrays.asList("news_negative 0", "news_positive 1", "video_negative 1", "video_positive 0"),
				counters());
	}

	/** Mend: with a GBK input the reducer reads the product as the UTF-8 text the mapper wrote. */
	@Test
	public void featureMergeNamesGbkProductsRightInFoldersAndCounters() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", GBK, "1\tm1\td1\t新闻\ta");
		// With m_encoding=gbk, the product read from the GBK bytes names both the output subfolder
		// and the counters.
		assertEquals(0, ToolRunner.run(new FeatureMerge(),
				new String[] { "-Dm_encoding=gbk", out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("1\tm1\td1\t新闻\ta\t"), JobFiles.read(new File(out(), "新闻")));
		assertEquals(Arrays.asList("新闻_negative 0", "新闻_positive 1"), counters());
	}

	/** Mend: an empty or null JSON column adds no keys instead of failing the reduce task. */
	@Test
	public void featureMergeFirstTakesAnEmptyOrNullJsonAsNoKeys() throws Exception {
		// The jar or class folder that JSONObject was loaded from, passed to the job as
		// fastjson_jar.
		String jar = new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The expected output merges the word null with {"b":2} into {"b":2}, writes {} for the
		// empty JSON column of m2, and drops the sixth column of every line.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", "0\tm1\td1\tnews\tnull\t100\tx",
				"1\tm1\td1\tnews\t{\"b\":2}\t200\ty", "0\tm2\td2\tnews\t\t300");
		assertEquals(0, ToolRunner.run(new FeatureMergeFirst(),
				new String[] { "-Dfastjson_jar=" + jar, out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("0\tm2\td2\tnews\t{}\t", "1\tm1\td1\tnews\t{\"b\":2}\ty\t"), JobFiles.read(out()));
	}

	/** Mend: the fastjson jar the job puts on the task classpath is a setting (fastjson_jar). */
	@Test
	public void featureMergeFirstMergesJsonWithALocalFastjsonJar() throws Exception {
		String jar = new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Label 1 and column y come from the second line, which is both the positive one and the
		// one with the larger sixth column.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", "0\tm1\td1\tnews\t{\"a\":1}\t100\tx",
				"1\tm1\td1\tnews\t{\"b\":2}\t200\ty");
		assertEquals(0, ToolRunner.run(new FeatureMergeFirst(),
				new String[] { "-Dfastjson_jar=" + jar, out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("1\tm1\td1\tnews\t{\"a\":1,\"b\":2}\ty\t"), JobFiles.read(out()));
		assertEquals(Arrays.asList("news_negative 0", "news_positive 1"), counters());
	}

	@Test
	public void featureCountCountsLabelsPerMid() throws Exception {
		// The figures fit total, label 1, other labels: 用户1 with labels 1, 0, 2 gives 3, 1, 2, and
		// m2 with one 0 gives 1, 0, 1. The one-field line short gives nothing.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", GBK, "1\t用户1\td1\tnews", "0\t用户1\td2\tnews",
				"2\t用户1\td3\tvideo", "0\tm2\td1\tnews", "short");
		assertEquals(0, ToolRunner.run(new FeatureCount(), new String[] { out().getPath(), "1", "0", in.getParent() }));
		assertEquals(Arrays.asList("m2\t1\t0\t1", "用户1\t3\t1\t2"), JobFiles.read(out()));
	}

	/** Mend: a line with an empty label keeps its fields in place and counts for its mid. */
	@Test
	public void featureCountCountsALineWithAnEmptyLabel() throws Exception {
		// The leading tab leaves the label empty, and that line counts in the total and in the
		// last figure.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", GBK, "\tm1\td1\tnews", "1\tm1\td2\tnews");
		assertEquals(0, ToolRunner.run(new FeatureCount(), new String[] { out().getPath(), "1", "0", in.getParent() }));
		assertEquals(Arrays.asList("m1\t2\t1\t1"), JobFiles.read(out()));
	}

	@Test
	public void featureSessionKeepsOneLinePerMidDocidProduct() throws Exception {
		// The positive 乙 is kept for m1/d1, and m1/d2 keeps its only negative, so each counter is
		// 1.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", GBK, "0\tm1\td1\tnews\t甲", "1\tm1\td1\tnews\t乙",
				"0\tm1\td2\tnews\t丙");
		assertEquals(0, ToolRunner.run(new FeatureSession(), new String[] { out().getPath(), "1", "0", in.getParent() }));
		assertEquals(Arrays.asList("0\tm1\td2\tnews\t丙\t", "1\tm1\td1\tnews\t乙\t"), JobFiles.read(out()));
		assertEquals(Arrays.asList("news_negative 1", "news_positive 1"), counters());
	}

	@Test
	public void activeSessionSplitsRecordsAtTimeGaps() throws Exception {
		// Columns are label, mid, docid, time, product. For m1 the gap of 1000 keeps d1 and d2
		// together, while the gap of 2000 starts a new session. Each output line is mid, size,
		// positives, negatives, then label:docid:time entries; the counters hold the largest
		// session sizes.
		File in = JobFiles.write(tmp.getRoot(), "in/f.txt", "1\tm1\td1\t1000\tnews", "0\tm1\td2\t2000\tnews",
				"0\tm1\td3\t4000\tnews", "0\tm2\td1\t1500\tnews");
		assertEquals(0, ToolRunner.run(new ActiveSession(), new String[] { out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("m1\t1\t0\t1\t0:d3:4000\t", "m1\t2\t1\t1\t1:d1:1000\t0:d2:2000\t",
				"m2\t1\t0\t1\t0:d1:1500\t"), JobFiles.read(out()));
		assertEquals(Arrays.asList("news_session_all_max_num 2", "news_session_neg_max_num 1",
				"news_session_pos_max_num 1"), counters());
	}

	@Test
	public void checkDirPrintsEveryFileBelowTheDirectory() throws Exception {
		// The last field fits the byte length: five characters plus a line end give 6, and one
		// character gives 2.
		JobFiles.write(tmp.getRoot(), "d/a.txt", "12345");
		JobFiles.write(tmp.getRoot(), "d/sub/b.txt", "1");
		String out = JobFiles.stdout(() -> {
			assertEquals(0, ToolRunner.run(new CheckDir(), new String[] { new File(tmp.getRoot(), "d").getPath() }));
			return null;
		});
		// Hadoop's first warning may land in the captured output too; files come in listing order.
		List<String> lines = new ArrayList<String>(Arrays.asList(out.split("\n")));
		lines.removeIf(line -> line.startsWith("WARN "));
		// Sorting makes the check independent of the listing order.
		Collections.sort(lines);
		assertEquals(Arrays.asList("a.txt 33554432 1 6", "b.txt 33554432 1 2"), lines);
	}
}
