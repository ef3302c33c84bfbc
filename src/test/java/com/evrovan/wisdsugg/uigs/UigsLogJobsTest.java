/*
 * Exercises the uigs jobs on small files built by helpers: uigs and pv assemble 39-field formatted
 * lines, raw a pingback line, and dayFolder the dated folders the decay jobs read. Each test
 * writes input under the temporary folder, runs the job through run, which swaps in the output
 * path, and compares the lines read back. The decay tests pass a root ending in a slash and place
 * files in dated folders under it.
 */
package com.evrovan.wisdsugg.uigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.wisdsugg.JobFiles;
import com.evrovan.wisdsugg.tools.DateUtil;

public class UigsLogJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A formatted uigs line: 39 fields, yyid [2], suv [6], type [7], vr list [31], query [36], browser [38]. */
	static String uigs(String yyid, String suv, String type, String vr, String query, String browser) {
		String[] f = new String[39];
		Arrays.fill(f, "-");
		f[2] = yyid;
		f[6] = suv;
		f[7] = type;
		f[31] = vr;
		f[36] = query;
		f[38] = browser;
		return String.join("\t", f);
	}

	static String pv(String yyid, String query) {
		return uigs(yyid, "-", "pv", "-", query, "1");
	}

	/** A raw pingback log line as UigsItem parses it. */
	static String raw(String query, String ref, String t, String mid, String suv) {
		// uigs_t carries a millisecond time, and mid and suv close the line after the quoted
		// agent; tests pass - as mid to have a record keyed by suv.
		return "10.0.0.1 [11/Oct/2014:10:00:00 +0800:1413000000] \"GET /pv.gif?uigs_t=" + t + "&query=" + query
				+ " HTTP/1.1\" \"" + ref + "\" \"Mozilla/5.0 SE 2.X\" " + mid + " " + suv;
	}

	/** The yyyyMM/yyyyMMdd folder (and the hour folder, if asked) of a day counted back from today. */
	static String dayFolder(int daysBack, boolean hour) {
		Calendar c = Calendar.getInstance();
		// Counting back with Calendar keeps month and year rollovers right; with hour true the
		// last folder names the current hour of that day.
		c.add(Calendar.DAY_OF_MONTH, -daysBack);
		String f = new SimpleDateFormat("yyyyMM/yyyyMMdd").format(c.getTime());
		return hour ? f + "/" + new SimpleDateFormat("yyyyMMddHH").format(c.getTime()) : f;
	}

	/** Runs the job with "out" in the arguments standing for the output folder, and reads it. */
	private List<String> run(Tool job, String... args) throws Exception {
		File out = new File(tmp.getRoot(), "out");
		for (int i = 0; i < args.length; i++)
			args[i] = args[i].equals("out") ? out.getPath() : args[i];
		assertEquals(0, ToolRunner.run(job, args));
		return JobFiles.read(out);
	}

	@Test
	public void checkWordWritesQueriesSeenMoreThan1000Times() throws Exception {
		String[] lines = new String[1003];
		// 1002 copies of Hot alternate between y1 and -, so 501 carry a yyid: the job reports hot,
		// 1002, 501 and their ratio 0.5, and drops rare, seen once.
		for (int i = 0; i < 1002; i++)
			lines[i] = pv(i % 2 == 0 ? "y1" : "-", "Hot");
		lines[1002] = pv("y1", "rare");
		File in = JobFiles.write(tmp.getRoot(), "in/u.txt", lines);
		assertEquals(Arrays.asList("hot\t1002\t501\t0.5"), run(new CheckWord(), in.getParent(), "out", "1"));
	}

	@Test
	public void uigsFormatNewsKeepsPvQueriesWithANewsIdInTheFirstThreeVrEntries() throws Exception {
		// Only the first record is expected: its news id sits in the second vr entry, the late
		// line has it fourth, the short line has just three entries, and the cl line is not a pv.
		File in = JobFiles.write(tmp.getRoot(), "in/u.txt",
				uigs("y1", "-", "pv", "a_1-30000501_2-c_3-d_4", "新闻", "1"),
				uigs("y1", "-", "pv", "a_1-b_2-c_3-70030901_4", "late", "1"),
				uigs("y1", "-", "pv", "70030901_1-b_2-c_3", "short", "1"),
				uigs("y1", "-", "cl", "70030901_1-b_2-c_3-d_4", "click", "1"));
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, ToolRunner.run(new UigsFormatNews(), new String[] { in.getParent(), out.getPath(), "1" }));
		assertEquals(Arrays.asList("新闻\ta_1-30000501_2-c_3-d_4"), JobFiles.read(out, "part", Charset.forName("GBK")));
	}

	@Test
	public void uigsFormatSuvScoresPvQueriesBySuvWhenTheYyidIsUnusable() throws Exception {
		// Records with yyid - are scored by suv, as is s2's record with browser 0 despite its
		// yyid; y2 with browser 1 and the record with neither id are left out, and both s1 queries
		// fold to a.
		File in = JobFiles.write(tmp.getRoot(), "in/u.txt",
				uigs("-", "s1", "pv", "-", "A", "1"), uigs("-", "s1", "pv", "-", "a", "1"),
				uigs("y1", "s2", "pv", "-", "b", "0"), uigs("y2", "s3", "pv", "-", "c", "1"),
				uigs("-", "-", "pv", "-", "d", "0"));
		assertEquals(Arrays.asList("s1\ta\t1.2", "s2\tb\t1.1"), run(new UigsFormatSUV(), in.getParent(), "out", "1"));
	}

	@Test
	public void uigsFormatSourceIdMapsQueriesToTheSourceidOfTheirPage() throws Exception {
		// The sourceid is taken from the referrer whether plain or percent-encoded; a referrer
		// without one yields nothing, and queries come out lowercased.
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt",
				raw("Foo", "http://www.sogou.com/web?query=foo&sourceid=s1", "1413000000123", "m1", "v1"),
				raw("Bar", "http%3A%2F%2Fwww.sogou.com%2Fweb%3Fquery%3Dbar%26sourceid%3Ds2", "1413000000123", "m1", "v1"),
				raw("Baz", "http://www.sogou.com/web", "1413000000123", "m1", "v1"));
		assertEquals(Arrays.asList("bar\ts2", "foo\ts1"), run(new UigsFormatSourceId(), "out", "1", in.getParent()));
	}

	@Test
	public void uigsFormatSessionNumbersSessionsSplitByTenMinuteGaps() throws Exception {
		String ref = "http://www.sogou.com/web?query=a&sourceid=s1";
		// c is 601 s after b, over ten minutes, so it opens m1's session 1; d has mid -, so it is
		// keyed by suv v2.
		File in = JobFiles.write(tmp.getRoot(), "in/log.txt",
				raw("a", ref, "1413000000123", "m1", "v1"), raw("b", ref, "1413000100123", "m1", "v1"),
				raw("c", ref, "1413000701123", "m1", "v1"), raw("d", ref, "1413000050000", "-", "v2"));
		// The last field is seconds since the previous record of that id, or the record's own
		// epoch seconds when it is the first.
		String rest = "\t11/Oct/2014:10:00:00\t-\tpv\ts1\t-\t";
		assertEquals(Arrays.asList("m1\t1413000000123\t0\ta" + rest + "1413000000",
				"m1\t1413000100123\t0\tb" + rest + "100", "m1\t1413000701123\t1\tc" + rest + "601",
				"v2\t1413000050000\t0\td" + rest + "1413000050"), run(new UigsFormatSession(), "out", "1", in.getParent()));
	}

	/**
	 * Mends: the date was cut out of the path at the length of a fixed HDFS prefix instead of after
	 * the root in args[0]. This root is long enough that the old cut falls inside it for any
	 * temporary folder, giving 1022 here instead of 1012 (an hour that does not parse).
	 */
	private static final String ROOT = "in/a/root/other/than/the/cluster/one";

	@Test
	public void exponentialDecayByHourUigsReadsTheHourUnderTheGivenRoot() throws Exception {
		String hourFolder = dayFolder(0, true);
		String hour = hourFolder.substring(hourFolder.lastIndexOf('/') + 1);
		JobFiles.write(tmp.getRoot(), ROOT + "/" + hourFolder + "/u.txt", pv("y1", "A"), pv("y1", "a"), pv("-", "a"));
		String root = new File(tmp.getRoot(), ROOT).getPath() + "/";
		// Hours before now are read on both sides of the run so the test holds if the hour turns
		// over while the job runs.
		int before = DateUtil.hoursBeforeNow(hour);
		List<String> out = run(new ExponentialDecayByHourUigs(), root, "out", "1");
		int after = DateUtil.hoursBeforeNow(hour);
		// The first record scores (100 - (hours - 1)) * 10 + 1, the second one more.
		assertTrue(out.toString(), out.equals(Collections.singletonList("y1\ta\t" + ((101 - before) * 10 + 2.0)))
				|| out.equals(Collections.singletonList("y1\ta\t" + ((101 - after) * 10 + 2.0))));
	}

	@Test
	public void exponentialDecayUigsDecaysByTheDayUnderTheGivenRoot() throws Exception {
		// The cl record is ignored, A folds into a, and the two-day-old record weighs 100*e^-0.05
		// against 100 for yesterday's.
		JobFiles.write(tmp.getRoot(), ROOT + "/" + dayFolder(1, false) + "/u.txt", pv("y1", "A"), uigs("y1", "-", "cl", "-", "a", "1"));
		JobFiles.write(tmp.getRoot(), ROOT + "/" + dayFolder(2, false) + "/u.txt", pv("y1", "a"));
		String root = new File(tmp.getRoot(), ROOT).getPath() + "/";
		assertEquals(Arrays.asList("y1\ta\t" + (100 + 100 * Math.pow(Math.E, -0.05))), run(new ExponentialDecayUigs(), root, "out", "1"));
	}

	@Test
	public void exponentialDecayUigsNewDecaysEachDayAndTestsOtherParametersOnIdsEndingInAOrC() throws Exception {
		JobFiles.write(tmp.getRoot(), "in/" + dayFolder(1, false) + "/u.txt", pv("y1", "a"), pv("y1", "a"), pv("y2C", "b"));
		JobFiles.write(tmp.getRoot(), "in/" + dayFolder(2, false) + "/u.txt", pv("y1", "a"));
		String root = new File(tmp.getRoot(), "in").getPath() + "/";
		// y1's two records from yesterday sum to 200.0, its older record stays a separate line,
		// and y2C's single day-old record scores 105.
		assertEquals(Arrays.asList("y1\ta\t200.0", "y1\ta\t" + 100 * Math.pow(Math.E, -0.05), "y2C\tb\t" + (1 + 0.05) * 100),
				run(new ExponentialDecayUigsNew(), root, "out", "1"));
	}
}
