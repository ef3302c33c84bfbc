/*
 * Drives the suggestion-log jobs end to end: parsing raw log lines into session-tagged records,
 * cutting each session down to one query, weighting queries by the age of their day folder,
 * extracting dotted real keys, and printing SessionPartitioner's sample sessions. Most tests write
 * input under the temporary folder, run the Tool through ToolRunner, and compare the lines
 * JobFiles reads back.
 */
package com.evrovan.wisdsugg.sugglog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class SuggLogJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	/** A suggestion log line for yyid h at the time, with the request's other parameters. */
	private static String log(String time, String realKey, String h, String params) {
		// The result echoes realKey with two suggestions, realKey1 and realKey2, and the request
		// carries yyid h ahead of params.
		return "[sugg][" + time + "][u] [ret=0,result=window.sogou.sug([\"" + realKey
				+ "\",[\"" + realKey + "1\",\"" + realKey + "2\"]]),req=/sugg?h=" + h + "&" + params + ",end=1]";
	}

	@Test
	public void suggLogParserWithIblSplitsSessionsAndKeepsIbl() throws Exception {
		// The lines are out of time order, yet the 14:44:10 record must come first; the cd line,
		// which has no assn, webres or owd, is expected to vanish.
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt", Charset.forName("GBK"),
				log("20131016 14:44:30", "全峰", "Y1", "iid=5&assn=1&webres=0&owd=0&ifc=3&ver=5.0&ibl=2"),
				log("20131016 14:44:10", "全", "Y1", "iid=4&assn=0&webres=1&owd=0&ifc=4&ver=5.0&ibl=1"),
				log("20131016 15:00:00", "ab", "Y1", "iid=9&assn=1&webres=0&owd=1&ifc=3&ver=5.0"),
				log("20131016 15:00:00", "cd", "Y1", "iid=10&ifc=1&ver=5.0&ibl=2"));
		assertEquals(0, ToolRunner.run(new SuggLogParserWithIbl(), new String[] { in.getParent(), out().getPath(), "1" }));
		// Fields after the yyid: iid, time, realKey, assn, webres, owd, first suggestion, ifc, ver
		// and ibl; the third record has no ibl and gets -1.
		String first = "4\t20131016 14:44:10\t全\t0\t1\t0\t全1\t4\t5.0\t1";
		String second = "5\t20131016 14:44:30\t全峰\t1\t0\t0\t全峰1\t3\t5.0\t2";
		String third = "9\t20131016 15:00:00\tab\t1\t0\t1\tab1\t3\t5.0\t-1";
		// A session id is the MD5 string of the yyid joined to its first record's fields, so both
		// 14:44 records share sid1 and the 15:00 record opens sid2.
		String sid1 = Md5.encrypt2str("Y1" + first);
		String sid2 = Md5.encrypt2str("Y1" + third);
		List<String> expected = new ArrayList<String>(Arrays.asList(sid1 + "\tY1\t" + first, sid1 + "\tY1\t" + second,
				sid2 + "\tY1\t" + third));
		java.util.Collections.sort(expected);
		assertEquals(expected, JobFiles.read(out()));
	}

	@Test
	public void personalQueryFilterKeepsTheLastAssnQueryOfEachSession() throws Exception {
		// Fields are session, yyid, iid, time, query and assn flag; s1 keeps abc, its highest iid
		// with flag 1, since abcd has flag 0, and s3 has no flagged query.
		File in = JobFiles.write(tmp.getRoot(), "in/s.txt", "s1\tY1\t3\tt\tab\t1", "s1\tY1\t5\tt\tabc\t1",
				"s1\tY1\t7\tt\tabcd\t0", "s2\tY1\t2\tt\txy\t1", "s3\tY2\t1\tt\tq\t0");
		assertEquals(0, ToolRunner.run(new PersonalQueryFilter(), new String[] { in.getParent(), out().getPath(), "1" }));
		assertEquals(Arrays.asList("Y1\tabc", "Y1\txy"), JobFiles.read(out()));
	}

	@Test
	public void personalQueryFilterIblKeepsTheLastQueryOfEachSessionWithIbl() throws Exception {
		// Here the flag does not matter: s1 yields abcd, its highest iid, with that record's ibl,
		// and the six-field s3 line is dropped.
		File in = JobFiles.write(tmp.getRoot(), "in/s.txt", "s1\tY1\t3\tt\tab\t1\t0\t0\tab1\t3\t5.0\t2",
				"s1\tY1\t7\tt\tabcd\t0\t0\t0\tabcd1\t3\t5.0\t1", "s2\tY2\t1\tt\tq\t0\t0\t0\tq1\t3\t5.0\t-1",
				"s3\tY3\t1\tt\tshort\t1");
		assertEquals(0, ToolRunner.run(new PersonalQueryFilterIbl(), new String[] { in.getParent(), out().getPath(), "1" }));
		assertEquals(Arrays.asList("Y1\tabcd\t1", "Y2\tq\t-1"), JobFiles.read(out()));
	}

	/** Mend: the day of each line comes from its folder under args[0], not under a fixed HDFS root. */
	@Test
	public void exponentialDecaySugglogWeighsEachDayByItsAge() throws Exception {
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		// Foo! is expected to come out as foo and merge with the older Y1 line; the tab-less bad
		// line is skipped.
		JobFiles.write(tmp.getRoot(), "in/" + folder(now - day) + "/q.txt", "Y1\tFoo!", "bad line");
		JobFiles.write(tmp.getRoot(), "in/" + folder(now - 11 * day) + "/q.txt", "Y1\tfoo", "Y2\tbar");
		String root = new File(tmp.getRoot(), "in").getPath() + "/";
		assertEquals(0, ToolRunner.run(new ExponentialDecaySugglog(), new String[] { root, out().getPath(), "1" }));
		// A day-old line weighs 100; one eleven days old 100 * e^(-0.05 * 10).
		assertEquals(Arrays.asList("Y1\tfoo\t" + (100 + 100 * Math.exp(-0.5)), "Y2\tbar\t" + 100 * Math.exp(-0.5)),
				JobFiles.read(out()));
	}

	/**
	 * Builds the yyyyMM/yyyyMMdd folder pair for the day holding the instant.
	 */
	private static String folder(long time) {
		Date date = new Date(time);
		return new SimpleDateFormat("yyyyMM").format(date) + "/" + new SimpleDateFormat("yyyyMMdd").format(date);
	}

	@Test
	public void suggLogItemWritesTheLinesWhoseRealKeyHasADot() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "log.txt", log("20131016 14:44:10", "www.a.com", "Y1", "suggrid=7"),
				log("20131016 14:44:10", "abc", "Y1", "suggrid=8"));
		File outFile = new File(tmp.getRoot(), "out.txt");
		SuggLogItem.main(new String[] { in.getPath(), outFile.getPath() });
		assertEquals(Arrays.asList("7\t/sugg?h=Y1&suggrid=7\twww.a.com\twww.a.com1,www.a.com2"),
				Files.readAllLines(outFile.toPath()));
	}

	/** Mend: the samples put the datetime first, as SessionItem reads it. */
	@Test
	public void sessionPartitionerMainSplitsItsSamplesIntoTwoSessions() throws Exception {
		String[] lines = JobFiles.stdout(() -> { SessionPartitioner.main(new String[0]); return null; }).split("\n");
		List<String> printed = new ArrayList<String>();
		// The last 21 printed lines are the sample records, with session id, iid and a yyyyMMdd
		// HH:mm:ss time in fields 0, 2 and 3; substring(9, 14) takes HH:mm.
		for (int i = lines.length - 21; i < lines.length; i++) {
			String[] f = lines[i].split("\t");
			printed.add(f[2] + " " + f[3].substring(9, 14) + (f[0].equals(lines[lines.length - 21].split("\t")[0]) ? "" : " *"));
		}
		// Each session sorted by iid; the second session (marked *) has another session id.
		assertEquals(Arrays.asList("1 12:41", "10 12:41", "11 12:41", "12 12:41", "13 12:41", "14 12:41", "15 12:41",
				"16 12:41", "1 14:44 *", "10 14:44 *", "11 14:44 *", "12 14:44 *", "13 14:44 *", "14 14:44 *",
				"15 14:44 *", "24 14:44 *", "25 14:44 *", "26 14:44 *", "27 14:44 *", "28 14:44 *", "29 14:44 *"), printed);
	}
}
