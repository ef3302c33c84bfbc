/*
 * Each test writes inputs under a fresh temporary folder, runs one utility through ToolRunner or
 * main, and compares its part files, or the standard output captured by JobFiles.stdout, with the
 * expected text. Several utilities read or write GBK, hence the shared charset. The whitelist
 * reaches its job through -files, and QueryHotDig takes its date range through -D settings.
 */
package com.evrovan.wisdsugg.utilapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;

public class UtilAppsTest {
	static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queryHotDigGivesTrendFiguresPerQuery() throws Exception {
		JobFiles.write(tmp.getRoot(), "in/20160101/a.txt", "y1\tfoo\tbar", "y2\tfoo");
		JobFiles.write(tmp.getRoot(), "in/20160103/a.txt", "y3\tfoo\tfoo", "y4");
		JobFiles.write(tmp.getRoot(), "in/20160105/a.txt", "y5\tbar");
		String in = tmp.getRoot() + "/in/";
		File out = new File(tmp.getRoot(), "out");
		// 20160105 is passed as input but falls after end_date, and 20160102 has no folder and
		// counts 0. That makes bar 1, 0, 0 and foo 2, 0, 2, where y3's repeated foo counts twice.
		// foo's mean is 4/3, and its variance figure is the sum of squared deviations, 8/9 + 8/9 +
		// 16/9 = 8/3. For bar the figure is 2/3.
		JobFiles.stdout(() -> ToolRunner.run(new QueryHotDig(), new String[] { "-Dstart_date=20160101",
				"-Dend_date=20160103", out.getPath(), "1", in + "20160101", in + "20160103", in + "20160105" }));
		// Days 20160101..20160103: variance, max, max ratio, mean, last-3 avg, its ratio to the
		// mean, last-2 avg, last, then each day's count with its ratio to the day before.
		assertEquals(Arrays.asList("bar\t0.6666666269302386\t1\t0.0\t0.33333334\t0.33333334\t1.0\t0.0\t0.0\t1\t0/0.0\t0/0.0",
				"foo\t2.6666666666666714\t2\t2.0\t1.3333334\t1.3333334\t1.0\t1.0\t2.0\t2\t0/0.0\t2/2.0"), JobFiles.read(out, "part", GBK));
	}

	@Test
	public void uigsTestDumpsTheLinesOfOneYyid() throws Exception {
		// The time inside the brackets is cut short, and each line completes it with its own last
		// two digits, giving 1477371602, 1477371601 and 1477371603.
		String head = "1.2.3.4 [25/Oct/2016:13:00:00 +0800:14773716";
		String tail = " \"http://www.sogou.com/web?query=abc&page=2\" \"Mozilla SE 2.X\" ";
		File in = JobFiles.write(tmp.getRoot(), "in/a.log",
				head + "02] \"GET /pv.gif?query=%E8%8B%B9&rn=10 HTTP/1.1\"" + tail + "g1 s1",
				head + "01] \"GET /cl.gif?query=abc HTTP/1.1\"" + tail + "m2 g1",
				head + "03] \"GET /pv.gif?query=abc HTTP/1.1\"" + tail + "m3 s3");
		File out = new File(tmp.getRoot(), "out");
		// The arguments are the output folder, the reducer count, the yyid to keep and the input
		// folder. g1 matches as either of the two trailing ids, and m3 s3 does not match.
		assertEquals(0, ToolRunner.run(new UigsTest(), new String[] { out.getPath(), "1", "g1", in.getParent() }));
		String dashes = "\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t-\t";
		String value = "1.2.3.4\t%s\t25/Oct/2016:13:00:00\t%s\thttp://www.sogou.com/web?query=abc&page=2\t%s\t%s\t%s\t-\t-\t-\t%s"
				+ dashes + "%s\t2\t1";
		// Lines are ordered by time, so the cl line at 1477371601 comes first. The raw query stays
		// beside its decoded form, and rn=10 fills a field only on the pv line.
		assertEquals(Arrays.asList(
				"1477371601\tabc\t" + String.format(value, "m2", "1477371601", "g1", "cl", "-", "abc", "abc"),
				"1477371602\t苹\t" + String.format(value, "g1", "1477371602", "s1", "pv", "10", "%E8%8B%B9", "苹")),
				JobFiles.read(out));
	}

	@Test
	public void fgrepKeepsLinesHoldingAnyWord() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", GBK, "我爱苹果", "香蕉", "x ab,c y", "ab c");
		File out = new File(tmp.getRoot(), "out");
		File merged = new File(tmp.getRoot(), "merged.txt");
		// The words come before the input path and the output folder, and -DsaveAs names a merged
		// copy of the matches.
		JobFiles.stdout(() -> ToolRunner.run(new Fgrep(), new String[] { "-DsaveAs=" + merged, "苹果", "ab,c",
				in.getPath(), out.getPath() + "/" }));
		String file = "file:" + in.getPath();
		// ab,c matches only with its comma, so ab c and 香蕉 are dropped, and each kept line is
		// prefixed with its source file.
		List<String> lines = Arrays.asList(file + "\tx ab,c y", file + "\t我爱苹果");
		assertEquals(lines, JobFiles.read(out, "part", GBK));
		// The merged copy is read from files whose names start with merged.
		assertEquals(lines, JobFiles.read(tmp.getRoot(), "merged", GBK));
	}

	@Test
	public void countPrintsTheLineCount() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "a", "b");
		JobFiles.write(tmp.getRoot(), "in/b.txt", "c");
		File out = new File(tmp.getRoot(), "out");
		String printed = JobFiles.stdout(() -> ToolRunner.run(new Count(),
				new String[] { out.getPath() + "/", in.getParent() }));
		// %n makes the expected line ending that of the running platform.
		assertTrue(printed, printed.contains(String.format("count: 3%n")));
		// The three lines come from both files of the folder, and nothing is written to the output
		// folder.
		assertEquals(new ArrayList<String>(), JobFiles.read(out));
	}

	@Test
	public void uniqFirstFieldFilterDropsWhitelistedFields() throws Exception {
		// The whitelist is read from the working directory; -files links it there.
		File whitelist = JobFiles.write(tmp.getRoot(), "side/whitelist", GBK, "坏词", "b ");
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "坏词\tx", "好\ty", "好\tz", "\tb\tq", "b", "a");
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new UniqFirstFieldFilter(),
				new String[] { "-files", whitelist.getPath(), out.getPath(), "1", in.getParent() }));
		// 坏词 is dropped and 好's two lines give one output line. b is still written although the
		// whitelist holds b with a trailing space.
		assertEquals(Arrays.asList("a\t", "b\t", "好\t"), JobFiles.read(out));
	}

	@Test
	public void hadoopLocalListsTheWorkingDirectory() throws Exception {
		File in = JobFiles.write(tmp.getRoot(), "in/a.txt", "x");
		File out = new File(tmp.getRoot(), "out");
		String printed = JobFiles.stdout(() -> ToolRunner.run(new HadoopLocal(),
				new String[] { out.getPath(), "3", in.getParent() }));
		File dot = new File(".");
		File pom = new File(dot, "pom.xml");
		List<String> lines = JobFiles.read(out, "part", GBK);
		// The dir line is keyed 0 and carries the working folder's entry count.
		assertTrue(lines.contains("0\tdir:.:len=" + dot.listFiles().length + " " + dot.getAbsolutePath()));
		String pomLine = "\tfile:./pom.xml:size=" + pom.length() + " " + pom.getAbsolutePath();
		// With three reducers, the pom.xml line still appears in exactly one output line.
		assertEquals(1, lines.stream().filter(l -> l.endsWith(pomLine)).count());
		assertTrue(printed.contains(pomLine));
	}

	@Test
	public void extractPersonalCountsLoopRecordsByTailToken() throws Exception {
		String req = "t,req=/personal/ajaj_json.jsp?key=k&abtestid=";
		File in = JobFiles.write(tmp.getRoot(), "a.txt", GBK,
				req + "12,result=window.sogou.sug.yyid([\"q\",[\"r1\",\"r2\"],[0,1]]);",
				req + "12,result=window.sogou.sug.yyid([\"苹果\",[\"r1\"],[0]]);",
				req + "13,result=window.sogou.sug.yyid([\"q\",,],[0]]);",
				req + "14,no result", "other");
		String printed = JobFiles.stdout(() -> { ExtractPersonal.main(new String[] { in.getPath() }); return null; });
		StringBuilder want = new StringBuilder();
		// Both prefixes are printed for every tail token from 10 to 25, with null where nothing
		// was counted. Token 12's two records give 2 under both prefixes, token 13's record with
		// no list entries counts only under per_B, and token 14 and the other line count nowhere.
		for (String prefix : new String[] { "per_A", "per_B" })
			for (int i = 10; i <= 25; i++)
				want.append(String.format("%s%d:%s%n", prefix, i,
						i == 12 ? "2" : i == 13 && prefix.equals("per_B") ? "1" : "null"));
		assertEquals(want.toString(), printed);
	}

	@Test
	public void sogouRankTestDumpsTheVisitsOfOneYyid() throws Exception {
		// vt carries the visit time in milliseconds as hex, and t2 is five seconds after t1.
		long t1 = 1477371600000L, t2 = t1 + 5000;
		String ur = "http%3A%2F%2Fwww.sogou.com%2Fweb%3Fquery%3D%25C6%25BB%25B9%25FB%26ie%3Dgbk";
		String rf = "http%3A%2F%2Fwww.baidu.com%2Fs%3Fwd%3DAb%2BC";
		// Only tp=base lines of g1 count, so the g2 line and the tp=other line are dropped. The
		// third line uses the referer URL as its page, so its page query is ab c and its missing
		// referer leaves two empty fields.
		File in = JobFiles.write(tmp.getRoot(), "in/a.log",
				"tp=base&yy=g1&ur=" + ur + "&rf=" + rf + "&vt=" + Long.toHexString(t1),
				"tp=base&yy=g2&ur=" + ur + "&vt=" + Long.toHexString(t1),
				"tp=base&yy=g1&ur=" + rf + "&vt=" + Long.toHexString(t2),
				"tp=other&yy=g1&ur=" + ur + "&vt=" + Long.toHexString(t1));
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new SogouRankTest(), new String[] { out.getPath(), "1", "g1", in.getParent() }));
		// Time, yyid, both URLs decoded once, and the query of each (GBK or UTF-8, normalized).
		assertEquals(Arrays.asList(t1 + "\t" + new Date(t1) + "\tg1\thttp://www.sogou.com/web?query=%C6%BB%B9%FB&ie=gbk"
				+ "\thttp://www.baidu.com/s?wd=Ab+C\t苹果\tab c",
				t2 + "\t" + new Date(t2) + "\tg1\thttp://www.baidu.com/s?wd=Ab+C\t\tab c\t"), JobFiles.read(out));
	}

	@Test
	public void sogouRankTestSkipsBadLinesAndNormalizesFullWidthQueries() throws Exception {
		long t1 = 1477371600000L;
		// The query is "Ａb，c" in UTF-8: lower-cased and made half-width it gives "ab c".
		String ur = "http%3A%2F%2Fwww.baidu.com%2Fs%3Fwd%3D%25EF%25BC%25A1b%25EF%25BC%258Cc";
		File in = JobFiles.write(tmp.getRoot(), "in/a.log",
				"tp=base&yy=g2&ur=100%&vt=" + Long.toHexString(t1), // bad escape, another yyid
				"tp=base&yy=g1&ur=" + ur, // no visit time: skipped
				"tp=base&yy=g1&ur=" + ur + "&vt=" + Long.toHexString(t1));
		File out = new File(tmp.getRoot(), "out");
		// Only the last line is written.
		assertEquals(0, ToolRunner.run(new SogouRankTest(), new String[] { out.getPath(), "1", "g1", in.getParent() }));
		// Decoding the URL once leaves its inner escapes in place, while the query field still
		// comes out as ab c.
		assertEquals(Arrays.asList(t1 + "\t" + new Date(t1) + "\tg1\thttp://www.baidu.com/s?wd=%EF%BC%A1b%EF%BC%8Cc"
				+ "\t\tab c\t"), JobFiles.read(out));
	}
}
