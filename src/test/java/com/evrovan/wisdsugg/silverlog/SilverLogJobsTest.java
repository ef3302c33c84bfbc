/*
 * Tests the silver log jobs on a local runner. These are the parser that pulls yyid and query from
 * raw page-view lines, the formatter that scores summed frequencies, the merge with a rank list,
 * and the item main that writes c.txt. The Hadoop jobs here take the output folder and 1 before
 * their input folders.
 */
package com.evrovan.wisdsugg.silverlog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class SilverLogJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final Charset GBK = Charset.forName("GBK");

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	private static String log(String yyid, String url) {
		// Builds a page-view line whose bracketed part carries h=yyid and fullurl=url between
		// other fields.
		return "[pv][20131016 14:44:10][op] [Sogou-Observer,h=" + yyid + ",fullurl=" + url + ",x=1]";
	}

	@Test
	public void silverLogParserWritesDistinctYyidQueries() throws Exception {
		// Y1's two URLs, escaped differently, yield one line, and Y2's wd value comes out lower
		// case with a space between its words. Y3's URL has no query, and the last line lacks the
		// tag the others carry, so neither appears.
		File in = JobFiles.write(tmp.getRoot(), "in/s.txt", GBK, log("Y1", "http://www.sogou.com/web?query=%C8%AB%B7%E5"),
				log("Y1", "http://www.sogou.com/web?ie=utf8&query=%25E5%2585%25A8%25E5%25B3%25B0"),
				log("Y2", "http://www.sogou.com/web?wd=Foo%2CBar"), log("Y3", "http://www.sogou.com/web"),
				"[pv][t][op] [Other,h=Y4,fullurl=http://a/?q=x,x=1]");
		assertEquals(0, ToolRunner.run(new SilverLogParser(), new String[] { out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("Y1\t全峰\t", "Y2\tfoo bar\t"), JobFiles.read(out(), "part", GBK));
	}

	@Test
	public void silverLogFormatScoresSummedFrequencies() throws Exception {
		// Foo and foo combine into one lower-case line, and scores are written with one decimal.
		// Y3's line has no frequency field and is dropped.
		File in = JobFiles.write(tmp.getRoot(), "in/s.txt", "Y1\tFoo\t3", "Y1\tfoo\t5.7", "Y2\tbar\t1", "Y3\tshort");
		assertEquals(0, ToolRunner.run(new SilverLogFormat(), new String[] { out().getPath(), "1", in.getParent() }));
		assertEquals(Arrays.asList("Y1\tfoo\t1.8", "Y2\tbar\t1.1"), JobFiles.read(out()));
	}

	@Test
	public void silverLogFormatMergeKeepsTheLargestFrequency() throws Exception {
		// The duplicated 8a lines, with a rank of 0, give 1.0. Bb's rank 7.9 comes out as 7.0
		// under the lower-cased query foo. Cc keeps the rank's query bar at 2.0, while its silver
		// query is dropped, and the - line yields nothing.
		File silver = JobFiles.write(tmp.getRoot(), "silver/s.txt", GBK, "8a\t全峰", "8a\t全峰", "Bb\tfoo",
				"Cc\tnot kept", "-\tnone");
		File rank = JobFiles.write(tmp.getRoot(), "rank/r.txt", "8a\t全峰\t0", "Bb\tFOO\t7.9", "Cc\tbar\t2");
		assertEquals(0, ToolRunner.run(new SilverLogFormatMerge(),
				new String[] { out().getPath(), "1", silver.getParent(), rank.getParent() }));
		assertEquals(Arrays.asList("8a\t全峰\t1.0", "Bb\tfoo\t7.0", "Cc\tbar\t2.0"), JobFiles.read(out()));
	}

	@Test
	public void silverLogItemMainWritesEachLinesFieldsToCTxt() throws Exception {
		File dir = tmp.getRoot();
		JobFiles.write(dir, "b.txt", log("Y1", "http://www.sogou.com/web?query=a%2Bb"), "no brackets");
		// The main reads b.txt in dir and writes c.txt beside it, as the read below shows.
		JobFiles.runIn(dir, SilverLogItem.class);
		// %2B in the URL comes out as +. The line without brackets still yields a row of four
		// empty fields.
		assertEquals(Arrays.asList("pv\t20131016 14:44:10\thttp://www.sogou.com/web?query=a+b\tY1", "\t\t\t"),
				Files.readAllLines(new File(dir, "c.txt").toPath()));
	}
}
